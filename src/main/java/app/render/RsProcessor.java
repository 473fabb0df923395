/*
 * Drives a RenderScript script that turns a one-byte-per-sample input grid into an output image of
 * 4 bytes per pixel. configure must run first: it stores the geometry, sets script globals, and
 * creates and binds the input, lookup and index buffers. It then blocks on ParamsTask, which packs
 * the geometry into the script and runs kernel slot 1 over the temp index buffer. ScriptProcessor
 * fills inputAllocation and runs ForEachTask for each frame; it applies kernel slot 4 to
 * tempAllocation and copies the result into outputBytes. The script object serves as the monitor
 * around each setVar call.
 */
package app.render;

import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

import scripts.DscIndexTagField;
import scripts.DscScript;

public class RsProcessor {
    public RenderScript renderScript;
    public DscScript script;
    public double radius;
    public double startX;
    public double startY;
    /**
     * Taken from configure's stride argument, which ScriptProcessor fills with its sample count.
     */
    public int stride;
    /**
     * width and height give the input grid size; process accepts only input of width * height
     * bytes.
     */
    public int width;
    public int height;
    /**
     * rowCount and columnCount give the output image's x and y size; outputBytes holds 4 bytes for
     * each pixel.
     */
    public int rowCount;
    public int columnCount;

    public double pixelScaleX;
    public double pixelScaleY;
    public float angle = 0.0f;
    public double angleSin = Math.sin(0.0);
    public double angleCos = Math.cos(0.0);
    public Params params = new Params();
    public ParamsTask paramsTask = null;
    public Allocation tempAllocation;
    public Allocation inputAllocation;
    public Allocation outputAllocation;
    /**
     * Reused across frames and reallocated only when the output pixel count changes.
     */
    public byte[] outputBytes;
    public byte[] tempBytes;
    public Allocation scratchAllocation;
    public DscIndexTagField indexScriptField;
    public DscIndexTagField tempScriptField;
    /**
     * Distinct non-zero absolute sample values; the array has room for 8, and sectionCount of them
     * are in use.
     */
    public float[] sectionValues;
    public Allocation valuesAllocation;
    public int sectionCount;

    public RsProcessor() {
        Math.sin(0.0);
        Math.cos(0.0);
        Math.tan(0.0);
    }

