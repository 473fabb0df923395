/*
 * Sets up, in order, what the running app needs before MainActivity is built: the startup
 * providers, granted location and Bluetooth permissions, an enabled adapter, a probe with a name
 * and address, and upload settings pointed at a local server. It then runs every service the app
 * asked for, lets real time pass, has the probe advertise and drains the main looper. Finally it
 * lays the window out at a fixed 1080 x 1920, draws it into a bitmap and prints its texts. The
 * server is stopped last, after the picture and texts are out.
 */
package com.mimero.bmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.mimero.bmonitor.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import config.AppPreferences;
import probe.StandInProbe;
import upload.UploadServer;

/**
 * The app's start under Robolectric, its host here: creates MainActivity, lets it run, writes a
 * picture of the screen to target/screen.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // the host's part: install the manifest's providers and run the services the app starts
        Robolectric.setupContentProvider(InitializationProvider.class);
        // the user's answers to the permission prompts, Bluetooth on, and the stand-in probe near
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInProbe probe = new StandInProbe("BM-1 001", "00:11:22:33:44:55");
        // the stand-in upload server on this machine, and the app's settings pointed at it
        UploadServer server = new UploadServer(new File("target/upload-server"));
        // Stored before the activity is built, so the values are in place when it is created.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).prefs.edit()
                .putString("upload_url", server.start()).putString("ping_host", "127.0.0.1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started services without running them. This loop takes each recorded
        // intent until none is left and drives MyService through create and one startCommand with
        // startId 1.
        for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        }
        // Real time passes here, not looper time, so threads the app started keep working for 1.5
        // s before the probe advertises.
        Thread.sleep(1500);
        probe.advertise();
        // Runs the main-thread tasks queued so far, so results posted from other threads reach the
        // views before they are drawn.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The EXACTLY specs force the decor view to the bitmap's 1080 x 1920. Layout must follow
        // measure, and both must come before draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
        System.out.println("screen picture: target/screen.png");
        server.stop();
    }

    /**
     * Walks the tree depth-first, parents before children, and skips any view that is not shown
     * together with its whole subtree. A TextView prints its text, or its hint when the text is
     * empty. String.valueOf turns a missing hint into "null", which the filter drops along with
     * empty strings, so a TextView with neither prints nothing.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.isEmpty() && !shown.equals("null")) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
