/*
 * Renders Note objects as list rows built from the list_item layout. For each position it sets the
 * arrow, the status icon and two text lines from the note. Editable notes show a done or not-done
 * icon chosen by isEnabled, and other notes have their icon passed to AppUtils.disableView. The
 * label holds getText1 and the description holds getText2, formatted with the datetime string
 * resource, both in the text color.
 */
package de.elteren.app4destinations.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.Note;

import java.util.List;

public class NoteAdapter extends ArrayAdapter<Note> {
	/**
	 * This is the same list the superclass was built with, read by position in getView.
	 */
	private List<Note> items;
	private MainActivity activity;

	public NoteAdapter(MainActivity activity, int textViewResourceId, List<Note> items) {
        super(activity, textViewResourceId, items);
        this.activity = activity;
        this.items = items;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Note note = items.get(position);
        // A row is inflated once and then reused for other notes, so the arrow, the icon and the
        // texts below are set on every call.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, and the background shape is applied here once for each
            // new row view.
            v = vi.inflate(R.layout.list_item, null);
            v.setBackgroundResource(R.drawable.shape_list_item);
        }

        ImageView pfeil = (ImageView)v.findViewById(R.id.pfeil_liste);
        // Editable notes have no arrow. Other notes with a reference id get a pressable arrow,
        // and the rest keep the layout's default (no image).
        pfeil.setVisibility(View.VISIBLE);
        pfeil.setImageDrawable(null);
        if (note.isEditable()) {
        	AppUtils.disableView(pfeil);
        } else if (note.getReferenceId() != null) {
        	// Builds a state list from the normal and active arrow images.
        	pfeil.setImageDrawable(AppUtils.getStateListDrawable(activity, null, null, 0.5F, R.drawable.pfeil_liste, R.drawable.pfeil_liste_aktiv));
        }

        ImageView logo = (ImageView)v.findViewById(R.id.listIcon);
        if (note.isEditable()) {
        	// Made visible again explicitly because a recycled row may come from a non-editable
        	// note whose icon was passed to disableView.
        	logo.setVisibility(View.VISIBLE);
        	if (note.isEnabled()) {
        		Drawable checked = AppUtils.getStateListDrawable(activity, null, null, 0.7F, R.drawable.erledigt, R.drawable.erledigt_aktiv);
        		logo.setImageDrawable(checked);
        	} else {
        		Drawable unchecked = AppUtils.getStateListDrawable(activity, null, null, 0.7F, R.drawable.unerledigt, R.drawable.unerledigt_aktiv);
        		logo.setImageDrawable(unchecked);
        	}
        } else {
        	AppUtils.disableView(logo);
        }

        TextView label = (TextView)v.findViewById(R.id.listLabel);
		label.setText(note.getText1());
		label.setTextColor(activity.getDataProvider().resources.getColor(R.color.text));
		
		TextView desc = (TextView)v.findViewById(R.id.listDescription);
		// The datetime string resource is handed to getText2 to render the second line.
		desc.setText(note.getText2(activity.getDataProvider().resources.getString(R.string.datetime)));
		desc.setTextColor(activity.getDataProvider().resources.getColor(R.color.text));

        return v;
	}
}
