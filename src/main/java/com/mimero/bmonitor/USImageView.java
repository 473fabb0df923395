/*
 * Paints bitmaps that other code places in its public fields. With drawType 1 it stacks three
 * bitmaps in thirds of its height and writes the peak volume text, green or red against
 * ScanImageSet.WARNING_VOLUME. With any other drawType it draws only bitmap at the origin. Bitmaps
 * are drawn unscaled.
 */
package com.mimero.bmonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.bmonitor.util.ImageUtil;

import bluetooth.ScanImageSet;

public class USImageView extends View {

    /**
     * Flags 3 combine ANTI_ALIAS_FLAG (1) and FILTER_BITMAP_FLAG (2).
     */
    public Paint paint = new Paint ( 3 );

    public Bitmap bitmap;
    public Bitmap upperBitmap, lowerBitmap;

    public int drawType = 0;

    public ImageUtil.BMVolume bmVolume;
    /**
     * Last valid peak volume, shown again when no valid volume is present; 0 until one arrives.
     */
    public float volumeValue;
    public int viewHeight;

    public USImageView ( Context context, AttributeSet attrs )
    {
        super ( context, attrs );
    }

    public USImageView ( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super ( context, attrs, defStyleAttr );
    }

    @Override
    public void onMeasure ( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
    }

    @Override
    public void onLayout ( boolean changed, int left, int top, int right, int bottom )
    {
        super.onLayout ( changed, left, top, right, bottom );
    }

    public void setDrawType ( int type )
    {

        this.drawType = type;
    }

    @Override
    public void onDraw ( Canvas canvas )
    {
        super.onDraw ( canvas );

        int Width = getWidth ( );
        int Height = getHeight ( );
        viewHeight = Height;

        if ( drawType == 1 )
        {

            if ( bitmap != null )
            {

                // With a 900 px tall view the main bitmap starts at y 300, the upper one at 0 and
                // the lower one at y 600.
                canvas.drawBitmap ( bitmap, 0, Height / 3f, paint );
            }
            if ( upperBitmap != null )
            {
                canvas.drawBitmap ( upperBitmap, 0, 0, paint );
            }
            if ( lowerBitmap != null )
            {
                canvas.drawBitmap ( lowerBitmap, 0, 2f * Height / 3f, paint );
            }
            if ( bmVolume != null )
            {

                if ( bmVolume.valid )
                {

                    if ( !bmVolume.valid )
                    {
                        return;
                    }

                    paint.setStyle ( Paint.Style.FILL );
                    paint.setStrokeWidth ( 4 );
                    paint.setColor ( getResources ( ).getColor ( R.color.green ) );

                    // At or above the warning level the text turns red.
                    if ( bmVolume.peakValue >= ScanImageSet.WARNING_VOLUME )
                    {
                        paint.setColor ( getResources ( ).getColor ( R.color.danger_red ) );
                    }

                    paint.setTextSize ( MyApplication.spScale * 18 );

                    volumeValue = bmVolume.peakValue;

                    String text = getResources ( ).getString ( R.string.volume ) + bmVolume.peakValue + "ml";

                    canvas.drawText ( text, 50, 80, paint );

                    // Returning skips the fallback text below, so the volume is written once. The
                    // fallback reuses the paint as last configured, keeping the earlier colour and
                    // size; before any valid volume it shows 0.0 with default paint settings.
                    return;
                }

            }

            //无有效数据时显示上一次的容量
            canvas.drawText ( getResources ( ).getString ( R.string.volume ) + volumeValue + "ml", 50, 80, paint );
        }

        else
        {

            if ( bitmap != null )
            {

                canvas.drawBitmap ( bitmap, 0, 0, paint );

            }

        }
    }

    public Bitmap getCurrentBitmap ( )
    {

        return null;
    }
}
