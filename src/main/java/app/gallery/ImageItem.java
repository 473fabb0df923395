/*
 * Holds one gallery bitmap, its selection flag, and scale and offset values.
 */
package app.gallery;

import android.graphics.Bitmap;

public class ImageItem {
    public Bitmap bitmap;
    public boolean selected;
    public float scale = -1.0f;
    public float offset = 0.0f;
}
