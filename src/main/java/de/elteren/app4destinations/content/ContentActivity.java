/*
 * Builds the content screen from a list of elements, choosing a view builder by each element's
 * name and adding the result to the RelativeLayout with id content. That layout is kept in the
 * shared field content, which setContent clears and refills and which onResume and filter later
 * read. Images, slide shows, galleries, web pages, text and edit fields, and buttons of several
 * kinds are made here or by inherited builders. Lifecycle callbacks stop playback on pause and
 * restart background animations and overlay fade-outs on resume. The activity also acts as an
 * InputFilter that highlights a matching text view.
 */
package de.elteren.app4destinations.content;

import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.util.List;

import utils.Utils;

public class ContentActivity extends MainActivity implements InputFilter {

  @SuppressWarnings("unchecked")
  @Override
  public void setContent(List<AbstractContentElement> data) {
    // The layout is looked up again and emptied on each call, so a second call replaces the views
    // rather than appending to them. Views are added in the order of the list.
    content = (RelativeLayout) findViewById(R.id.content);
    content.removeAllViews();
    for (final AbstractContentElement row : data) {
      // Elements are skipped by type ("footer") but chosen by name. A footer is never rendered
      // here, whatever its name.
      if (!"footer".equals(row.getType())) {
        AppUtils.log(getClass(), Log.INFO, "setContent(): for element: " + row.getName());
        if ("image".equals(row.getName())) {
          addView(content, getImageView(row, true));
        } else if ("slide".equals(row.getName())) {
          addView(content, getImageSlideView(row));
        } else if ("video".equals(row.getName())) {
          addView(content, getVideoView(row, 0.7F, Button.ORIENTATION.LEFT));
        } else if ("audio".equals(row.getName())) {
          addView(content, getAudioView(row, 0.7F, Button.ORIENTATION.LEFT));
        } else if ("gallery".equals(row.getName())) {
          addView(content, getGalleryView(row));
        } else if ("imagerow".equals(row.getName())) {
          addView(content, getImageRowView(row));
        } else if ("link".equals(row.getName())) {
          // Link, telephone, SMS and email rows get a button only when they have an icon;
          // otherwise the builder receives null.
          addView(content, getLinkView(row, row.getIcon() != null ? getButton(row) : null));
        } else if ("web".equals(row.getName())) {
          addView(content, getWebView(row));
        } else if ("telephone".equals(row.getName())) {
          addView(content, getTelephoneView(row, row.getIcon() != null ? getButton(row) : null));
        } else if ("sms".equals(row.getName())) {
          addView(content, getSMSView(row, row.getIcon() != null ? getButton(row) : null));
        } else if ("email".equals(row.getName())) {
          addView(content, getEmailView(row, row.getIcon() != null ? getButton(row) : null));
        } else if ("address".equals(row.getName())) {
          addView(content, getAddressView(row));
        } else if ("opening".equals(row.getName())) {
          addView(content, getOpeningView(row));
        } else if ("text".equals(row.getName())) {
          addView(content, getTextView(row));
        } else if ("edittext".equals(row.getName())) {
          addView(content, getEditTextView(row));
        } else if ("button".equals(row.getName())) {
          // The names button, list, poi_indoor and poi_outdoor all go through the same button
          // builder.
          addView(content, getButton(row));
        } else if ("list".equals(row.getName())) {
          addView(content, getButton(row));
        } else if ("poi_indoor".equals(row.getName())) {
          addView(content, getButton(row));
        } else if ("poi_outdoor".equals(row.getName())) {
          addView(content, getButton(row));
        } else if ("buttonrow".equals(row.getName())) {
          addView(content, getButtonRowView(row));
        } else if ("function".equals(row.getName())) {
          // a function without label and icon is run at once, otherwise on click
          if (row.getLabel().equals("") && row.getIcon() == null) {
            handleFunction(row);
          } else {
            Button button = getButton(row);
            // Setting a listener replaces the one the button may already have, so a click runs
            // handleFunction instead of the button's default handler.
            button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                performHapticFeedback(v, false);
                handleFunction(row);
              }
            });
            addView(content, button);
          }
        } else {
          // Names not listed above are logged and produce no view.
          AppUtils.log(getClass(), Log.ERROR, "element " + row.getName() + " is not allowed here, ignore it");
        }
      }
    }
  }

  /**
   * Shows a slide show as an animated background drawable loaded from the row's image. If loading
   * throws, the error is logged and the empty ImageView is still returned with its click listener.
   * The animation is started in onResume, not here.
   */
  private View getImageSlideView(AbstractContentElement row) {
    ImageView image = new ImageView(this);
    image.setAdjustViewBounds(true);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
    image.setLayoutParams(p);
    try {
      @SuppressWarnings("deprecation")
      AnimationDrawable animation = new HttpAnimationDrawable(this, row.getImage(), getDataProvider());
      image.setBackgroundDrawable(animation);
    } catch (Exception e) {
      AppUtils.log(getClass(), Log.ERROR, "cannot load file: " + row.getImage(), e);
    }
    setImageActivityListener(image, row, null);
    return image;
  }

  /**
   * Shows the row's direct "image" children in a Gallery with no spacing. A tap and a long tap
   * both open the tapped image. The long tap returns true so the event counts as handled. The
   * position indexes the same list the adapter was given.
   */
  private View getImageRowView(final AbstractContentElement row) {
    final List<AbstractContentElement> imageRows = Utils.getByName(getDataProvider().get(row, null), "image");
    AppUtils.log(getClass(), Log.DEBUG, "Anzahl images: " + imageRows.size());
    Gallery gal = new Gallery(this);
    gal.setSpacing(0);
    gal.setHorizontalFadingEdgeEnabled(false);
    gal.setWillNotCacheDrawing(true);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
    gal.setLayoutParams(p);
    gal.setAdapter(new ImageAdapter(this, gal, row, imageRows, 1));
    gal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View v, int position, long id) {
        performHapticFeedback(v, false);
        callImageActivity(imageRows.get(position), null);
      }

    });
    gal.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        performHapticFeedback(v, true);
        callImageActivity(imageRows.get(position), null);
        return true;
      }
    });
    return gal;
  }


  @SuppressWarnings("deprecation")
  private View getWebView(AbstractContentElement row) {
    // Data starting with "<" is taken as an HTML fragment and wrapped, so "<p>Hi</p>" loads as
    // "<html><body><p>Hi</p></body></html>". Any other data is resolved to a file URI by the data
    // provider. If a step throws, the error is logged and the WebView is returned without content.
    final String data = row.getData();
    WebView web = new WebView(this);
    web.setBackgroundColor(getDataProvider().resources.getColor(R.color.background));
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setPluginsEnabled(true);
    web.getSettings().setSupportZoom(true);
    web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    AppUtils.log(getClass(), Log.INFO, "getWebView(), UserAgentString: " + web.getSettings().getUserAgentString());

    // Applies to the whole activity window, not only to this WebView.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    try {
      // The arguments make the dialog indeterminate and cancelable. It stays up until
      // onPageFinished dismisses it.
      final ProgressDialog pd = ProgressDialog.show(this, getDataProvider().resources.getString(R.string.progress_header),
        getDataProvider().resources.getString(R.string.progress_web_msg), true, true);
      class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          AppUtils.log(getClass(), Log.INFO, "shouldOverrideUrlLoading(), url: " + url);
          // Returning false lets the WebView load followed links itself instead of handing them to
          // another app.
          return false;
        }

        public void onPageFinished(WebView view, String url) {
          if (pd.isShowing()) {
            pd.dismiss();
          }
        }
      }
      web.setWebViewClient(new MyWebViewClient());
      if (data.startsWith("<")) {
        String html = "<html><body>" + data + "</body></html>";
        web.loadDataWithBaseURL(null, html, "text/html", null, null);
        AppUtils.log(getClass(), Log.DEBUG, "load html: " + html);
      } else {
        String url = getDataProvider().getFileURI(data).toString();
        AppUtils.log(getClass(), Log.DEBUG, "loadUrl(" + url + ")");
        web.loadUrl(url);
      }
    } catch (Exception e) {
      AppUtils.log(getClass(), Log.ERROR, "cannot load file: " + data, e);
    }
    return web;
  }

  private View getAddressView(AbstractContentElement row) {
    TextView text = configureTextView(new TextView(this), row);
    String txt = row.getFirstTypeValue("data");
    text.setText(txt);
    return text;
  }

  /**
   * Takes the first value of type "data", like the address view.
   */
  private View getOpeningView(AbstractContentElement row) {
    TextView text = configureTextView(new TextView(this), row);
    String txt = row.getFirstTypeValue("data");
    text.setText(txt);
    return text;
  }

  private EditText getEditTextView(AbstractContentElement row) {
    // The cast holds only while configureTextView returns the view it is given.
    EditText text = (EditText) configureTextView(new EditTextViewWithBorder(this), row);
    String txt = row.getText();
    text.setText(txt);
    return text;
  }

  /**
   * The child elements are laid out side by side in a LinearLayout by setButtonRow.
   */
  private View getButtonRowView(AbstractContentElement row) {
    LinearLayout buttonRow = new LinearLayout(this);
    List<AbstractContentElement> rows = getDataProvider().get(row, null);
    setButtonRow(buttonRow, rows);
    return buttonRow;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops all media playback whenever the activity leaves the foreground.
    stopAllPlayings();
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    // The layout must be set first, because setContent finds R.id.content in it.
    setContentView(R.layout.content);
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // content is null until setContent has run. Only direct children of the layout are checked.
    if (content != null) {
      for (int i = 0; i < content.getChildCount(); i++) {
        View view = content.getChildAt(i);
        if (view instanceof ImageView) {
          final Drawable animation = view.getBackground();
          if (animation instanceof AnimationDrawable && !((AnimationDrawable) animation).isRunning()) {
            class Starter implements Runnable {
              public void run() {
                ((AnimationDrawable) animation).start();
              }
            }
            // Posting defers the start to the view's message queue, so the animation begins after
            // this resume pass.
            view.post(new Starter());
          }
        } else if (view instanceof MediaPlayButton) {
        } else if (view instanceof Gallery) {
          // Only the frame of the currently selected gallery item gets its overlays restarted.
          View frame = ((Gallery) view).getSelectedView();
          if (frame instanceof FrameLayout) {
            for (int j = 0; j < ((FrameLayout) frame).getChildCount(); j++) {
              View child = ((FrameLayout) frame).getChildAt(j);
              if (child instanceof OverlayView) {
                ((OverlayView) child).startFadeOut();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Collects the direct "image" children, then appends the images of each "imagerow" child. Two
   * images plus one image row of three gives five entries, the direct ones first. addAll needs the
   * list from getByName to be modifiable. A tap loads the chosen image into the switcher, with the
   * transparent drawable as fallback, and sets its label text. The switcher stays empty until the
   * first tap.
   */
  private View[] getGalleryView(AbstractContentElement row) {
    final List<AbstractContentElement> images = Utils.getByName(getDataProvider().get(row, null), "image");
    List<AbstractContentElement> imageRows = Utils.getByName(getDataProvider().get(row, null), "imagerow");
    for (AbstractContentElement imageRow : imageRows) {
      images.addAll(Utils.getByName(getDataProvider().get(imageRow, null), "image"));
    }
    AppUtils.log(getClass(), Log.DEBUG, "Anzahl images: " + images.size());
    Gallery gal = new Gallery(this);
    gal.setSpacing(5);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
    gal.setLayoutParams(p);
    gal.setAdapter(new ImageAdapter(this, gal, row, images, 3));
    final ImageSwitcher switcher = new ImageSwitcher(this);
    RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    switcher.setLayoutParams(p2);
    switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
    switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
    switcher.setFactory(new ImageViewFactory());
    final TextView text = getImageLabelView(row, null);
    gal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View v, int position, long id) {
        performHapticFeedback(v, false);
        Drawable d = getDataProvider().getDrawable(images.get(position).getImage(), 1F, R.drawable.transparent);
        switcher.setImageDrawable(d);
        // Rebinds the switcher's click target on each tap, so opening the large view shows the
        // image last chosen.
        setImageActivityListener(switcher, images.get(position), null);
        text.setText(images.get(position).getLabel());
      }

    });
    // The order gallery, label, switcher is the order the three views are handed to addView.
    return new View[] { gal, text, switcher };
  }

  /**
   * The ImageSwitcher calls makeView for each child view it needs, so each child is a
   * bounds-adjusting ImageView.
   */
  private class ImageViewFactory implements ViewSwitcher.ViewFactory {

    @Override
    public View makeView() {
      ImageView image = new ImageView(ContentActivity.this);
      image.setAdjustViewBounds(true);
      return image;
    }
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    AppUtils.log(getClass(), Log.WARN, "-----------------ContentActivity.filter(): source=" +source + ", dest=" + dest.toString());
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof TextView) {
        if(((TextView) content.getChildAt(i)).getText().toString().contains("bla")) {
          content.getChildAt(i).setSelected(true);
          break;
        }
      }
    }
    return null;
  }

}
