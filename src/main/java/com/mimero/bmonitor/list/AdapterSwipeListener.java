package com.mimero.bmonitor.list;

/**
 * Adapter-wide swipe callback. It holds only the adapter it reports to.
 */
public class AdapterSwipeListener implements SwipeLayout.OnSwipeCallback {

    public final SwipeListAdapter adapter;

    public AdapterSwipeListener(SwipeListAdapter adapter) {
        this.adapter = adapter;
    }

    // The row that opens is kept as the adapter's one open row.
    @Override
    public void onSwitch(SwipeLayout layout, boolean open) {
        if (open) {
            adapter.swipeLayout = layout;
        } else if (adapter.swipeLayout == layout) {
            adapter.swipeLayout = null;
        }
    }
}
