package app.render;

/**
 * Colour tables for the gray image: tables[0][gray] is the red, green and blue of that gray level,
 * a warm tint that keeps black black.
 */
public class ColorLut {

    public static ColorLut instance;

    public final int[][][] tables = new int[1][256][3];

    public ColorLut() {
        for (int i = 0; i < 256; i++) {
            tables[0][i][0] = i;
            tables[0][i][1] = i * 240 / 255;
            tables[0][i][2] = i * 210 / 255;
        }
    }

    public static synchronized ColorLut getInstance() {
        if (instance == null) {
            instance = new ColorLut();
        }
        return instance;
    }
}
