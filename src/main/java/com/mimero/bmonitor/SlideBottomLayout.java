/*
 * A layout that holds exactly one child and parks it so only visibilityHeight pixels of it show;
 * dragging scrolls the layout's content, and on release a Scroller animates it fully open or back
 * to closed. onMeasure derives slideDistance, onLayout offsets the child by it, and onTouchEvent
 * keeps scrollOffset, the accumulated drag, within 0..slideDistance while computeScroll plays the
 * release animation frame by frame. Orientation 0 works on the vertical axis and 1 on the
 * horizontal. Every open or close reports the new state to the registered listener.
 */
package com.mimero.bmonitor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import app.patient.SlideStateListener;

public
class SlideBottomLayout
        extends LinearLayout
{

    //默认的滑动判定值0.25f
    public float hideWeight = 0.25f;
    //child-View，每次获取子视图
    public View contentView;
    //当前的滑动距离
    public int scrollOffset;
    //记录数据
    public int lastTouchY, currentTouchY;
    //可滑动的距离
    public int slideDistance;
    //可见高度
    public float visibilityHeight = 100.0f;
    //是否打开
    public boolean isOpened = false;
    //scroller
    public Scroller scroller;

    //竖直:0，水平:1
    public int orientation = 0;

    /**
     * Notified with true after opening and false after collapsing; it is cast to
     * SlideStateListener before the call, so any other implementation throws ClassCastException.
     */
    public ShortSlideListener shortSlideListener;

    public interface ShortSlideListener
    {
        void onSlideStateChanged ( boolean isUp );
    }

    public SlideBottomLayout ( Context context, AttributeSet attrs )
    {

        super ( context, attrs );

        initAttributes ( context, attrs );
    }


    /**
     *@描述 初始化属性
     */
    public final
    void initAttributes ( Context context, AttributeSet attrs )
    {

        TypedArray typedArray = context.obtainStyledAttributes ( attrs, R.styleable.SlideBottomLayout );

        // Index 0 is the visible size and index 1 the orientation; a missing size yields 0,
        // replacing the field's 100.
        visibilityHeight = typedArray.getDimension ( 0, 0 );
        orientation = typedArray.getInt ( 1, 0 );

        typedArray.recycle ( );

        if ( scroller == null )
        {
            scroller = new Scroller ( context );
        }

        setBackgroundColor ( Color.TRANSPARENT );
    }


    public SlideBottomLayout ( Context context, AttributeSet attrs, int defStyleAttr )
    {

        super ( context, attrs, defStyleAttr );
        initAttributes ( context, attrs );
    }

    @Override
    public
    void onFinishInflate ( )
    {

        super.onFinishInflate ( );
        //只允许一个子视图
        if ( getChildCount ( ) == 0 || getChildAt ( 0 ) == null )
        {
            throw new RuntimeException ( "there have no child-View in the SlideBottomLayout！" );
        }
        else if ( getChildCount ( ) > 1 )
        {
            throw new RuntimeException ( "there just alow one child-View in the SlideBottomLayout!" );
        }
        else
        {
            // Measuring and layout use this child without a null check, which the two checks above
            // guarantee.
            contentView = getChildAt ( 0 );
        }

    }

    @Override
    public
    void onMeasure ( int widthMeasureSpec, int heightMeasureSpec )
    {

        super.onMeasure ( widthMeasureSpec, heightMeasureSpec );

        // Example: a child 600 px tall with visibilityHeight 100 gives slideDistance 500;
        // horizontal mode uses the child's width instead.
        if ( orientation == 0 )
        {
            //childView的高度
            //可以滑动的距离
            slideDistance = ( int ) ( contentView.getMeasuredHeight ( ) - visibilityHeight );
        }
        else
        {

            slideDistance = ( int ) ( contentView.getMeasuredWidth ( ) - visibilityHeight );

        }

    }

    @Override
    public void onLayout ( boolean changed, int l, int t, int r, int b )
    {

        super.onLayout ( changed, l, t, r, b );
        //原始位置

        if ( orientation == 0 )
        {

            // The child starts pushed down (or right) by slideDistance, so scrolling the layout by
            // slideDistance brings it fully into view and scroll 0 is the collapsed position.
            contentView.layout ( 0
                    , slideDistance, contentView.getMeasuredWidth ( )
                    , slideDistance + contentView.getMeasuredHeight ( ) );

        }

        else
        {

            contentView.layout ( slideDistance, 0, slideDistance + contentView.getMeasuredWidth ( )
                    , contentView.getMeasuredHeight ( ) );
        }

    }

    @Override
    public
    void computeScroll ( )
    {

        super.computeScroll ( );

        if ( scroller == null )
        {
            scroller = new Scroller ( getContext ( ) );
        }

        // computeScrollOffset stays true while an animation runs; postInvalidate asks for another
        // frame, which calls this method again until the scroller finishes.
        if ( scroller.computeScrollOffset ( ) )
        {
            if ( orientation == 0 )
            {
                scrollTo ( 0, scroller.getCurrY ( ) );
            }
            else
            {
                scrollTo ( scroller.getCurrX ( ), 0 );
            }
            postInvalidate ( );
        }

    }


    @Override
    public
    boolean onTouchEvent ( MotionEvent event )
    {

        float targetXY;

        targetXY = event.getY ( );

        if ( orientation == 1 )
        {
            targetXY = event.getX ( );

        }

        switch ( event.getAction ( ) )
        {

            // Down is consumed only when open or when it lands at or past slideDistance, the
            // child's visible strip; touches before it go to the superclass.
            case MotionEvent.ACTION_DOWN:

                //记录数据
                lastTouchY = ( int ) targetXY;

                //打开状态或触点在子视图可见区域内时消费事件
                if ( isOpened || lastTouchY >= slideDistance )
                {

                    //消费事件
                    return true;
                }

                break;

            case MotionEvent.ACTION_MOVE:

                //是否消费滑动事件
                boolean isContinue = true;

                currentTouchY = ( int ) targetXY;

                //当前累计的滑动的值
                scrollOffset += lastTouchY - currentTouchY;

                // A positive delta means the finger moved up (or left), and scrollOffset has just
                // grown by it.
                if ( lastTouchY - currentTouchY > 0 )
                { //手指向上滑动内容

                    // Example with slideDistance 500: scrollOffset 480 plus a 30 px drag becomes
                    // 510 and is clamped to 500. Because it is no longer below the limit, the
                    // layout is not scrolled and the move is not consumed.
                    if ( scrollOffset > slideDistance )
                    {
                        scrollOffset = slideDistance;
                    }
                    if ( scrollOffset < slideDistance )
                    {
                        if ( orientation != 0 )
                        {
                            scrollBy ( ( lastTouchY - currentTouchY ), 0 );

                        }
                        else
                        {
                            scrollBy ( 0, ( lastTouchY - currentTouchY ) );
                        }

                    }
                    else
                    {
                        isContinue = false;
                    }
                }
                else
                { //手指向下滑动
                    // Downward drags clamp the offset at 0 and scroll only while it stays above 0;
                    // this branch always consumes the move.
                    if ( scrollOffset < 0 )
                    {
                        scrollOffset = 0;
                    }
                    if ( scrollOffset > 0 )
                    {

                        if ( orientation != 0 )
                        {
                            scrollBy ( ( lastTouchY - currentTouchY ), 0 );

                        }

                        else
                        {

                            scrollBy ( 0, ( lastTouchY - currentTouchY ) );
                        }

                    }
                }

                //移动了scrollOffset，就消费整个滑动事件
                if ( isContinue )
                {
                    // Only consumed moves advance the reference point; an unconsumed one keeps
                    // lastTouchY, so the next delta is measured from the earlier position.
                    lastTouchY = currentTouchY;
                    //消费整个事件，不再交由父布局进行处理
                    return true;
                }

                break;

            // Release decides by threshold: with slideDistance 500 and hideWeight 0.25, an offset
            // above 125 opens a closed layout or closes an open one, and anything else collapses.
            // An open layout holds offset 500, so a tap on it also closes it.
            case MotionEvent.ACTION_UP:

                //动画移动

                if ( scrollOffset > slideDistance * hideWeight )
                {

                    if ( isOpened )
                    {
                        collapse ( );
                    }

                    else
                    {
                        //打开状态

                        if ( orientation == 0 )
                        {

                            // startScroll takes a start and a delta, so this animates from the
                            // current scroll to exactly slideDistance; invalidate starts the
                            // computeScroll loop.
                            scroller.startScroll ( 0, getScrollY ( ), 0, ( slideDistance - getScrollY ( ) ) );
                        }
                        else
                        {
                            scroller.startScroll ( getScrollX ( ), 0, ( slideDistance - getScrollX ( ) ), 0 );

                        }

                        invalidate ( );
                        // State is set at once, before the animation finishes.
                        scrollOffset = slideDistance;
                        isOpened = true;

                        if ( shortSlideListener != null )
                        {

                            ( ( SlideStateListener ) shortSlideListener ).onSlideStateChanged ( isOpened );
                        }

                    }

                }
                else
                { //直接回缩到初始化状态

                    collapse ( );
                }

                // Up is always consumed, whatever the drag did.
                return true;
        }
        return super.onTouchEvent ( event );
    }

    /**
     *@描述 动画关闭
     **/
    public
    void collapse ( )
    {

        // Animates from the current scroll position back to 0, whether a drag or an opening
        // animation left it.
        if ( orientation == 0 )
        {
            scroller.startScroll ( 0, getScrollY ( ), 0, ( -getScrollY ( ) ) );
        }
        else
        {
            scroller.startScroll ( getScrollX ( ), 0, ( -getScrollX ( ) ), 0 );

        }

        postInvalidate ( );

        scrollOffset = 0;

        isOpened = false;

        if ( shortSlideListener != null )
        {
            ( ( SlideStateListener ) shortSlideListener ).onSlideStateChanged ( isOpened );
        }

    }

    public
    void setShortSlideListener ( ShortSlideListener shortSlideListener )
    {

        this.shortSlideListener = shortSlideListener;

    }

    public
    void setHideWeight ( float v )
    {

        // Accepted range is (0, 1]; the release threshold is slideDistance times this value.
        if ( v <= 0f || v > 1f )
        {

            throw new IllegalArgumentException ( "hideWeight should belong (0f,1f]" );
        }

        this.hideWeight = v;

    }

    public
    void setVisibilityHeight ( float visibilityHeight )
    {

        // slideDistance is only recomputed in onMeasure, so the new size applies after the next
        // measure pass.
        this.visibilityHeight = visibilityHeight;

    }

}
