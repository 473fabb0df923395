package app.render;

import format.ValueFormatter;

/**
 * Builds the scan converter and the image processor for a set of scan settings, and keeps them
 * while the settings' key stays the same.
 */
public class ProcessorFactory {

    public static ProcessorFactory instance;

    public String key;
    public ScriptProcessor converter;
    public BitmapProcessor processor;

    public static synchronized ProcessorFactory getInstance() {
        if (instance == null) {
            instance = new ProcessorFactory();
        }
        return instance;
    }

    /**
     * The settings are a ScanSettingsKey: probe radius (mm), sector angle (rad), the scale factor
     * that gives the sample depth, lines and samples a line, and the steering angles.
     */
    public synchronized BitmapProcessor createProcessor(ValueFormatter formatter, ImageFilterParams params) {
        ScanSettingsKey settings = (ScanSettingsKey) formatter;
        if (!settings.key.equals(key)) {
            converter = new ScriptProcessor(settings.startFrequency, settings.stopFrequency, settings.stepFrequency,
                    settings.lines, settings.samplesPerLine, settings.samplesPerLine, settings.sortedValues, params);
            processor = new BufferProcessor(converter.outputStride, converter.outputHeight,
                    (float) converter.processor.pixelScaleX);
            key = settings.key;
        }
        return processor;
    }
}
