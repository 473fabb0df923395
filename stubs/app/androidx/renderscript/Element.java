// Stand-in for RenderScript's Element: the byte size of one array element, and its kind.
package androidx.renderscript;

public class Element {

    public final String kind;
    public final int bytes;

    public Element(String kind, int bytes) {
        this.kind = kind;
        this.bytes = bytes;
    }

    public static Element U8(RenderScript rs) {
        return new Element("U8", 1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("U8_4", 4);
    }

    public static Element U32(RenderScript rs) {
        return new Element("U32", 4);
    }

    public static Element F32(RenderScript rs) {
        return new Element("F32", 4);
    }

    public static Element I32_2(RenderScript rs) {
        return new Element("I32_2", 8);
    }

    public int getBytesSize() {
        return bytes;
    }

    /**
     * Only kind names are compared here. The real Element compares byte size, data type and vector
     * size.
     */
    public boolean isCompatible(Element other) {
        return kind.equals(other.kind);
    }
}
