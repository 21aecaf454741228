/*
 * Shows an editable list of notes built from the first "editlist" element of the data. setContent
 * turns the editlist's "input" children into controls: a "text" input becomes an edit field plus a
 * button that adds a note, and a "select" input fills the shared spinner whose selection is stored
 * with each new note. getNotes merges the fixed notes from the data with the notes stored by the
 * data provider. Each change is written back through setNote or deleteNote and shown by setting a
 * new NoteAdapter. Tapping an editable note toggles it, and a long press removes a removable note.
 */
package de.elteren.app4destinations.content;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;
import de.elteren.app4destinations.data.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import utils.StringUtils;
import utils.Utils;

/**
 * Creates a scrollable list of text notes where the text notes can be removed or added.
 */
public class EditableListActivity extends MainActivity {

	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		setContentView(R.layout.editlist);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void setContent(List<de.elteren.app.elements.AbstractContentElement> data) {

		List<de.elteren.app.elements.AbstractContentElement> editlists = Utils.getByName(data, "editlist");
		// With several editlists the first is used after a warning. With none an error is logged
		// and nothing is set up.
		if (editlists.size() > 1) {
			AppUtils.log(getClass(), Log.WARN, "found " + editlists.size() + " editlists, take first");
		} else if (editlists.isEmpty()) {
			AppUtils.log(getClass(), Log.ERROR, "editlist not found");
			return;
		}
		final de.elteren.app.elements.AbstractContentElement editlist = editlists.get(0);
		// This list is shared by all listeners below; they change it in place and rebuild the
		// adapter from it.
		final List<Note> notes = getNotes(editlist);
		AppUtils.log(getClass(), Log.DEBUG, "found " + notes.size() + " notes: " + StringUtils.toString(notes) + ", getNextId: " + getNextId(notes, editlist.getPrefName()));

		final ListView list = (ListView) findViewById(R.id.editlist);

		// init inputfields
		TextView dummy = new TextView(this);

		// Created even without a "select" input. In that case it is never given an adapter, its
		// selected item is null, and new notes get no spinner value.
		final Spinner spinner = new Spinner(this);
		spinner.setBackgroundResource(R.drawable.shape_button);
		spinner.setPadding(0, 0, 0, 0);

		final RelativeLayout editlistInput = (RelativeLayout) findViewById(R.id.editlistInput);
		editlistInput.removeAllViews();
		// Only children named "input" are read; any type other than "text" or "select" is just
		// logged.
		List<de.elteren.app.elements.AbstractContentElement> inputs = Utils.getByName(getDataProvider().get(editlist, null), "input");
		for (de.elteren.app.elements.AbstractContentElement input : inputs) {
			if ("text".equals(input.getType())) {

				// text
				final EditText text = (EditText) configureTextView(new EditTextViewWithBorder(this), editlist);
				text.setText(input.getText());
				// calculate text size
				int buttonWidth = 0;
				// The button is 15 px wide per character of the longest word in the label. For
				// example, "Add note" gives 4 * 15 = 60, and with a screen width of 480 and
				// padding of 10 the text gets 480 - 60 - 30 - 10 = 380.
				StringTokenizer st = new StringTokenizer(input.getLabel());
				while (st.hasMoreTokens())
					buttonWidth = Math.max(buttonWidth, st.nextToken().length() * 15);
				int textWidth = getDataProvider().screenWidth - buttonWidth - 30 - getResources().getDimensionPixelSize(R.dimen.padding);
				text.setWidth(textWidth);
				AppUtils.log(getClass(), Log.DEBUG, "screenWidth:" + getDataProvider().screenWidth + ", textWidth: " + textWidth + ", buttonWidth: " + buttonWidth);
				RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The text and the button are both anchored below dummy, which a "select" input
				// adds after the spinner.
				p1.addRule(RelativeLayout.BELOW, dummy.getId());
				p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				text.setLayoutParams(p1);
				editlistInput.addView(text);

				// button
				Button button = new Button(this, input);
				button.setPadding(0, 0, 0, 0);
				button.setHighlightColor(getDataProvider().resources.getColor(R.color.background_button_active));
				button.setBackgroundResource(R.drawable.shape_button);
				button.setHeight(60);
				button.setWidth(buttonWidth);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performHapticFeedback(v, false);

						// add Note
						String value = text.getText().toString();
						// Empty input is ignored. Otherwise the field is cleared, and a note with
						// the next id is saved, appended, shown through a new adapter and scrolled
						// to.
						if (value.length() > 0) {
							text.setText("");
							String spinnerValue = (String) spinner.getSelectedItem();
							Note note = new Note(getNextId(notes, editlist.getPrefName()), false, editlist.isEditable(), true, spinnerValue, value);
							getDataProvider().setNote(note);
							notes.add(note);
							ListAdapter adapter = new NoteAdapter(EditableListActivity.this, R.id.listLabel, notes);
							list.setAdapter(adapter);
							list.setSelection(notes.size() - 1);
						}

					}
				});
				RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p2.addRule(RelativeLayout.BELOW, dummy.getId());
				p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p2.addRule(RelativeLayout.RIGHT_OF, text.getId());
				button.setLayoutParams(p2);
				editlistInput.addView(button);

			} else if ("select".equals(input.getType())) {

				// spinner
				List<String> items = new ArrayList<String>();
				// The options are the labels of children named "list", "poi_outdoor" or
				// "poi_indoor", so getSelectedItem returns a label string.
				for (de.elteren.app.elements.AbstractContentElement element : Utils.getByName(getDataProvider().get(input, null), "list", "poi_outdoor", "poi_indoor")) {
					items.add(element.getLabel());
				}
				StringAdapter adapter = new StringAdapter(this, android.R.layout.simple_spinner_item, items);
				spinner.setAdapter(adapter);
				spinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP)
							performHapticFeedback(v, false);
						// Returning false leaves the touch to the spinner itself, so it still
						// opens.
						return false;
					}
				});
				addView(editlistInput, spinner);

				// dummy: hack, that button is positioned under spinner
				addView(editlistInput, dummy);

			} else
				AppUtils.log(getClass(), Log.ERROR, "input type: " + input.getType() + " is not implemented");
		}

		// init notes
		ListAdapter adapter = new NoteAdapter(this, R.id.listLabel, notes);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				performHapticFeedback(view, false);

				// Editable notes toggle and are saved. A non-editable note with a reference id
				// opens that data row; any other note does nothing.
				Note note = notes.get(pos);
				if (note.isEditable()) {
					note.setEnabled(!note.isEnabled());
					getDataProvider().setNote(note);

					// set other radios to false
					if (note.isEnabled() && note.isRadio()) {
						// After a radio note is enabled, every other radio note is disabled and
						// saved, so the clicked note is the only enabled radio. Disabling a radio
						// note leaves the others unchanged.
						for (Note otherNote : notes) {
							if (otherNote.isRadio() && !otherNote.equals(note)) {
								otherNote.setEnabled(false);
								getDataProvider().setNote(otherNote);
							}
						}
					}

					ListAdapter adapter = new NoteAdapter(EditableListActivity.this, R.id.listLabel, notes);
					list.setAdapter(adapter);
				} else if (note.getReferenceId() != null)
					showDataRow(note);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				performHapticFeedback(view, true);

				Note note = notes.get(position);
				if (note.isRemovable()) {
					notes.remove(position);
					getDataProvider().deleteNote(note);
					ListAdapter adapter = new NoteAdapter(EditableListActivity.this, R.id.listLabel, notes);
					list.setAdapter(adapter);
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Fixed notes from the data get the ids prefName_0, prefName_1 and so on by position. They are
	 * added to the stored notes only when the list does not already contain them, so a stored note
	 * that equals a fixed one is kept instead. The result is sorted by the numeric id suffix.
	 */
	private List<Note> getNotes(de.elteren.app.elements.AbstractContentElement editlist) {

		List<Note> notes = new ArrayList<Note>();

		// load non-removable notes from xml
		List<de.elteren.app.elements.AbstractContentElement> noteElements = Utils.getByName(getDataProvider().get(editlist, null), "note");
		for (int i = 0; i < noteElements.size(); i++) {
			de.elteren.app.elements.AbstractContentElement noteElement = noteElements.get(i);
			Note note = new Note(editlist.getPrefName() + "_" + i, Boolean.parseBoolean(noteElement.getFirstTypeValue("radio")), true, false, noteElement.getData());
			notes.add(note);
			AppUtils.log(getClass(), Log.DEBUG, "load note: " + note);
		}

		// load other notes from preferences
		List<Note> notesFromPref = getDataProvider().getNotes(editlist.getPrefName(), null);
		for (Note note : notes) {
			if (!notesFromPref.contains(note))
				notesFromPref.add(note);
		}

		// sort corresponding to order inside xml
		Collections.sort(notesFromPref, new Comparator<Note>() {
			@Override
			public int compare(Note d1, Note d2) {
				// Every id must end in "_" followed by an integer, or parseInt throws. For
				// example, "shop_2" against "shop_10" gives 2 - 10 = -8, so the order is numeric,
				// not by string.
				String id1 = d1.getId().substring(d1.getId().lastIndexOf("_") + 1);
				String id2 = d2.getId().substring(d2.getId().lastIndexOf("_") + 1);
				return Integer.parseInt(id1) - Integer.parseInt(id2);
			}
		});

		return notesFromPref;

	}

}
