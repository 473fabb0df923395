/*
 * Drives the monitor with drawn frames sent through the StandInProbe and checks what the
 * BMonitorFragment makes of them: the sector image, the measured height, the raw-data file, the
 * spoken alert and the three-frame volume. Each test first connects and goes live through
 * connectLive. It then sends bitmaps and runs the main looper so the frames are handled before the
 * assertions. Native graphics mode is needed because the tests read back real pixel colours from
 * the shown bitmap.
 */
package app.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mimero.bmonitor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import bluetooth.ScanImageSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest extends MonitorFixture {

    /** Tissue with a dark ellipse, 0.5 mm a pixel: centre 60 mm deep, its axes given in mm. */
    static Bitmap ellipse(float widthMm, float heightMm) {
        // At 0.5 mm a pixel, each half-axis in pixels equals the full axis in mm. For example,
        // ellipse(40, 30) covers x 160 to 240 and y 90 to 150, which is 40 mm wide and 30 mm high,
        // with its centre on pixel row 120, 60 mm deep.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(120, 120, 120));
        Paint dark = new Paint();
        dark.setColor(Color.rgb(10, 10, 10));
        canvas.drawOval(new RectF(200 - widthMm, 120 - heightMm, 200 + widthMm, 120 + heightMm), dark);
        return picture;
    }

    /**
     * connect must come first, because live opens the monitor by tapping the first patient row,
     * which connect creates.
     */
    ScanImageSet connectLive() throws Exception {
        ScanImageSet patient = connect();
        live();
        return patient;
    }

    @Test
    public void aFrameBecomesASectorImageWithItsHeightAndRawData() throws Exception {
        connectLive();
        probe.sendFrames(ellipse(40, 30));
        run(100);
        assertEquals(1, monitor.images.size());
        Bitmap shown = monitor.imageView.bitmap;
        assertNotNull(shown);
        // tissue inside the sector, black outside it
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8)) > 60);
        // ORing in full alpha compares only the colour channels, so a fully transparent corner
        // also counts as black.
        assertEquals(Color.BLACK, shown.getPixel(2, 2) | 0xff000000);
        assertEquals("1/1", monitor.imageCountText.getText().toString());
        // The expected 30 is the height of the drawn ellipse in mm.
        assertEquals(30f, monitor.currentFrame.baseValue, 3f);

        // One frame writes exactly one JSON file under rawData/image0, holding the probe's name, a
        // 14-character time and the base64 raw data.
        File[] raw = new File(activity.getExternalFilesDir(null), "rawData/image0").listFiles();
        assertEquals(1, raw.length);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(raw[0].toPath())));
        assertEquals("BM-1 001", saved.getString("PID"));
        assertEquals(14, saved.getString("TIME").length());
        assertEquals(8193, android.util.Base64.decode(saved.getString("RAW"), 0).length);

        // the same frame again (as the cine shows it) is not written twice
        monitor.processFrame(monitor.images.get(0));
        assertEquals(1, new File(activity.getExternalFilesDir(null), "rawData/image0").listFiles().length);
    }

    @Test
    public void overTheLimitTheRowTurnsRedTheProbeAlertsAndSpeaksOnceIn5s() throws Exception {
        ScanImageSet patient = connectLive();
        probe.sendFrames(ellipse(30, 70));
        run(100);
        // A 70 mm tall ellipse gives a height near 70, which is over the limit here: the probe
        // gets a type 6 command and the text is spoken.
        assertEquals(70f, monitor.currentFrame.baseValue, 4f);
        assertEquals(2, patient.sequence);
        assertTrue(probe.commands(6).size() >= 1);
        assertTrue(shadowOf(monitor.tts).getLastSpokenText().startsWith("膀胱高度已达"));

        probe.sendFrames(ellipse(30, 70));
        run(100);
        // A second frame over the limit within 5 s is not spoken again.
        assertEquals(1, shadowOf(monitor.tts).getSpokenTextList().size());
        // Moving the last speak time back by 5001 ms puts the next frame just past the 5 s gap, so
        // it is spoken.
        monitor.lastSpeakTime -= 5001;
        probe.sendFrames(ellipse(30, 70));
        run(100);
        assertEquals(2, shadowOf(monitor.tts).getSpokenTextList().size());
    }

    @Test
    public void threeFrameModeMeasuresTheVolume() throws Exception {
        connectLive();
        Bitmap frame = ellipse(20, 15);
        probe.sendFrames(frame, frame);
        run(100);
        // A type 3 command with value 1 from the probe switches the monitor to draw type 1; the
        // wait is needed because the switch is applied on the looper.
        probe.receive(command(3, 1));
        runUntil(() -> monitor.drawType == 1, 3000);
        assertEquals(1, monitor.drawType);
        // stepping onto a type 1 frame before any type 0 frame measures nothing
        monitor.index = 0;
        activity.findViewById(R.id.btn_media_next).performClick();
        assertFalse(monitor.volumeMeasure.valid);

        probe.sendFrames(frame, frame, frame);
        run(100);
        assertTrue(monitor.imageView.bmVolume.valid);
        // half the product of the three spans, 20 x 15 x 20 mm
        assertEquals(3f, monitor.imageView.bmVolume.peakValue, 0.6f);
        assertNotNull(monitor.imageView.upperBitmap);
        assertNotNull(monitor.imageView.lowerBitmap);
    }
}
