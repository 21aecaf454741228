/*
 * Stand-in for the ActionBarCompat sample library of the Android SDK
 * (com.example.android.actionbarcompat), written from the app's callers: a bare helper kind that
 * the app only tells apart with instanceof.
 */
package com.example.android.actionbarcompat;

import android.app.Activity;

public class ActionBarHelperHoneycomb extends ActionBarHelper {

	protected ActionBarHelperHoneycomb(Activity activity) {
		super(activity);
	}
}
