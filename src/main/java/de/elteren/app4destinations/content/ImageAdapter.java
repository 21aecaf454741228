/*
 * Builds one gallery cell per content element: the element's icon (or its image when it has no
 * icon) is loaded from the activity's data provider, shrunk to fit its share of the screen width,
 * and stacked with the element's label. When one image fills the row, left and right arrow
 * overlays are added that move the gallery selection one step. Items and ids are plain positions,
 * so the cell for a position is always taken from the element list given to the constructor.
 */
package de.elteren.app4destinations.content;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private MainActivity activity;
    private Gallery gal;
    private List<AbstractContentElement> imageRows;
    /**
     * Number of images that share the screen width at once. It divides the screen width for
     * scaling, so it must not be zero, and the value 1 switches on the arrow overlays.
     */
    int countImagesShownInRow;

    public ImageAdapter(MainActivity activity, Gallery gal, AbstractContentElement parentRow, List<AbstractContentElement> imageRows, int countImagesShownInRow) {
        this.activity = activity;
        this.gal = gal;
        this.imageRows = imageRows;
        this.countImagesShownInRow = countImagesShownInRow;
    }

    @Override
    public int getCount() {
        // One cell per element, so an empty list gives an empty gallery.
        return imageRows.size();
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        AppUtils.logMemory();

        // A new frame is made on every call and convertView is not reused, so each cell holds its
        // own overlays and click handlers.
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(1);
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        frameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        frame.setLayoutParams(frameParams);

        AbstractContentElement row = imageRows.get(position);

        String name;
        // The icon wins over the image, and the image is only used when the icon is null.
        if (row.getIcon() == null) {
            name = row.getImage();
        } else {
            name = row.getIcon();
        }

        try {
            BitmapDrawable d = activity.getDataProvider().getDrawable(name,1f,R.drawable.transparent);
            float resizeScale;
            // Images already narrower than their slot keep their size and are never scaled up. For
            // example, with a screen width of 720 and 3 images per row the slot is 240, so a
            // 200-wide image stays at scale 1.
            if(d.getIntrinsicWidth()<(activity.getDataProvider().screenWidth / countImagesShownInRow)) {
                resizeScale = 1f;
            } else {
                // For example, a 480-wide image in a 240 slot gives a scale of 0.5, and both width
                // and height are multiplied by it, which keeps the aspect ratio.
                resizeScale = (float) activity.getDataProvider().screenWidth / countImagesShownInRow / (float) d.getIntrinsicWidth();
            }
            OverlayView overlayFrame = new OverlayView(activity, d, (int) (d.getIntrinsicWidth() * resizeScale), (int) (d.getIntrinsicHeight() * resizeScale), Gravity.CENTER);
            frame.addView(overlayFrame);

            if(countImagesShownInRow ==1) {
                // At position 0 a transparent placeholder replaces the arrow, and the click
                // handler also checks the position. The overlay is still added, so the layout
                // stays the same on both sides.
                OverlayView overlayLeft = new OverlayView(activity, position > 0 ? R.drawable.arrow_left : R.drawable.transparent_1px, 100, 160, Gravity.CENTER_VERTICAL + Gravity.LEFT);
                overlayLeft.startFadeOut();
                frame.addView(overlayLeft);
                overlayLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(position>0) {
                            activity.performHapticFeedback(v, false);
                            ((Gallery) parent).setSelection(position-1, true);
                        }
                    }
                });


                // Mirrors the left arrow: on the last position the arrow is hidden and a click
                // does nothing.
                OverlayView overlayRight = new OverlayView(activity, position < getCount() - 1 ? R.drawable.arrow_right : R.drawable.transparent_1px, 100, 160, Gravity.CENTER_VERTICAL + Gravity.RIGHT);
                overlayRight.startFadeOut();
                frame.addView(overlayRight);
                overlayRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position <getCount() - 1) {
                            activity.performHapticFeedback(v, false);
                            ((Gallery) parent).setSelection(position+1, true);
                        }
                    }
                });
            }

        } catch (Exception e) {
            // If loading fails, the frame stays without an image or arrows, but the cell and its
            // label are still built and returned.
            AppUtils.log(this.getClass(), Log.ERROR, "cannot load file: " + name, e);
        }
        RelativeLayout imegeAndLabel = new RelativeLayout(activity);
        Gallery.LayoutParams galleryParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT);
        imegeAndLabel.setLayoutParams(galleryParams);
        imegeAndLabel.addView(frame);
        // The label is laid out against the frame, so the frame is added to the container first.
        View label = activity.getImageLabelView(row, frame);
        imegeAndLabel.addView(label);

        return imegeAndLabel;
    }

}
