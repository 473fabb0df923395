package com.mimero.bmonitor.list;

/**
 * Adapter-wide swipe status listener. It holds only its owning adapter.
 */
public class AdapterSwipeCallback implements SwipeLayout.OnSwipeStatus {

    public final SwipeListAdapter adapter;

    public AdapterSwipeCallback(SwipeListAdapter adapter) {
        this.adapter = adapter;
    }

    // A row that starts to move closes the row that is open.
    @Override
    public void onStartScroll(SwipeLayout layout) {
        if (adapter.swipeLayout != null && adapter.swipeLayout != layout && adapter.swipeLayout.isOpen) {
            adapter.swipeLayout.close();
        }
    }
}
