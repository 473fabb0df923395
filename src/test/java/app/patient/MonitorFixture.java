/*
 * Sets up the monitor and probe tests. Each test starts from a reset app with location and
 * Bluetooth permissions granted, the adapter enabled, one StandInProbe named BM-1 001, and
 * MainActivity built with its Patient and BMonitor fragments found by tag. Tests call connect to
 * add that probe's patient and let the scan link it, then live to open the monitor and wait for
 * notifications. run and runUntil drive the main looper while real time passes. command and
 * checksumHolds build and check the 16-byte frames exchanged with the probe.
 */
package app.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mimero.bmonitor.MainActivity;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.TestApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import bluetooth.ScanImageSet;
import probe.StandInProbe;

/** A started app with the stand-in probe near, its patient added and connected on demand. */
public abstract class MonitorFixture {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    PatientFragment patients;
    BMonitorFragment monitor;
    StandInProbe probe;

    @Before
    public void start() {
        TestApp.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // connect types this probe's name into the form, so the scan matches the advertised device
        // to the new patient.
        probe = new StandInProbe("BM-1 001", "00:11:22:33:44:55");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        patients = (PatientFragment) activity.getSupportFragmentManager().findFragmentByTag("Patient");
        monitor = (BMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("BMonitor");
    }

    /** Adds the probe's patient and lets the scan find and connect it. */
    ScanImageSet connect() throws InterruptedException {
        patients.nameEdit.setText("Li");
        patients.bedNoEdit.setText("7");
        patients.deviceNameEdit.setText(probe.name);
        patients.getView().findViewById(R.id.btn_patient_add).performClick();
        // The probe advertises only once a scan callback is registered, and awaitScan waits for
        // that.
        awaitScan();
        probe.advertise();
        run(100);
        // The new patient is the only one listed, so it is at index 0.
        return patients.patients.get(0);
    }

    /** Waits for the patient screen's first scan, a second after it starts; the next is 10 s away. */
    static void awaitScan() throws InterruptedException {
        runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
    }

    /** Runs the main looper until the condition holds, at most the given time. */
    static void runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // This gives up silently when time runs out, so callers assert the condition afterwards to
        // make the test fail.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(20);
        }
    }

    /** The probe's last command of one type, or null. */
    byte[] last(int type) {
        List<byte[]> sent = probe.commands(type);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Opens the monitor and waits for the probe's notifications and the segmenters. */
    void live() throws InterruptedException {
        openMonitor();
        // The frame tests need all three at once: data and status notifications enabled on the
        // probe, and the first segmenter created.
        runUntil(() -> probe.notifying(probe.data) && probe.notifying(probe.status) && monitor.aiSegmenter1 != null, 10000);
    }

    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once, even for run(0). The real sleeps let threads outside
        // the main looper progress. The idle after the loop handles work they posted during the
        // last sleep. For example, run(100) idles about six times.
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    String rowState() {
        // Row 0 is built anew from the adapter, so its text shows the patient's state at the time
        // of the call.
        View row = patients.patientAdapter.getView(0, null, patients.patientList);
        return ((TextView) row.findViewById(R.id.patient_state)).getText().toString();
    }

    static boolean checksumHolds(byte[] command) {
        int sum = 0;
        for (byte b : command) {
            // Bytes are summed as signed values; only the low 8 bits of the sum must be zero.
            sum += b;
        }
        return command.length == 16 && (sum & 0xff) == 0;
    }

    void openMonitor() {
        View row = patients.patientAdapter.getView(0, null, patients.patientList);
        // Tapping row 0 opens the monitor for the first patient, and idling lets the fragment
        // switch finish.
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    static byte[] command(int type, int value) {
        // Bytes 0 to 2 are a fixed header, byte 3 the checksum, byte 4 the command type, byte 6
        // the value, and the rest zero.
        byte[] command = {90, -91, -1, 0, (byte) type, 0, (byte) value, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int sum = 0;
        for (byte b : command) {
            sum += b;
        }
        // Subtraction binds before the mask, so byte 3 cancels the rest of the sum. For example,
        // command(3, 1) sums 90 - 91 - 1 + 3 + 1 = 2, byte 3 becomes 254 (-2 as a byte), and the
        // total is 0, which checksumHolds accepts.
        command[3] = (byte) (0 - sum & 0xff);
        return command;
    }
}
