package session;

import app.render.ScanSettingsKey;
import format.ValueFormatter;

/**
 * The probe's scan settings. The geometry is the app's own plain choice: a convex probe of 40 mm
 * radius, a 1 rad (about 57 degree) sector, 64 lines of 128 samples about 0.8 mm apart
 * (780000 / 975000), no steering.
 */
public class ScanSettingsFactory {

    public static ValueFormatter create() {
        return new ScanSettingsKey(40.0f, 1.0f, 975000.0f, 64, 128, 1, new float[]{0.0f});
    }
}
