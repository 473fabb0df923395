package config;

/**
 * The size of the image being drawn and the frame data it is drawn from.
 */
public class ImageState {

    public static ImageState instance;

    public int width;
    public int height;
    public byte[] data;

    public static synchronized void init() {
        if (instance == null) {
            instance = new ImageState();
        }
    }

    public static ImageState getInstance() {
        init();
        return instance;
    }
}
