package com.mimero.bmonitor.list;

/**
 * Adapter-wide swipe callback. It holds only the adapter it reports to.
 */
public class AdapterSwipeListener implements SwipeLayout.OnSwipeCallback {

    public final SwipeListAdapter adapter;

    public AdapterSwipeListener(SwipeListAdapter adapter) {
        this.adapter = adapter;
    }
}
