/*
 * Base processor: process returns null and setCallback ignores its argument.
 */
package app.render;

public class ImageProcessor {
    public byte[] process(byte[] input, int w, int h) {
        return null;
    }

    public void setCallback(ImageFilterParams callback) {

    }
}
