/*
 * Tests the Bluetooth side through MonitorFixture's probe. It covers scanning and connecting, the
 * row's link state, reconnecting after a drop or a refused attempt, takeover by a recreated
 * activity, and prompts when Bluetooth, location or a permission is missing. It also covers the
 * commands the monitor sends, which are read back from the probe by type with last or commands and
 * checked against the 16-byte checksum. Status reaches the monitor both as a notification and as
 * the probe's answer to commands. Timed behaviour is driven by runUntil and by setting the
 * monitor's counters directly instead of waiting them out.
 */
package app.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.bluetooth.BleManager;
import bluetooth.ScanImageSet;
import probe.StandInProbe;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest extends MonitorFixture {

    @Test
    public void scanConnectsThePatientsProbeAndShowsTheLinkState() throws Exception {
        ScanImageSet patient = connect();
        // Status 1 shows the connected text in the row, and status 2 after a drop shows the
        // not-connected text.
        assertEquals(1, patient.connection.status);
        assertEquals("已连接", rowState());
        // After connecting, a type 4 command with value 2 reaches the probe with a valid checksum.
        runUntil(() -> last(4) != null, 5000);
        assertEquals(2, last(4)[6]);
        assertTrue(checksumHolds(last(4)));

        probe.drop();
        run(50);
        assertEquals(2, patient.connection.status);
        assertEquals("未连接", rowState());

        // a refused attempt is closed, and the next sighting tries again
        probe.refuses = true;
        probe.advertise();
        run(50);
        BluetoothGatt refused = probe.gatt;
        assertTrue(shadowOf(refused).isClosed());
        probe.refuses = false;
        probe.advertise();
        run(50);
        assertNotSame(refused, probe.gatt);
        assertEquals(1, patient.connection.status);
    }

    @Test
    public void aRecreatedActivityTakesOverBluetoothAndRestoresItsScreens() throws Exception {
        connect();
        // Recreating swaps the activity. The BleManager singleton must then point at the new one
        // with a single listener, and the restored monitor fragment must share the new activity's
        // tts.
        controller.recreate();
        activity = controller.get();
        BleManager manager = BleManager.getInstance(null);
        assertSame(activity, manager.context);
        assertEquals(1, manager.listeners.size());
        BMonitorFragment restored = (BMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("BMonitor");
        assertSame(activity.tts, restored.tts);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        // Every started activity is counted, so a second enable request, for example one left over
        // from the old activity, would show as 2.
        int asked = 0;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            asked += BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction()) ? 1 : 0;
        }
        assertEquals(1, asked);
    }

    @Test
    public void scanKeepsOnlyProbeNamesAndAForeignProbeBecomesPending() throws Exception {
        // Neither probe belongs to a patient. The one without the BM-1 prefix is left out of
        // scannedDevices. The other becomes the pending device offered to the form, but it is not
        // connected, so its gatt stays null.
        StandInProbe other = new StandInProbe("Other 1", "00:11:22:33:44:66");
        StandInProbe spare = new StandInProbe("BM-1 009", "00:11:22:33:44:77");
        BleManager manager = BleManager.getInstance(null);
        awaitScan();
        other.advertise();
        spare.advertise();
        assertEquals(1, manager.scannedDevices.size());
        assertEquals("BM-1 009", patients.pendingDevice.name);
        assertNull(spare.gatt);
    }

    @Test
    public void aProbeOfAnEarlierListedPatientDoesNotBecomePending() throws Exception {
        // Each pass adds one patient, and Zhao, added last, ends up first in the list.
        for (String[] patient : new String[][] {{"Wang", "BM-1 C31"}, {"Zhao", "BM-1 D44"}}) {
            patients.nameEdit.setText(patient[0]);
            patients.bedNoEdit.setText("1");
            patients.deviceNameEdit.setText(patient[1]);
            patients.getView().findViewById(R.id.btn_patient_add).performClick();
        }
        assertEquals("Zhao", patients.patients.get(0).groupName);
        StandInProbe stray = new StandInProbe("BM-1 042", "00:11:22:33:44:66");
        StandInProbe zhaos = new StandInProbe("BM-1 D44", "00:11:22:33:44:77");
        awaitScan();
        stray.advertise();
        // Zhao's probe advertises after the stray one but belongs to a listed patient, so the
        // pending device stays the stray probe.
        zhaos.advertise();
        assertEquals("BM-1 042", patients.pendingDevice.name);
    }

    @Test
    public void bluetoothOffAsksToEnableAndLocationOffShowsTheGpsPrompt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        Intent enable = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Keeps the last enable request among all started activities, or null if there is
            // none.
            enable = BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction()) ? next : enable;
        }
        assertNotNull(enable);

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off, starting a scan shows the GPS toast.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance(null).startScan(32);
        ShadowLooper.idleMainLooper();
        assertEquals("系统检测到未开启GPS定位服务", ShadowToast.getTextOfLatestToast());

        // only the missing location permission is asked for
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BleManager.getInstance(null).startScan(32);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void tappingTheRowOpensTheMonitorPulsesAndBackReturns() throws Exception {
        connect();
        openMonitor();
        assertTrue(monitor.isVisible());
        assertFalse(patients.isVisible());
        assertEquals("Li", monitor.patientNameText.getText().toString());
        assertEquals("BM-1 001", monitor.deviceNameText.getText().toString());
        // Opening the monitor starts the pulse, which sends mode 1 as a type 4 command with value
        // 1.
        runUntil(() -> last(4) != null && last(4)[6] == 1, 5000);
        assertEquals(1, last(4)[6]);

        // a tap while the pulse is young restarts its count; an old one ends in mode 0
        monitor.pulseThread.elapsedSeconds = 5;
        openMonitor();
        assertEquals(0, monitor.pulseThread.elapsedSeconds);
        monitor.pulseThread.elapsedSeconds = 10;
        runUntil(() -> last(4)[6] == 0, 5000);
        assertEquals(0, last(4)[6]);

        activity.findViewById(R.id.btn_bm_back).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(patients.isVisible());
        assertFalse(monitor.isVisible());
        // After returning to the patient list, the last mode sent is still 0.
        assertEquals(0, last(4)[6]);
    }

    @Test
    public void statusIsNotifiedAndPolledIntoTheMonitor() throws Exception {
        connect();
        live();
        // the connect's mode 2 and the pulse's mode 1 have come
        runUntil(() -> probe.commands(4).size() >= 2, 5000);
        // After these three status bytes are notified, the monitor shows the quick button's first
        // text, a gain of 60 (the bar's progress is 60 minus its minimum) and harmonic mode on.
        probe.statusBytes[1] = 1;
        probe.statusBytes[8] = 60;
        probe.statusBytes[9] = 1;
        probe.sendStatus();
        run(100);
        assertEquals("常规监测", monitor.quickButton.getText().toString());
        assertEquals(60 - monitor.gainSeekBar.getMinCount(), monitor.gainSeekBar.progress);
        assertTrue(monitor.harmonicEnabled);

        // polled: the status characteristic follows a command
        probe.receive(command(4, 0));
        probe.receive(command(5, 5));
        runUntil(() -> monitor.cineInterval == 5, 3000);
        assertEquals("快速扫描", monitor.quickButton.getText().toString());
        assertEquals(5, monitor.cineInterval);
    }

    @Test
    public void gainDragQuickToggleAndAlertReachTheProbe() throws Exception {
        connect();
        openMonitor();
        // The seek bar is made visible, measured, laid out and drawn at 450 by 48 px, so a touch
        // position maps onto its range.
        monitor.gainSeekBar.setVisibility(View.VISIBLE);
        monitor.gainSeekBar.measure(View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        monitor.gainSeekBar.layout(0, 0, 450, 48);
        monitor.gainSeekBar.draw(new Canvas(Bitmap.createBitmap(450, 48, Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        monitor.gainSeekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 20, 0));
        byte[] gain = probe.commands(1).get(0);
        assertTrue(checksumHolds(gain));
        // A move at x = 200 of 450 sends gain 30 + round(200 / 450 × 75) = 30 + 33 = 63, so the
        // bar spans 30 to 105.
        assertEquals(30 + Math.round(200f / 450 * 75), gain[6]);

        int before = probe.commands(4).size();
        int mode = monitor.study.connection.mode;
        // One tap sends exactly one type 4 command that toggles the mode: 0 becomes 1 and 1
        // becomes 0.
        activity.findViewById(R.id.bm_btn_quick).performClick();
        List<byte[]> modes = probe.commands(4);
        assertEquals(before + 1, modes.size());
        assertEquals((mode + 1) % 2, modes.get(modes.size() - 1)[6]);

        // Starting the heartbeat twice must still give a single run of type 6 beats.
        monitor.study.connection.startHeartbeat();
        monitor.study.connection.startHeartbeat();
        runUntil(() -> probe.commands(6).size() >= 2, 5000);
        // one run of beats a second apart; a second run would double them
        List<byte[]> alerts = probe.commands(6);
        assertTrue(alerts.size() >= 2 && alerts.size() < 4);
        assertTrue(checksumHolds(alerts.get(0)));
        // Each beat carries value 1 and a valid checksum.
        assertEquals(1, alerts.get(0)[6]);
    }
}
