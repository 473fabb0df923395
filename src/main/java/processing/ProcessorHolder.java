package processing;

import app.render.ImageProcessor2;

/**
 * The image processor of the frame being shown.
 */
public class ProcessorHolder {

    public static ProcessorHolder instance;

    public ImageProcessor2 processor;

    public static synchronized ProcessorHolder getInstance() {
        if (instance == null) {
            instance = new ProcessorHolder();
        }
        return instance;
    }
}
