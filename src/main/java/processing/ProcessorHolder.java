package processing;

import app.render.BitmapProcessor;

/**
 * The image processor of the frame being shown.
 */
public class ProcessorHolder {

    public static ProcessorHolder instance;

    public BitmapProcessor processor;

    public static synchronized ProcessorHolder getInstance() {
        if (instance == null) {
            instance = new ProcessorHolder();
        }
        return instance;
    }
}
