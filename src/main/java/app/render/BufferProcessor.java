/*
 * Holds the raw bytes of one scan-converted frame and turns them into a bitmap on request, while
 * the view size given through setWidth and setHeight sets the fit scale. The caller fills buffer
 * after construction, and until then getBitmap and getFitBitmap return null.
 */
package app.render;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A BitmapProcessor over the bytes of one converted image: 4 bytes a pixel, imageWidth by
 * imageHeight, mmPerPixel millimetres a pixel.
 */
public class BufferProcessor extends BitmapProcessor {

    public byte[] buffer;
    public final int imageWidth;
    public final int imageHeight;
    public final float mmPerPixel;

    public BufferProcessor(int imageWidth, int imageHeight, float mmPerPixel) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.mmPerPixel = mmPerPixel;
    }

    @Override
    public Bitmap getBitmap() {
        if (buffer == null) {
            return null;
        }
        // A new bitmap is built on each call, so buffer must hold at least imageWidth ×
        // imageHeight × 4 bytes.
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
        return bitmap;
    }

    @Override
    public Bitmap getFitBitmap() {
        return getBitmap();
    }

    @Override
    public float getScale() {
        // The whole image is fitted: a 600 by 900 view and a 300 by 200 image give min(2, 4.5) =
        // 2.
        return Math.min((float) width / imageWidth, (float) height / imageHeight);
    }

    @Override
    public float getPixelScale() {
        // With scale 2, a 0.4 mm pixel gives 0.2 mm. A view size of 0 gives scale 0 and an
        // infinite result.
        return mmPerPixel / getScale();
    }

    @Override
    public int getLineWidth() {
        return imageWidth;
    }
}
