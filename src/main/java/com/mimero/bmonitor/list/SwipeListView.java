/*
 * List view that closes the open swipe menu as soon as the user starts dragging the list. It only
 * does this when its adapter is a SwipeListAdapter, because it reads the open row from that
 * adapter.
 */
package com.mimero.bmonitor.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class SwipeListView extends ListView implements AbsListView.OnScrollListener {

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //需要添加OnScrollListener的监听，在滚动listview的时候时拖曳菜单消失（item label显示）
        setOnScrollListener(this);
    }

    /**
     * Left empty; only the scroll state change is used.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the touch-scroll state closes the menu; fling and idle states leave it as it is.
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                && getAdapter() instanceof SwipeListAdapter) {//当正在滚动时
            SwipeLayout swipeLayout =((SwipeListAdapter)getAdapter()).swipeLayout;
            if (swipeLayout != null && swipeLayout.isOpen) {
                swipeLayout.close();//收缩菜单
            }
        }
    }
}
