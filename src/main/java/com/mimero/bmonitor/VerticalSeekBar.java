/*
 * Draws a rounded track, a filled part up to the thumb and a round thumb with a value label, and
 * turns touch positions into a progress value. When isHorizontal is true the track runs along the
 * view's height, otherwise along its width. Progress is stored relative to the minimum, and labels
 * add the minimum back or look the value up in indexCorrValue. Each move touch also builds a
 * 16-byte gain command and writes it over the GATT connection reached through the listener.
 */
package com.mimero.bmonitor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import bluetooth.GattManager;
import app.patient.SeekBarChangeListener;

public class VerticalSeekBar extends View {

    //paramaters
    public int mThumbColor = -1;
    ///////////////////progress range parameters/////////////////
    //最大进度值
    public int   mMaxProgress = 100;
    public int   mMinProgress = 0;
    /**
     * Optional lookup from stored progress to displayed value; when set, it needs an entry for
     * every progress index that can be drawn.
     */
    public int[] indexCorrValue;

    public boolean isHorizontal = false;
    //drawing parameters
    public float mTrackX, mTrackY, bottomY, rightX;
    public float mTrackWidth, mTrackHeight;
    public float thumb_x, thumb_y;
    public float mThumbRadius;

    public Paint gPaint = new Paint ( );

    public int progress;

    /**
     * Typed as an empty interface but cast to SeekBarChangeListener on every move, so any other
     * implementation throws ClassCastException.
     */
    public StateChangeListener mStateChangeListener;

    public interface StateChangeListener {
    }

    public VerticalSeekBar ( Context context, AttributeSet attrs )
    {
        super ( context, attrs );
        TypedArray type = context.obtainStyledAttributes ( attrs, R.styleable.VerticalSeekBar );
        // Attribute indices: 0 maximum, 1 minimum, 2 initial value (default 80), 3 orientation.
        // The initial value is stored minus the minimum, e.g. initial 80 with minimum 30 gives
        // progress 50.
        isHorizontal = type.getBoolean ( 3, false );
        mMinProgress = type.getInteger ( 1, 0 );
        mMaxProgress = type.getInteger ( 0, 100 );
        progress = type.getInteger ( 2, 80 ) - mMinProgress;
        type.recycle ( );
    }

    public VerticalSeekBar ( Context context, AttributeSet attrs, int defstyle )
    {
        // This constructor reads no attributes, keeping the field defaults.
        super ( context, attrs, defstyle );
    }

    public int getMinCount ( )
    {
        return mMinProgress;
    }

    public int getMaxCount ( )
    {
        return mMaxProgress;
    }

    public void setMinCount ( int minCount )
    {
        this.mMinProgress = minCount;
    }

    public void setMaxCount ( int maxCount )
    {
        this.mMaxProgress = maxCount;
    }

    public void setIndexCorrValue ( int[] arr )
    {
        this.indexCorrValue = arr;
    }

    public void setOnStateChangeListener ( StateChangeListener stateChangeListener )
    {
        this.mStateChangeListener = stateChangeListener;
    }

    public void setProgress ( int progress )
    {
        // Clamps to 0..mMaxProgress; the lower bound is 0 because progress is an offset from the
        // minimum.
        if ( progress > mMaxProgress )
        {
            progress = mMaxProgress;
        }
        if ( progress < 0 )
        {
            progress = 0;
        }
        this.progress = progress;
        this.invalidate ( );
    }

    @Override
    public synchronized void onMeasure ( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
        int w = getMeasuredWidth ( );
        int h = getMeasuredHeight ( );
        setMeasuredDimension ( w, h );
    }

