/*
 * Turns input frames into images through an RsProcessor. The constructor derives the output
 * geometry from the scan parameters, aiming at about 307,200 pixels. It then configures an
 * RsProcessor built on the static sRenderScript and sScript, which must be assigned before any
 * instance is made. process copies each frame into that processor, runs its kernel and returns its
 * output bytes.
 */
package app.render;

import android.os.AsyncTask;

import androidx.renderscript.RenderScript;

import scripts.DscScript;

public class ScriptProcessor extends ImageProcessor {
    public static DscScript sScript;
    public static RenderScript sRenderScript;

    public RsProcessor processor;

    public int columnCount;
    public int rowCount;
    public int sampleCount;
    public float scaleFactor;
    public float startX;
    public float startY;
    public float[] samples;
    public int outputHeight;
    public int outputWidth;
    public int outputStride;
    public float outputScale;
    public ImageFilterParams callback;

    public ScriptProcessor(float startX, float startY, float scaleFactor, int rowCount, int columnCount, int sampleCount, float[] samples, ImageFilterParams callback) {
        this.startX = startX;
        this.startY = startY;
        this.scaleFactor = scaleFactor;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.sampleCount = sampleCount;
        this.samples = samples;
        this.callback = callback;

        // depth is the span of all samples along the radius. For a negative startX the outer
        // radius is -startX and the inner one is depth less.
        double scale = 770000.0 / scaleFactor;
        outputScale = (float) scale;
        double maxSample = 0;
        for (int i=0; i<samples.length; i++) {
            if (Math.abs(samples[i]) > maxSample) maxSample = Math.abs(samples[i]);
        }
        double depth = scale * sampleCount;
        double outerRadius = startX + depth;
        double innerRadius;
        if (startX < 0) {
            outerRadius = -startX;
            innerRadius = outerRadius - depth;
        } else {
            innerRadius = startX;
        }
        double halfAngle = startY / 2.0;
        double w = outerRadius * 2.0 * Math.sin(halfAngle);
        double arcHeight = outerRadius - Math.cos(halfAngle) * innerRadius;
        double aspect = w / arcHeight;
        double extra;
        // The widest absolute sample is read as degrees and converted to radians; extra then
        // widens the image on both sides.
        if (maxSample > 0.0) {
            double steer = maxSample / 180.0 * Math.PI;
            extra = (startX < 0 ? Math.sin(steer < halfAngle ? 0.0 : steer - halfAngle)
                    : Math.sin(halfAngle + steer) - Math.sin(halfAngle)) * depth;
        } else {
            extra = 0.0;
        }
        // With all samples zero, extra is 0 and h equals aspect, so the stride and width come out
        // about equal.
        double h = (extra * 2.0 + w) / arcHeight;

        // Scale factor for 0.3M pixel target
        outputHeight = (int) ((float) Math.sqrt(307200 / h) + 0.5f);
        outputWidth = (int) (outputHeight * aspect + 0.5);
        outputWidth = outputWidth/2*2;
        outputStride = (int) (outputHeight * h + 0.5);
        outputStride = outputStride/2*2;

        // callback must be non-null. Its lut is uploaded only here, so a later setCallback leaves
        // the processor's table unchanged.
        final int[] lut = callback.lut;
        processor = new RsProcessor();
        processor.renderScript = sRenderScript;
        processor.script = sScript;
        // outputStride and outputHeight become the processor's output size, rowCount and
        // columnCount its input size, and sampleCount its stride. configure's result is not
        // checked.
        processor.configure(outputStride, outputHeight, startX, startY, scaleFactor, rowCount, columnCount, sampleCount, samples, samples.length, lut);
    }

    @Override
    public byte[] process(byte[] input, int w, int h) {
        byte[] ret = null;
        {
            // Only input of exactly processor.width * processor.height bytes is accepted; w and h
            // are not consulted.
            if (input == null) ret = null;
            else if (input.length != processor.width * processor.height) ret = null;
            else {
                // The task's get() blocks until the kernel and copy finish, so outputBytes is
                // complete when read below.
                try {
                    processor.inputAllocation.copy1DRangeFrom(0, processor.width * processor.height, input);
                    processor.script.input = processor.inputAllocation;
                    processor.script.bindAllocation(processor.inputAllocation, 4);
                    // Input image width
                    synchronized (processor.script) {
                        // The input size goes to script globals 2 and 3, under the same lock
                        // configure uses.
                        processor.script.setVar(2, processor.width);
                    }
                    // Input image height
                    synchronized (processor.script) {
                        processor.script.setVar(3, processor.height);
                    }
                    // Perform operation with the new image data
                    processor.new ForEachTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0).get();
                }
                catch (Exception e) {
                    // Do nothing
                }
                // Output image data, filled in by the task
                ret = processor.outputBytes;
            }
        }
        // Even after an exception, ret is the processor's outputBytes, holding an earlier frame or
        // zeros. The same array is overwritten by the next call.
        return ret;
    }

    @Override
    public void setCallback(ImageFilterParams callback) {
        // Only stores the callback; the processor keeps the lut taken at construction.
        this.callback = callback;
    }
}
