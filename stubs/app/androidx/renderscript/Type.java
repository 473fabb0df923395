// Stand-in for RenderScript's Type: an element and the array's x and y size.
package androidx.renderscript;

public class Type {

    public final Element element;
    public final int x;
    public final int y;

    public Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    /**
     * Ignores rs and accepts sizes below 1, which RenderScript's builder rejects with an
     * exception.
     */
    public static Type createXY(RenderScript rs, Element element, int x, int y) {
        return new Type(element, x, y);
    }

    public Element getElement() {
        return element;
    }

    public int getCount() {
        return x * Math.max(y, 1);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return 0;
    }

    public boolean hasFaces() {
        return false;
    }

    public boolean hasMipmaps() {
        return false;
    }
}
