// Stand-in for RenderScript's Allocation: a little-endian byte array of count elements, copied in
// and out through the typed copy calls.
package androidx.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation {

    public static final int USAGE_SCRIPT = 1;

    public final Type type;
    public final ByteBuffer data;

    public Allocation(Type type) {
        this.type = type;
        this.data = ByteBuffer.allocate(type.getCount() * type.getElement().getBytesSize()).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public static Allocation createSized(RenderScript rs, Element element, int count) {
        return new Allocation(new Type(element, count, 0));
    }

    /**
     * In this stub the usage argument is ignored, as is rs in every factory. The real Allocation
     * passes usage to the runtime to decide where the memory may be used.
     */
    public static Allocation createSized(RenderScript rs, Element element, int count, int usage) {
        return createSized(rs, element, count);
    }

    public Type getType() {
        return type;
    }

    public void copy1DRangeFrom(int offset, int count, byte[] values) {
        int size = type.getElement().getBytesSize();
        System.arraycopy(values, 0, data.array(), offset * size, count * size);
    }

    public void copy1DRangeFrom(int offset, int count, int[] values) {
        data.asIntBuffer().position(offset * type.getElement().getBytesSize() / 4).put(values, 0, count * type.getElement().getBytesSize() / 4);
    }

    public void copyFrom(int[] values) {
        data.asIntBuffer().put(values);
    }

    public void copyFrom(float[] values) {
        data.asFloatBuffer().put(values);
    }

    public void copyFrom(byte[] values) {
        System.arraycopy(values, 0, data.array(), 0, values.length);
    }

    public void copyTo(byte[] values) {
        System.arraycopy(data.array(), 0, values, 0, values.length);
    }

    public void copyTo(int[] values) {
        data.asIntBuffer().get(values);
    }

    public void copyTo(float[] values) {
        data.asFloatBuffer().get(values);
    }
}
