// Stand-in for RenderScript's FieldPacker: packs invoke arguments little-endian.
package androidx.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldPacker {

    public final ByteBuffer buffer;

    public FieldPacker(int length) {
        buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes the low 32 bits without RenderScript's range check or 4-byte alignment.
     */
    public void addU32(long value) {
        buffer.putInt((int) value);
    }

    public void addF32(float value) {
        buffer.putFloat(value);
    }

    public byte[] getData() {
        return buffer.array();
    }
}
