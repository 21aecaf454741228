/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): a renderer and host
 * library, written from the app's callers; no tiles are drawn. MapActivity is the plain
 * Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	public MapActivity() {
	}

	/**
	 * Tells whether the activity currently shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
