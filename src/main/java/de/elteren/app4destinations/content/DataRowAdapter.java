/*
 * Adapts a list of content elements to list rows and drop-down entries, and filters them by text.
 * The constructor copies the items into allItems, caches their icons and picks a reference point
 * for distances from the parent's sorting type. getView builds each row through the ViewCache
 * helpers. The filter searches allItems and publishes its matches by clearing and refilling the
 * adapter.
 */
package de.elteren.app4destinations.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.elteren.app.Constants;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app.elements.POI_Outdoor;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.ViewCache;

import java.util.ArrayList;
import java.util.List;

public class DataRowAdapter extends ArrayAdapter<AbstractContentElement> implements Constants {

	MainActivity activity;
	AbstractContentElement parentData;
	boolean simple;
	private List<AbstractContentElement> items;
	/**
	 * Unfiltered copy of the items, which the filter always searches, so a narrowed result can
	 * widen again when the constraint gets shorter.
	 */
	private List<AbstractContentElement> allItems;
	private Filter filter;
	/**
	 * Stays null unless the sorting type is "distance" or "distanceToLocation", or the list starts
	 * with a POI_Outdoor; it is then passed to setDistance as null.
	 */
	GeoPoint point4Distance = null;

	public DataRowAdapter(MainActivity activity, int textViewResourceId, List<AbstractContentElement> items, boolean simple) {
		super(activity, textViewResourceId, items);
		this.activity = activity;
		this.parentData = activity.myParentData;
		this.simple = simple;
		setItems(items);
		ViewCache.cacheIcons(activity, allItems);

		// Only the first element is checked, and an empty list counts as not a POI list.
		boolean isPOIList = allItems.size() > 0 && allItems.get(0) instanceof POI_Outdoor;
		if ("distance".equals(parentData.getSortingType())) {
			// use data itself
			point4Distance = AppUtils.getGeoPoint(parentData);
			// Fallback when the parent has no geo point of its own: use the first element fetched
			// for its reference id. Any exception while fetching leaves point4Distance null.
			if (point4Distance == null) {
				// use data from referenceId
				try {
					point4Distance = AppUtils.getGeoPoint(activity.getDataProvider().get(null, parentData.getReferenceId()).get(0));
				} catch (Exception e) {
				}
			}
		} else if (isPOIList || "distanceToLocation".equals(parentData.getSortingType())) {
			// use current location
			point4Distance = activity.getDataProvider().getLocation(false);
		}
	}

	/**
	 * Keeps the given list as the displayed items and copies its elements into allItems. It does
	 * not touch the ArrayAdapter's own list and does not notify observers.
	 */
	public void setItems(List<AbstractContentElement> items) {
		this.items = items;
		allItems = new ArrayList<AbstractContentElement>();
		for (AbstractContentElement item : items) {
			allItems.add(item);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Outside simple mode, normal rows get the list-item background; null keeps the background
		// of the inflated layout.
		return getView(position, convertView, parent, simple ? null : R.drawable.shape_list_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, R.drawable.shape_button);
	}

	/**
	 * Inflates a fresh list_item on every call and ignores convertView. A null row gets the label
	 * " " and leaves the other fields unfilled. In simple mode the arrow is disabled, and the
	 * icon, distance and custom fields are not filled.
	 */
	private View getView(int position, View convertView, ViewGroup parent, Integer backgroundResourceId) {
		AbstractContentElement row = items.get(position);

		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.list_item, null);
		if (backgroundResourceId != null)
			v.setBackgroundResource(backgroundResourceId);

		ImageView pfeil = (ImageView) v.findViewById(R.id.pfeil_liste);
		if (!simple)
			pfeil.setImageDrawable(AppUtils.getStateListDrawable(activity, null, null, 0.5f, R.drawable.pfeil_liste, R.drawable.pfeil_liste_aktiv));
		else
			AppUtils.disableView(pfeil);

		View icon = v.findViewById(R.id.listIcon);
		// The icon and description are disabled first and are handed to ViewCache only when a row
		// is present.
		AppUtils.disableView(icon);
		if (!simple && row != null)
			ViewCache.setIcon(activity, (ImageView) icon, row);

		TextView label = (TextView) v.findViewById(R.id.listLabel);
		if (row == null)
			label.setText(" ");
		else
			ViewCache.setText(activity, label, row, "label");

		TextView desc = (TextView) v.findViewById(R.id.listDescription);
		AppUtils.disableView(desc);
		if (row != null)
			ViewCache.setText(activity, desc, row, "description");

		TextView dist = (TextView) v.findViewById(R.id.listDistance);
		if (!simple && row != null)
			ViewCache.setDistance(activity, dist, row, point4Distance);

		TextView custom = (TextView) v.findViewById(R.id.listCustom);
		if (!simple && row != null)
			ViewCache.setCustom(activity, custom, row);

		return v;
	}

	@Override
	public Filter getFilter() {
		// Created lazily on first use and reused afterwards.
		if (filter == null)
			filter = new DataRowLabelFilter();
		return filter;
	}

	private class DataRowLabelFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Matching is a case-insensitive substring test on the label or description. For
			// example, "ber" matches the label "Berlin", and an empty constraint matches every
			// item.
			String search = constraint.toString().toLowerCase();

			FilterResults result = new FilterResults();
			ArrayList<AbstractContentElement> filteredItems = new ArrayList<AbstractContentElement>();

			for (AbstractContentElement item : allItems) {
				if (item.getLabel().toLowerCase().contains(search) || item.getDescription().toLowerCase().contains(search))
					filteredItems.add(item);
			}
			result.values = filteredItems;
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// items, which getView reads, now points to the filtered list. The adapter's own list
			// is then cleared and refilled with the same elements, so its count matches the
			// filter.
			items = (ArrayList<AbstractContentElement>) results.values;
			DataRowAdapter.this.clear();
			int l = items.size();
			for (int i = 0; i < l; i++)
				DataRowAdapter.this.add(items.get(i));
			DataRowAdapter.this.notifyDataSetChanged();
		}
	}

}
