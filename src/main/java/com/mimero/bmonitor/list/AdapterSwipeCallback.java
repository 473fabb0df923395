package com.mimero.bmonitor.list;

/**
 * Adapter-wide swipe status listener. It holds only its owning adapter.
 */
public class AdapterSwipeCallback implements SwipeLayout.OnSwipeStatus {

    public final SwipeListAdapter adapter;

    public AdapterSwipeCallback(SwipeListAdapter adapter) {
        this.adapter = adapter;
    }
}
