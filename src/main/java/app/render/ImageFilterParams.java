package app.render;

/**
 * The scan converter's lookup table: type 0 maps each sample value to the same gray level.
 */
public class ImageFilterParams {

    public final int type;
    public final int[] lut = new int[256];

    public ImageFilterParams(int type) {
        this.type = type;
        for (int i = 0; i < 256; i++) {
            // U32 read as bytes R, G, B, A
            lut[i] = 0xff000000 | (i << 16) | (i << 8) | i;
        }
    }
}