    @Override
    public
    void onDraw ( Canvas canvas )
    {

        super.onDraw ( canvas );

        int mHeight = getMeasuredHeight ( );
        int mWidth = getMeasuredWidth ( );

        if ( isHorizontal )
        {
            mThumbRadius = mWidth / 4.0f;
            mTrackX = 0.625f * mWidth;
            rightX = 0.875f * mWidth;
            mTrackY = 0;
            bottomY = mHeight;
        }
        else
        {
            // In the default orientation, a 400 x 80 view gives thumb radius 20, a track from y 49
            // to y 70 across the full width and the thumb centre at y 60.
            mThumbRadius = mHeight / 4.0f;
            mTrackX = 0;
            rightX = mWidth;
            mTrackY = 0.6125f * mHeight;
            bottomY = 0.875f * mHeight;
        }

        mTrackWidth = rightX - mTrackX;
        mTrackHeight = bottomY - mTrackY;

        if ( isHorizontal )
        {
            thumb_x = mWidth * 3.0f / 4.0f;
            thumb_y = 1.0f / mMaxProgress * progress * mTrackHeight;
        }
        else
        {
            thumb_y = mHeight * 3.0f / 4.0f;
            // Thumb position is the progress fraction of the track length; progress 50 of 100 on a
            // 400 px track puts it at x 200.
            thumb_x = 1.0f / mMaxProgress * progress * mTrackWidth;
        }

        float radius;

        RectF oval = new RectF ( mTrackX, mTrackY, rightX, bottomY );

        gPaint.setAntiAlias ( true );
        gPaint.setStyle ( Paint.Style.FILL );

        gPaint.setColor ( Color.parseColor ( "#FFFFFF" ) );
        radius = ( isHorizontal == true ? mTrackWidth : mTrackHeight ) / 2.0f;
        canvas.drawRoundRect ( oval, radius, radius, gPaint );

        if ( isHorizontal )
        {
            thumb_y = Math.max ( thumb_y, mThumbRadius );
            thumb_y = Math.min ( thumb_y, mTrackHeight - mThumbRadius );
        }
        else
        {
            // Clamping keeps the whole thumb circle inside the track: with radius 20 and width 400
            // the centre stays within 20..380.
            thumb_x = Math.max ( thumb_x, mThumbRadius );
            thumb_x = Math.min ( thumb_x, mTrackWidth - mThumbRadius );
        }

        //draw Round Rect
        RectF oval1;
        float radius1;
        if ( isHorizontal )
        {
            oval1 = new RectF ( mTrackX, mTrackY, rightX, thumb_y );
            radius1 = mTrackWidth / 2.0f;
        }
        else
        {
            // The blue fill runs from the track start to the thumb centre.
            oval1 = new RectF ( mTrackX, mTrackY, thumb_x, bottomY );
            radius1 = mTrackHeight / 2.0f;
        }
        gPaint.setColor ( Color.parseColor ( "#6699FF" ) );
        canvas.drawRoundRect ( oval1, radius1, radius1, gPaint );
        //draw Circle
        Paint debugPaint = new Paint ( );
        if ( isHorizontal )
        {
            thumb_y = Math.max ( thumb_y, mThumbRadius );
            thumb_y = Math.min ( thumb_y, mTrackHeight - mThumbRadius );
        }
        else
        {
            thumb_x = Math.max ( thumb_x, mThumbRadius );
            thumb_x = Math.min ( thumb_x, mTrackWidth - mThumbRadius );
        }

        debugPaint.setAntiAlias ( true );
        debugPaint.setStyle ( Paint.Style.FILL );
        debugPaint.setColor ( mThumbColor );
        canvas.drawCircle ( thumb_x, thumb_y, mThumbRadius, debugPaint );
        // The label is placed along the track at the thumb centre.
        drawLabel ( canvas, ( int ) ( progress + 0.5f ), isHorizontal ? thumb_y : thumb_x );
        gPaint.reset ( );
    }

