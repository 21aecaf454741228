/*
 * Shows content elements as a single-choice list with sorting and filtering options. setContent
 * sorts incoming elements into list rows, handles function elements right away, and drops footers
 * and unknown names. The options menu offers sorts by name, by distance (only for outdoor points
 * of interest), by the parent's keywords, and a reset. Menu items are told apart by their titles.
 * Each sort replaces or reorders the row list and then builds a new adapter, so the click handler
 * always reads the current order.
 */
package de.elteren.app4destinations.content;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListActivity extends MainActivity {

    ListView list;
    List<AbstractContentElement> rows;

    public void onPostCreate(Bundle savedInstanceState) {
        // The list layout is set first, so findViewById in setContent can find the list view.
        setContentView(R.layout.list);
        super.onPostCreate(savedInstanceState);
    }

    public void setContent(List<AbstractContentElement> data) {

            // Calling this again, as a reset does, rebuilds the row list from scratch and attaches
            // a new adapter and click listener.
            list = (ListView) findViewById(R.id.list);

            rows = new ArrayList<AbstractContentElement>();

            for (AbstractContentElement row : data) {

                // The type check comes before the name checks, so a footer is skipped even if its
                // name is one that would otherwise be listed.
                if ("footer".equals(row.getType())) {
                    // footer must be implemented separately
                    continue;
                } else if ("function".equals(row.getName())) {
                    // Function elements are acted on at once and never become list rows.
                    handleFunction(row);
                } else if ("list".equals(row.getName()) || "poi_outdoor".equals(row.getName()) || "poi_indoor".equals(row.getName())) {
                    rows.add(row);
                } else {
                    AppUtils.log(this.getClass(), Log.ERROR, "element " + row.getName() + " is not allowed here, ignore it");
                }
            }
        AppUtils.log(this.getClass(), Log.INFO, "Anzahl Listeneintr\u00e4ge:"+rows.size());
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            setAdapter();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    performHapticFeedback(parent,false);
                    // This reads the rows field when the click happens, so after a sort swaps the
                    // list and the adapter, a position still maps to the row shown.
                    handleCall(rows.get(pos));
                }
            });

    }

    private void setAdapter() {
        ListAdapter adapter = new DataRowAdapter(this,R.id.listLabel, rows, false);
        list.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem sort = menu.findItem(R.id.menu_sort);
        sort.setVisible(true);
        SubMenu sub = sort.getSubMenu();

        // sort by name
        sub.add(getDataProvider().resources.getString(R.string.name));

        // sort items with distance only
        if (rows!=null && !rows.isEmpty()) {
            // Only the first row is checked. The distance option appears when that row is an
            // outdoor point of interest, even if later rows have other names.
            if("poi_outdoor".equals(rows.get(0).getName())) {
                sub.add(getDataProvider().resources.getString(R.string.entfernung));
            }
        }

        // sort by keyword
        if (myParentData != null) {
            // Each keyword becomes its own item. Its title is later matched in
            // onOptionsItemSelected to pick a keyword sort.
            for (String keyword : myParentData.getKeywords()) {
                sub.add(keyword);
            }
        }

        // reset
        sub.add("<" + getDataProvider().resources.getString(R.string.reset) + ">");

        // filter
        menu.findItem(R.id.menu_filter).setVisible(true);

        // Returning true makes the menu show.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Checks run in this order and match on titles, so a keyword with the same text as the
        // name or distance label triggers that built-in sort instead.
        if (R.id.menu_filter == item.getItemId()) {
            // filter
            showFilter();
            return true;
        } else if (("<" + getDataProvider().resources.getString(R.string.reset) + ">").equals(item.getTitle())) {
            // reset
            // Reset reloads the rows from the data provider, which drops any sort order.
            setContent(getDataProvider().get(myParentData, null));
            return true;
        } else if (getDataProvider().resources.getString(R.string.name).equals(item.getTitle())) {
            // The data provider returns the sorted list, which replaces the rows, so a new adapter
            // is needed to show it.
            rows = getDataProvider().sort(rows,myParentData,"alphabetical", null, null); //alphabetical
            setAdapter();
            return true;
        } else if (getDataProvider().resources.getString(R.string.description).equals(item.getTitle())) {
            // sort by description
            Collections.sort(rows, new Comparator<AbstractContentElement>() {
                @Override
                public int compare(AbstractContentElement row1, AbstractContentElement row2) {
                    // Compares descriptions without regard to case and sorts the current rows in
                    // place.
                    return row1.getDescription().compareToIgnoreCase(row2.getDescription());
                }
            });
            setAdapter();
            return true;
        } else if (getDataProvider().resources.getString(R.string.entfernung).equals(item.getTitle())) {
            // sort by distance, calculate distance while sorting, save distance to model
            rows = getDataProvider().sort(rows,myParentData,"distance",getDataProvider().getLocation(true), null);
            setAdapter();
            return true;
        } else if (myParentData != null) {
            // Only reached when no built-in title matched. The first keyword equal to the title is
            // used.
            for (String keyword : myParentData.getKeywords()) {
                if (item.getTitle().equals(keyword)) {
                    rows = getDataProvider().sort(rows,myParentData,"keyword",null, keyword);
                    setAdapter();
                    return true;
                }
            }
        }
        // Items that match nothing here, including keywords when there is no parent data, go to
        // the superclass.
        return super.onOptionsItemSelected(item);
    }

}