    /**
     * Returns false when an allocation, the task or the value collection fails; the exception is
     * caught.
     */
    public boolean configure(final int w, final int h, final double startX, final double startY, final double radius, final int rowCount, final int columnCount, final int stride, float[] data, int sampleCount, final int[] lut) {
        this.startX = startX;
        this.startY = startY;
        this.radius = radius;
        // Parameter and field names cross: rowCount and columnCount become the input width and
        // height, while w and h become the output rowCount and columnCount.
        this.width = rowCount;
        this.height = columnCount;
        this.rowCount = w;
        this.columnCount = h;
        this.stride = stride;
        // The output size goes to script globals 0 and 1.
        synchronized (script) {
            script.setVar(0, this.rowCount);
        }
        synchronized (script) {
            script.setVar(1, this.columnCount);
        }

        // Calculate pixel scale factors
        this.pixelScaleY = 780000.0 / radius;

        // Example: with startY 0 the cosine term is 0, so pixelScaleX becomes pixelScaleY * stride
        // / h; 100, 100 and 500 give 20. A negative startX uses -startX minus the stride span
        // inside the cosine term.
        double pixelScaleX = (1.0 - Math.cos(startY/2.0))*startX
                + (this.pixelScaleY * stride);
        if (startX < 0.0) {
            pixelScaleX = (1.0 - Math.cos(startY / 2.0)) * (-startX
                    - (this.pixelScaleY * stride))
                    + (this.pixelScaleY * stride);
        }
        this.pixelScaleX = pixelScaleX/h;
        // Center in pixel coordinates
        this.params.centerX = (this.rowCount - 1) / 2.0;
        this.params.centerY = -startX * Math.cos(startY / 2) / this.pixelScaleX;

        if (startX < 0.0) {
            this.params.centerY = -startX / this.pixelScaleX;
        }
        // Adjust output buffer and scratch buffer sizes (if needed)
        try {
            // The temp and scratch allocations and both byte buffers are made on the first call,
            // and again only when the output size changes. Example: 640 × 480 needs 1,228,800
            // bytes each.
            if (this.outputBytes == null) {
                Type tempType = Type.createXY(renderScript, Element.U8_4(renderScript),
                        this.rowCount, this.columnCount);
                tempAllocation = Allocation.createTyped(renderScript, tempType);

                // Adjust buffer size
                this.outputBytes = new byte[this.rowCount * this.columnCount * 4];
                this.tempBytes = new byte[this.rowCount * this.columnCount * 4];
                this.scratchAllocation = Allocation.createTyped(renderScript, tempType);
            } else if (this.outputBytes.length != this.rowCount * this.columnCount * 4) {
                Type tempType = Type.createXY(renderScript, Element.U8_4(renderScript),
                        this.rowCount, this.columnCount);
                tempAllocation = Allocation.createTyped(renderScript, tempType);

                // Adjust buffer size
                this.outputBytes = new byte[this.rowCount * this.columnCount * 4];
                this.tempBytes = new byte[this.rowCount * this.columnCount * 4];
                this.scratchAllocation = Allocation.createTyped(renderScript, tempType);
            }
            // Input image allocation
            this.inputAllocation = Allocation.createSized(renderScript,
                    Element.U8(renderScript), width * height);
            this.script.bindAllocation((this.script.input = this.inputAllocation) != null ? this.inputAllocation : null, 4);

            // Lookup table allocation
            this.outputAllocation = Allocation.createSized(renderScript,
                    Element.U32(renderScript), 256);
            this.outputAllocation.copy1DRangeFrom(0, 256, lut);
            this.script.bindAllocation((this.script.lut = this.outputAllocation) != null ? this.outputAllocation : null, 5);
            // DSC index/tag temp buffer
            DscIndexTagField tempField = new DscIndexTagField(renderScript);
            // Holds one index/tag element per two output pixels: 640 × 480 gives 153,600. For an
            // odd rowCount, integer division drops the half.
            tempField.mAllocation = Allocation.createSized(renderScript, tempField.mElement,
                    this.rowCount/2*this.columnCount, 1);
            this.tempScriptField = tempField;
            this.script.bindAllocation(this.tempScriptField.getAllocation(), 14);
            // Init pixel/coordinate conversion params
            this.paramsTask = new ParamsTask();
            this.paramsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            this.paramsTask.get();
            // Collect the distinct non-zero absolute values from data
            this.sectionValues = new float[8];
            this.sectionCount = 0;

            // data needs at least sampleCount entries. Example: {-2, 0, 2, 3} yields {2, 3} and
            // sectionCount 2. Only 8 distinct values fit; a ninth throws, the allocations below
            // are skipped and false is returned.
            for (int i = 0; i < sampleCount; i++) {
                float value = Math.abs(data[i]);
                if (value != 0.0f) {
                    boolean add = true;
                    for (int j=0; j<this.sectionCount; j++) {
                        if (value == this.sectionValues[j]) { add = false; break; }
                    }
                    if (add) {
                        this.sectionValues[this.sectionCount++] = value;
                    }
                }
            }

            // Index lookup allocation
            if (this.sectionCount > 0) {
                DscIndexTagField indexField = new DscIndexTagField(renderScript);
                // Holds one element per output pixel per distinct value: 640 × 480 with 2 values
                // gives 614,400.
                indexField.mAllocation = Allocation.createSized(renderScript, indexField.mElement,
                        this.rowCount * this.columnCount * this.sectionCount, 1);
                this.indexScriptField = indexField;
                this.script.bindAllocation(this.indexScriptField.getAllocation(), 13);
                // Values allocation
                this.valuesAllocation = Allocation.createSized(renderScript,
                        Element.F32(renderScript), this.sectionCount);
                this.valuesAllocation.copyFrom(this.sectionValues);
                this.script.bindAllocation((this.script.values = this.valuesAllocation) != null ? this.valuesAllocation : null, 15);
                // The index kernel runs in place, with the same allocation as input and output.
                this.script.forEachIndex(this.indexScriptField.getAllocation(), this.indexScriptField.getAllocation());
            }
        }
        catch (Exception e) {
            // Fields assigned before a failure keep their new values, so a false return can leave
            // a mix of old and new buffers.
            return false;
        }
        return true;
    }

