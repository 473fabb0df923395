/*
 * Base adapter that serves rows from a list by position, with the item id equal to the position.
 * It also holds the one open swipe row, which the swipe callbacks and the list view read and
 * update.
 */
package com.mimero.bmonitor.list;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class SwipeListAdapter<T> extends BaseAdapter {

    public List<T> items;
    /**
     * The row whose menu is open now, or null when none is open.
     */
    public SwipeLayout swipeLayout;

    public SwipeListAdapter.ItemHostListener hostListener;

    // callback for clicking
    public SwipeListAdapter.ItemClickCallback clickListener;

    public interface ItemHostListener {
    }

    public SwipeListAdapter(Context context, List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface ItemClickCallback {
    }
}
