/*
 * An ArrayAdapter that keeps a reference to its ListView so that a single visible row can be
 * redrawn in place. updateItem scans the visible positions, finds the first item equal to the
 * given object and re-binds that row's existing view through the list's adapter.
 */
package com.renronor.browser.app.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Used for lists that allows refreshing of their items when needed
 * The data in the list can be updated but still looks consistent
 */
public class RefreshableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * The list whose visible rows updateItem redraws; it must be the ListView this adapter is set
     * on.
     */
    private ListView listView;
    
    public RefreshableArrayAdapter(Context context, T[] objects, ListView parentListView) {
        super(context, 0, objects);
        listView = parentListView;
    }

    public RefreshableArrayAdapter(Context context, List<T> objects, ListView parentListView) {
        super(context, 0, objects);
        listView = parentListView;
    }

    /**
     * Update the holder which matches specific object
     *
     * @param object Holder will be updated only if it matches
     * the object passed as an argument
     */
    public void updateItem(T object) {
        // Child views are indexed from the first visible row: with rows 10 to 15 visible, the item
        // at position 12 is child 2. If the object is not visible nothing is redrawn, and because
        // equals is called on it, the object must not be null.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) { 
        	if (object.equals(listView.getItemAtPosition(i))) {
        		View view = listView.getChildAt(i - first);
                // The existing row view is passed as convertView and the returned view is ignored,
                // so the adapter's getView must update that view itself for the change to show.
                listView.getAdapter().getView(i, view, listView);
        		break;
        	}
        }
    }
}