    public final void drawLabel ( Canvas canvas, int progress, float position )
    {
        Paint debugPaint = new Paint ( );
        String text;
        debugPaint.setColor ( Color.WHITE );
        debugPaint.setTextSize ( MyApplication.spScale * 12 );

        if ( isHorizontal )
        {

            if ( indexCorrValue != null )
            {
                text = "" + indexCorrValue[ progress ];
            }
            else
            {
                text = "" + ( progress + mMinProgress );
            }
            canvas.drawText ( text, 0, position, debugPaint );
        }
        else
        {

            if ( indexCorrValue != null )
            {
                text = "GN:" + indexCorrValue[ progress ];
            }
            else
            {
                text = "GN:" + ( progress + mMinProgress );
            }
            float textWidth = debugPaint.measureText ( text );
            Paint.FontMetricsInt fmi = debugPaint.getFontMetricsInt ( );
            // ~x equals -x - 1, so this reduces to -ascent - 1 - (bottom - descent); with ascent
            // -14, descent 4 and bottom 5 the height is 12.
            float textHeight = ~fmi.top - ( ~fmi.top - ~fmi.ascent ) - ( fmi.bottom - fmi.descent );
            // Keeps the centred label inside the track with a 10 px margin: on a 400 px track with
            // 60 px text, a position of 390 moves to 360 and 20 moves to 40.
            if ( position > mTrackWidth - textWidth / 2 )
            {
                position = mTrackWidth - textWidth / 2 - 10;
            }
            if ( position < textWidth / 2 )
            {
                position = 10 + textWidth / 2;
            }
            // The text sits above the track, its left edge half its width before the position.
            canvas.drawText ( text, position - textWidth / 2, mTrackY - textHeight / 2 - 10, debugPaint );
        }
    }

    @Override
    public boolean onTouchEvent ( MotionEvent event )
    {

        thumb_y = event.getY ( );
        thumb_x = event.getX ( );
        float mp = isHorizontal ? thumb_y : thumb_x;
        int pos;
        if ( isHorizontal )
        {
            pos = ( int ) ( ( mp / mTrackHeight ) * mMaxProgress + 0.5f );
        }
        else
        {
            // Touch position maps to progress rounded to nearest: x 200 on a 400 px track with
            // maximum 100 gives 50.
            pos = ( int ) ( ( mp / mTrackWidth ) * mMaxProgress + 0.5f );
        }

        switch ( event.getAction ( ) )
        {
            // Down and up change nothing; only moves update progress and send commands, yet every
            // event is consumed by the true return.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if ( mStateChangeListener != null )
                {
                    SeekBarChangeListener listener = ( SeekBarChangeListener ) mStateChangeListener;
                    // The command is sent only for positions below the maximum of the gain seek
                    // bar held by the listener's fragment.
                    if ( pos >= 0 && pos < listener.fragment.gainSeekBar.getMaxCount ( ) )
                    {
                        GattManager gattManager = listener.fragment.study.connection;
                        int gain = pos + 30;
                        // Gain is the position plus 30, and any gain above 105 is sent as 35:
                        // position 50 sends 80, position 80 sends 35.
                        int value = gain > 105 ? 35 : gain;
                        //增益命令帧，第4字节为校验和
                        byte[] command = new byte[ 16 ];
                        command[ 0 ] = 90;
                        command[ 1 ] = -91;
                        command[ 2 ] = -1;
                        command[ 3 ] = 0;
                        command[ 4 ] = 1;
                        command[ 6 ] = ( byte ) value;
                        int sum = 0;
                        for ( int index = 0; index < 16; index++ )
                        {
                            sum += command[ index ];
                        }
                        // Byte 3 is still 0 while summing, and setting it to the negated sum's low
                        // 8 bits makes all 16 bytes total 0 modulo 256: if the others sum to 49,
                        // byte 3 becomes 207.
                        command[ 3 ] = ( byte ) ( 0 - sum & 0xff );
                        gattManager.writeBytes ( command );
                    }
                }
                // Progress still updates when no listener is set or the position is out of range,
                // clamped by setProgress.
                setProgress ( pos );
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }
}
