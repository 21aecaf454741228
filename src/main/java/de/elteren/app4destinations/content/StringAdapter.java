/*
 * Shows a list of strings in rows built from the list_item layout, with the icon, description and
 * arrow views disabled so that only the label text is used. getView() and getDropDownView() share
 * one private builder that differs only in the background: none for the closed view and the button
 * shape for drop-down rows.
 */
package de.elteren.app4destinations.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.util.List;

public class StringAdapter extends ArrayAdapter<String> {
	private List<String> items;
	private MainActivity activity;

	public StringAdapter(final MainActivity activity, final int textViewResourceId,
			final List<String> items) {
		super(activity, textViewResourceId, items);
		this.activity = activity;
		this.items = items;
	}

	// view without extra background
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		return getView(position, convertView, parent, null);
	}

	// drop-down view with button background
	public View getDropDownView(final int position, final View convertView,
			final ViewGroup parent) {
		return getView(position, convertView, parent, R.drawable.shape_button);
	}

	// helper to combine the two getView methods, so we don't have to copy code
	private View getView(final int position, final View convertView, final ViewGroup parent, final Integer bg) {
		View v = convertView;

		// Inflation, background and disabling happen only for a new row, because a recycled
		// convertView has already gone through this setup.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, null);
			if(bg != null) v.setBackgroundResource(bg);
			
			ImageView img = (ImageView) v.findViewById(R.id.listIcon);
			AppUtils.disableView(img);
			TextView desc = (TextView) v.findViewById(R.id.listDescription);
			AppUtils.disableView(desc);
			img = (ImageView) v.findViewById(R.id.pfeil_liste);
			AppUtils.disableView(img);
		}

		// Text and color are set on every call, because a recycled row may still show another
		// position's string.
		String o = items.get(position);
		TextView topText = (TextView) v.findViewById(R.id.listLabel);
		topText.setText(o);
		topText.setTextColor(activity.getDataProvider().resources.getColor(R.color.text));
		return v;
	}
}
