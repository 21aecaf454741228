/*
 * A map overlay item that also carries flags for the kind of point, the linked content element and
 * a bitmap, all public and set after construction.
 */
package de.elteren.app4destinations.content;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import de.elteren.app.elements.AbstractContentElement;

public class ContentOverlayItem extends OverlayItem {

  public boolean isTourPOI;
  public boolean isPOI;
  public boolean isLocation;
  public boolean isWayPoint;
  public AbstractContentElement poi;
  public Bitmap bitmap;

  public ContentOverlayItem(GeoPoint point, String title, String snippet) {
    super(point, title, snippet);
  }

}
