/*
 * Moves the whole row sideways with scrollX, between 0 (closed) and the menu's width (open). The
 * row's touch handling starts with onInterceptTouchEvent, which watches a gesture while a child
 * has it and takes it over once the finger has moved past the touch slop. onTouchEvent then
 * scrolls the row and, on release, snaps it open or closed. Both handlers share downX, lastX and
 * dragging. The content and menu must be found in onFinishInflate before the first measure.
 */
package com.mimero.bmonitor.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row: its first child is the content, its second the menu container, laid out to the
 * right of the content. A drag to the left reveals the menu and a drag back, or close(), hides it.
 * A tap that is no drag is the row's click. The menu's buttons use this layout as their click
 * listener, which closes the row and hands the click to the menu listener.
 */
public class SwipeLayout extends ViewGroup implements View.OnClickListener {

    public interface OnSwipeAction {
        void onMenuClick(View view);
    }

    public interface OnSwipeCallback {
        void onSwitch(SwipeLayout layout, boolean open);
    }

    public interface OnSwipeStatus {
        void onStartScroll(SwipeLayout layout);
    }

    /**
     * Set in onFinishInflate from the first two children; a second child that is not a ViewGroup
     * fails the cast there.
     */
    public View content;
    public ViewGroup menu;
    public boolean isOpen;
    public OnSwipeAction menuListener;
    public OnSwipeCallback switchListener;
    public OnSwipeStatus startListener;
    public final int touchSlop;
    /**
     * Where the last down happened; startDrag measures the slop from here.
     */
    public float downX;
    /**
     * The x of the previous move, so that each move scrolls by its own step only.
     */
    public float lastX;
    /**
     * Set once the slop is passed and cleared on each down, up and cancel.
     */
    public boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        menu = (ViewGroup) getChildAt(1);
    }

    public void setOnMenuClickListener(OnSwipeAction listener) {
        this.menuListener = listener;
    }

    public void setOnSwitchScrollListener(OnSwipeCallback listener) {
        this.switchListener = listener;
    }

    public void setOnStartScrollListener(OnSwipeStatus listener) {
        this.startListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu is measured with no width limit, so it takes its own width, and exactly the
        // content's height. The row reports only the content's size, so the menu lies outside its
        // bounds until the row is scrolled.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        menu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(content.getMeasuredWidth(), height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        content.layout(0, 0, width, b - t);
        // The menu sits just past the right edge, so a scroll of its width brings all of it into
        // view.
        menu.layout(width, 0, width + menu.getMeasuredWidth(), b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The start point is recorded here as well, because a child that takes the down event
        // keeps onTouchEvent from seeing it. Returning true on a move past the slop sends the rest
        // of the gesture to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && startDrag(event.getX())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(x)) {
                    // A finger moving left from x 100 to 90 adds 10 to scrollX; the clamp stops
                    // the row at closed or fully open.
                    int scroll = (int) (getScrollX() + lastX - x);
                    scrollTo(Math.max(0, Math.min(scroll, menu.getWidth())), 0);
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // The row snaps to the nearer end: with a 200 px menu, a release at scrollX
                    // 101 opens it and at 100 closes it.
                    if (getScrollX() > menu.getWidth() / 2) {
                        open();
                    } else {
                        close();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                dragging = false;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public boolean startDrag(float x) {
        // The parent is told not to intercept, so a list around the row does not take the gesture
        // as its own scroll. lastX is reset so the first scroll step does not jump by the slop
        // distance.
        if (!dragging && Math.abs(x - downX) > touchSlop) {
            dragging = true;
            lastX = x;
            getParent().requestDisallowInterceptTouchEvent(true);
            if (startListener != null) {
                startListener.onStartScroll(this);
            }
        }
        return dragging;
    }

    public void open() {
        // The row jumps straight to the end without animation, and the listener is told even if
        // the row was already open.
        scrollTo(menu.getWidth(), 0);
        isOpen = true;
        if (switchListener != null) {
            switchListener.onSwitch(this, true);
        }
    }

    public void close() {
        scrollTo(0, 0);
        isOpen = false;
        if (switchListener != null) {
            switchListener.onSwitch(this, false);
        }
    }

    @Override
    public void onClick(View view) {
        // The row is closed before the click is forwarded, so the listener already sees it closed.
        close();
        if (menuListener != null) {
            menuListener.onMenuClick(view);
        }
    }
}
