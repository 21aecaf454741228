/*
 * Lets the user pick several of a DataRowAdapter's content elements through a spinner that opens a
 * multi-choice dialog instead of a drop-down. The constructor copies the adapter's elements and
 * their dialog labels, then replaces the adapter's contents with a single placeholder element
 * whose label shows the current choice. Checkbox clicks in the dialog update the flag array and
 * the ordered selection list, and cancelling the dialog, which the OK button also does, rewrites
 * the placeholder label from the selected labels.
 */
package de.elteren.app4destinations.content;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;

import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
	private List<AbstractContentElement> items = new ArrayList<AbstractContentElement>();
	private List<AbstractContentElement> selectedItems = new ArrayList<AbstractContentElement>();
	private boolean[] selected;
	private CharSequence[] sequence;
	MainActivity activity;

	public MultiSpinner(MainActivity activity, DataRowAdapter adapter) {
		super(activity);
		this.activity = activity;
		super.setAdapter(adapter);
		List<String> labels = new ArrayList<String>();
		// Elements are read before setFirstItemLabel swaps the adapter's items, so items, sequence
		// and selected stay index-aligned with the dialog rows.
		for (int i=0; i<getAdapter().getCount(); i++) {
			AbstractContentElement item = (AbstractContentElement) getAdapter().getItem(i);
			items.add(item);
			String label = item.getLabel();
			if (item.getDescription().trim().length() > 0) label += ", " + item.getDescription();
			labels.add(label);
		}
		sequence = labels.toArray(new CharSequence[items.size()]);
		selected = new boolean[items.size()];
		setFirstItemLabel("");
	}
	
	private void setFirstItemLabel(String label) {
		List<AbstractContentElement> list = new ArrayList<AbstractContentElement>();
		// An empty label, as when nothing is selected, becomes a single space so the placeholder
		// row still has text.
		AbstractContentElement item = new de.elteren.app.elements.List(label.length() == 0 ? " " : label, null, null, null, null, null, null, null, null);
		list.add(item);
		((DataRowAdapter) getAdapter()).setItems(list);
		super.setAdapter(getAdapter());
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
	}

	@Override
	public Object getSelectedItem() {
		// Returns the first element in click order, or null when nothing is selected.
		return selectedItems.isEmpty() ? null : selectedItems.get(0);
	}
	
	public List<AbstractContentElement> getSelectedItems() {
		return selectedItems;
	}

	public void onClick(DialogInterface dialog, int which,boolean isChecked) {
		if (isChecked) {
			selected[which] = true;
			selectedItems.add(items.get(which));
		} else {
			selected[which] = false;
			selectedItems.remove(items.get(which));
		}
	}

	public void onCancel(DialogInterface dialog) {
		List<String> labels = new ArrayList<String>();
		for (AbstractContentElement item: getSelectedItems()) labels.add(item.getLabel());
		// Selecting "A" and then "B" shows "A, B" in the spinner.
		setFirstItemLabel(StringUtils.getSeparatedValues(labels, ", "));
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DropdownItem);
		builder.setMultiChoiceItems(sequence, selected, this);
		builder.setPositiveButton(
			R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
			}
		);
		builder.setOnCancelListener(this);
		builder.show();
		return true;
	}
}
