/*
 * Stand-in for the ActionBarCompat sample library of the Android SDK
 * (com.example.android.actionbarcompat), written from the app's callers: the helper adds no
 * action bar of its own and leaves menus to the activity.
 */
package com.example.android.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class ActionBarHelper {
	protected final Activity activity;

	protected ActionBarHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Always returns an ActionBarHelperBase; the flag is not used. Safe to call before the
	 * activity's onCreate.
	 */
	public static ActionBarHelper createInstance(Activity activity, boolean flag) {
		return new ActionBarHelperBase(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	/**
	 * Returns the activity's own inflater unchanged.
	 */
	public MenuInflater getMenuInflater(MenuInflater superInflater) {
		return superInflater;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
