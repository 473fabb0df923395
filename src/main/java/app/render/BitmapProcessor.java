package app.render;

import android.graphics.Bitmap;

/**
 * Turns a scan-converted image into the bitmaps the monitor draws and measures. width and height
 * are the space the image is shown in.
 */
public abstract class BitmapProcessor {

    public int width;
    public int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The converted image at its own size; it is drawn scaled by getScale(). */
    public abstract Bitmap getBitmap();

    /** The image the segmentation runs on, in the same pixels as getBitmap(). */
    public abstract Bitmap getFitBitmap();

    /** How much the image is scaled to fit the view. */
    public abstract float getScale();

    /** Millimetres per pixel of the scaled image. */
    public abstract float getPixelScale();

    /** The width of the image in its own pixels. */
    public abstract int getLineWidth();
}