    /**
     * Centre of the output in pixel coordinates, packed into the script by ParamsTask.
     */
    public static class Params {
        public double centerX;
        public double centerY;
    }

    /**
     * Runs on the thread pool, but configure waits on it, so to callers it behaves synchronously.
     */
    public class ParamsTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        public Integer doInBackground(Integer... none) {
            // set global variables in RS
            // Two U32 and six F32 values at 4 bytes each fill exactly 32 bytes.
            FieldPacker fPack = new FieldPacker(32);
            // Packs, in this order, the input width and height, startX, startY, both pixel scales
            // and the centre, each double narrowed to float, for invokable 1.
            fPack.addU32(RsProcessor.this.width);
            fPack.addU32(RsProcessor.this.height);
            fPack.addF32((float) RsProcessor.this.startX);
            fPack.addF32((float) RsProcessor.this.startY);
            fPack.addF32((float) RsProcessor.this.pixelScaleX);
            fPack.addF32((float) RsProcessor.this.pixelScaleY);
            fPack.addF32((float) RsProcessor.this.params.centerX);
            fPack.addF32((float) RsProcessor.this.params.centerY);
            RsProcessor.this.script.invoke(1, fPack);
            // Init the index/tag temp buffer in RS
            final DscScript rs = RsProcessor.this.script;
            final Allocation ain = RsProcessor.this.tempScriptField.getAllocation();
            final Allocation aout = RsProcessor.this.tempScriptField.getAllocation();
            // ain and aout are the same allocation, so kernel slot 1 rewrites the temp index
            // buffer in place.
            if (!ain.getType().getElement().isCompatible(rs.indexTagElement)) {
                throw new RSRuntimeException("Type mismatch with ScriptField_DSC_INDEX_TAG!");
            }
            if (!aout.getType().getElement().isCompatible(rs.indexTagElement)) {
                throw new RSRuntimeException("Type mismatch with ScriptField_DSC_INDEX_TAG!");
            }
            final Type tin = ain.getType();
            final Type tout = aout.getType();
            if (tin.getCount() != tout.getCount() || tin.getX() != tout.getX() || tin.getY() != tout.getY() || tin.getZ() != tout.getZ() || tin.hasFaces() != tout.hasFaces() || tin.hasMipmaps() != tout.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            rs.forEach(1, ain, aout, null, null);
            return 0;
        }
    }
    /**
     * Needs tempAllocation and outputBytes from configure; ScriptProcessor.process creates one per
     * frame.
     */
    public class ForEachTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        public Integer doInBackground(Integer... none) {
            // Run the conversion kernel on the output image
            final DscScript rs = RsProcessor.this.script;
            final Allocation ain = RsProcessor.this.tempAllocation;
            final Allocation aout = RsProcessor.this.tempAllocation;
            if (!ain.getType().getElement().isCompatible(rs.elementU8x4)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            if (!aout.getType().getElement().isCompatible(rs.elementU8x4)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            final Type ti = ain.getType();
            final Type to = aout.getType();
            if (ti.getCount() != to.getCount() || ti.getX() != to.getX() || ti.getY() != to.getY() || ti.getZ() != to.getZ() || ti.hasFaces() != to.hasFaces() || ti.hasMipmaps() != to.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            // Kernel slot 4 rewrites the U8_4 image in place; copyTo then fills outputBytes, which
            // process returns after get().
            rs.forEach(4, ain, aout, null, null);
            RsProcessor.this.tempAllocation.copyTo(RsProcessor.this.outputBytes);
            return 0;
        }
    }
}
