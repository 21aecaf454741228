/*
 * Shows a settings screen as a grid in which blank TextViews fill cells, placing a language label,
 * a spinner of the available languages and an OK button. The language codes come from the
 * comma-separated "language_available" preference, and each code's display name is the string
 * resource of the same name. Picking a new spinner entry changes the language at once and runs
 * onResume again. OK applies the spinner's current entry and closes the activity.
 */
package de.elteren.app4destinations.content;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.R;

import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;

public class PreferencesActivity extends MainActivity {
	protected GridView grid;
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
        // The grid layout is set ahead of the superclass step because setContent looks up
        // R.id.grid in it and would get null without it.
        setContentView(R.layout.grid);
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void setContent(List<AbstractContentElement> data) {
		
		grid = (GridView) findViewById(R.id.grid);
		
		// List order is grid cell order, so the unlabeled TextViews act as empty cells that push
		// the label, spinner and button into their positions.
		List<View> views = new ArrayList<View>();
		views.add(new TextView(this));
		views.add(new TextView(this));
		Spinner languageSpinner = new Spinner(this);
		// Spinner positions line up with this list because getLanguage adds one entry per code in
		// the same order, so spinner position 1 stands for the second code here.
		List<String> languages_available = StringUtils.fromCSV(getDataProvider().getPref("language_available"));
		views.addAll(getLanguage(languageSpinner, languages_available));
		ViewAdapter adapter = new ViewAdapter(this, views);
		grid.setAdapter(adapter);
		views.add(new TextView(this));
		views.add(new TextView(this));
		views.add(new TextView(this));
		views.add(new TextView(this));
        Button button = new Button(this, null);
        button.setText("OK");
        button.setPadding(0, 0, 0, 0);
        button.setHighlightColor(getDataProvider().resources.getColor(R.color.background_button_active));
        button.setBackgroundResource(R.drawable.shape_button);
        button.setHeight(60);
        button.setWidth(100);
        // OK applies whatever entry the spinner shows, even one the spinner listener already
        // applied, then closes the screen.
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performHapticFeedback(v, false);	
				getDataProvider().changeLanguage(languages_available.get(languageSpinner.getSelectedItemPosition()));
				finish();
			}
		});
            
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(layoutParams);
		views.add(new TextView(this));
        views.add(button);

	}
	
	/**
	 * Returns the label and the spinner as two cells, in that order; the spinner passed in is
	 * filled here, and the caller keeps it for the OK button.
	 */
	private List<View> getLanguage(final Spinner languageSpinner, final List<String> languages_available){
		List<View> views = new ArrayList<View>();
		
        TextView languageText = configureTextView(new TextView(this), null);
        languageText.setText(getDataProvider().resources.getString(R.string.language));
        languageText.setPadding(0, 24, 0, 24);
        languageText.setGravity(Gravity.CENTER_VERTICAL);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
        languageText.setLayoutParams(layoutParams);
        views.add(languageText);
		
		languageSpinner.setBackgroundResource(R.drawable.shape_button);
		languageSpinner.setPadding(0, 0, 0, 0);
		
        // Parallel lists: index i of items holds the display name for code i of languages.
        final List<String> languages = new ArrayList<String>();
        final List<String> items = new ArrayList<String>();
        
		// the display name of each language code is looked up as a string resource of the same name
		for (String language: languages_available) {
			// A code with no string resource of that name yields id 0, and getString then throws
			// Resources.NotFoundException.
			int id = getDataProvider().resources.getIdentifier(language, "string", getPackageName());        
			String languageDisplayName = getDataProvider().resources.getString(id);
			items.add(languageDisplayName);
			languages.add(language);
		}
        
		StringAdapter languageAdapter = new StringAdapter(this, android.R.layout.simple_spinner_item, items);
		languageSpinner.setAdapter(languageAdapter);
		// Here language is the inherited current-language field, not the loop variable; its
		// position among the codes selects the matching display name.
		languageSpinner.setSelection(languages.indexOf(language));
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// the spinner fires once on setup; only later selections change the language
			boolean firstSelect = true;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String spinnerValue = (String) languageSpinner.getItemAtPosition(position);
				Integer index = 0;
				if (!firstSelect) {
					performHapticFeedback(parent, false);	
					// Maps the display name back to its code; if two codes share a display name,
					// indexOf returns the first, so the second code cannot be reached this way.
					index = items.indexOf(spinnerValue);
					getDataProvider().changeLanguage(languages.get(index));
					// onResume is called directly so the activity runs its resume work again under
					// the new language.
					onResume();
				}
				else {
					firstSelect = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		AbsListView.LayoutParams spinnerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		languageSpinner.setLayoutParams(spinnerLayoutParams);
		views.add(languageSpinner);
		
		return views;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem preferencesItem = menu.findItem(R.id.menu_preferences);
		// The preferences entry is hidden because this screen is already showing; findItem returns
		// null if the superclass menu lacks that item, and this line would then throw.
		preferencesItem.setVisible(false);
		return true;
	}
}
