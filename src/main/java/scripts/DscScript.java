package scripts;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Digital scan conversion: turns the probe's lines of samples into a sector image. Globals 0 and 1
 * are the output width and height, 2 and 3 the number of lines and the samples per line. Invoke 1
 * takes the geometry; kernel 1 fills the index/tag buffer for the left half of the output (the
 * right half mirrors it), forEachIndex does the same for each steering angle in values, and
 * kernel 4 writes each output pixel as the lut colour of the sample at its line and depth.
 */
public class DscScript {

    public final Element indexTagElement;
    public final Element elementU8x4;
    public final int[] vars = new int[4];
    public final Allocation[] slots = new Allocation[16];
    public Allocation input;
    public Allocation lut;
    public Allocation values;

    public float startX;
    public float startY;
    public float pixelScaleX;
    public float pixelScaleY;
    public float centerX;
    public float centerY;

    public DscScript(RenderScript rs) {
        indexTagElement = Element.I32_2(rs);
        elementU8x4 = Element.U8_4(rs);
    }

    public void setVar(int index, int value) {
        vars[index] = value;
    }

    public void bindAllocation(Allocation allocation, int slot) {
        slots[slot] = allocation;
    }

    public void invoke(int slot, FieldPacker params) {
        ByteBuffer in = ByteBuffer.wrap(params.getData()).order(ByteOrder.LITTLE_ENDIAN);
        vars[2] = in.getInt();
        vars[3] = in.getInt();
        startX = in.getFloat();
        startY = in.getFloat();
        pixelScaleX = in.getFloat();
        pixelScaleY = in.getFloat();
        centerX = in.getFloat();
        centerY = in.getFloat();
    }

    /**
     * The index/tag pair of output pixel (x, y) for a line steered by steer radians.
     */
    public void indexTag(int x, int y, double steer, int[] out, int at) {
        double dx = (x - centerX) * pixelScaleX;
        double dy = (y - centerY) * pixelScaleX;
        double angle = Math.atan2(dx, dy) - steer;
        int line = (int) Math.round((angle / startY + 0.5) * (vars[2] - 1));
        int sample = (int) ((Math.sqrt(dx * dx + dy * dy) - startX) / pixelScaleY);
        boolean inside = line >= 0 && line < vars[2] && sample >= 0 && sample < vars[3];
        out[at] = inside ? line * vars[3] + sample : 0;
        out[at + 1] = inside ? 1 : 0;
    }

    public void forEach(int slot, Allocation ain, Allocation aout, FieldPacker params, Object options) {
        int half = vars[0] / 2;
        if (slot == 1) {
            int[] tags = new int[ain.getType().getCount() * 2];
            for (int i = 0; i < tags.length / 2; i++) {
                indexTag(i % half, i / half, 0.0, tags, i * 2);
            }
            aout.copyFrom(tags);
        } else if (slot == 4) {
            int[] tags = new int[slots[14].getType().getCount() * 2];
            slots[14].copyTo(tags);
            byte[] samples = new byte[vars[2] * vars[3]];
            input.copyTo(samples);
            int[] colours = new int[256];
            lut.copyTo(colours);
            int[] pixels = new int[vars[0] * vars[1]];
            for (int y = 0; y < vars[1]; y++) {
                for (int x = 0; x < vars[0]; x++) {
                    boolean left = x < half;
                    int at = (y * half + (left ? x : vars[0] - 1 - x)) * 2;
                    if (tags[at + 1] == 0) {
                        pixels[y * vars[0] + x] = colours[0];
                        continue;
                    }
                    int line = tags[at] / vars[3];
                    int index = (left ? line : vars[2] - 1 - line) * vars[3] + tags[at] % vars[3];
                    pixels[y * vars[0] + x] = colours[samples[index] & 0xff];
                }
            }
            aout.copyFrom(pixels);
        }
    }

    /**
     * One index/tag pair per output pixel and steering angle, angles taken from values in degrees.
     */
    public void forEachIndex(Allocation ain, Allocation aout) {
        float[] angles = new float[values.getType().getCount()];
        values.copyTo(angles);
        int[] tags = new int[ain.getType().getCount() * 2];
        int pixels = vars[0] * vars[1];
        for (int i = 0; i < tags.length / 2; i++) {
            int pixel = i % pixels;
            indexTag(pixel % vars[0], pixel / vars[0], Math.toRadians(angles[i / pixels]), tags, i * 2);
        }
        aout.copyFrom(tags);
    }
}
