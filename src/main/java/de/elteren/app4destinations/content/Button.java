/*
 * Turns one content element into a styled button whose id and label come from the element, with
 * text size, colours and typeface taken from the activity's resources. An optional compound
 * drawable sits on one chosen side and is swapped between an on and an off image by switchOn and
 * switchOff. A click gives haptic feedback and hands the element to the activity's handleCall,
 * unless the button counts as a placeholder.
 */
package de.elteren.app4destinations.content;

import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;

class Button extends android.widget.Button {

  /**
   * Side of the text on which the state drawable is drawn; with NO_DRAWABLE switchButton matches
   * no case, so no drawable is set.
   */
  public enum ORIENTATION {
    LEFT, TOP, RIGHT, BOTTOM, NO_DRAWABLE
  }

  private StateListDrawable drawableOn;
  private StateListDrawable drawableOff;
  private ORIENTATION orientation;
  private AbstractContentElement row;

  /**
   * Shortest form: no state drawables and NO_DRAWABLE, so the button shows only text.
   */
  Button(final MainActivity activity, AbstractContentElement row) {
    this(activity, row, null, null, ORIENTATION.NO_DRAWABLE);
  }

  Button(final MainActivity activity, AbstractContentElement row, StateListDrawable drawableOn, StateListDrawable drawableOff, ORIENTATION orientation) {
    // Fills in the default text and background colours from the resources before delegating.
    this(activity, row, activity.getDataProvider().resources.getColor(R.color.text), activity.getDataProvider().resources.getColor(R.color.background), drawableOn, drawableOff, orientation);
  }

  Button(final MainActivity activity, final AbstractContentElement row, int textColor, int backGroundColor, StateListDrawable drawableOn, StateListDrawable drawableOff, ORIENTATION orientation) {
    super(activity);
    this.drawableOn = drawableOn;
    this.drawableOff = drawableOff;
    this.orientation = orientation;
    this.row = row;
    // With a null row the id and text stay unset, so isPlaceholder is false and the click listener
    // is still attached.
    if (row != null) {
      setId(row.getId());
      setText(row.getLabel());
    }
    setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getDataProvider().resources.getDimension(R.dimen.textsize_button));
    setBackgroundColor(backGroundColor);
    setTextColor(textColor);
    setTypeface(MainActivity.typeface);
    // Shows drawableOn at first, so a new button starts in the on state.
    switchButton(true);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    setLayoutParams(p);
    // Checked after setText, so the placeholder test sees the row's real label.
    if (!isPlaceholder()) {
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          activity.performHapticFeedback(v, false);
          activity.handleCall(row);
        }
      });
    }
  }

  public void switchOn() {
    switchButton(true);
  }

  public void switchOff() {
    switchButton(false);
  }

  /**
   * Only the chosen side gets a drawable and the other three are cleared. For example, TOP with
   * on=false sets the top drawable to drawableOff.
   */
  private void switchButton(boolean on) {
    switch (orientation) {
      case LEFT:
        setCompoundDrawablesWithIntrinsicBounds(on ? drawableOn : drawableOff, null, null, null);
        break;
      case TOP:
        setCompoundDrawablesWithIntrinsicBounds(null, on ? drawableOn : drawableOff, null, null);
        break;
      case RIGHT:
        setCompoundDrawablesWithIntrinsicBounds(null, null, on ? drawableOn : drawableOff, null);
        break;
      case BOTTOM:
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, on ? drawableOn : drawableOff);
        break;
    }
  }

  /**
   * Placeholder means there is no label and the row's icon name starts with "transparent". Such
   * buttons only take up space and get no click listener.
   */
  public boolean isPlaceholder() {
    return getText().equals("") && row != null && row.getIcon() != null && row.getIcon().startsWith("transparent");
  }
}
