/*
 * Construction calls ColorLut.getInstance three times; lookupTable starts null.
 */
package app.render;

public class RsCache {
    public static RsCache instance;
    public int[][] lookupTable = null;

    public RsCache() {
        ColorLut.getInstance();
        ColorLut.getInstance();
        ColorLut.getInstance();
    }
}
