/*
 * Drives one Bluetooth LE link: connect picks a device and hands it to the BleManager singleton,
 * and writeBytes sends 16-byte frames to the write characteristic of the open gatt. setMode,
 * sendCycle and the heartbeat thread each build such a frame from a fixed header, one command byte
 * and one value byte. They then set byte 3 so the signed bytes sum to zero modulo 256.
 * startHeartbeat keeps one thread in the heartbeat field and replaces it after ten seconds.
 */
package bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Build;


import java.io.Serializable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bluetooth.BleDevice;
import app.bluetooth.BleManager;
import app.patient.BMonitorFragment;
import ecg.EcgBuffer;

public class GattManager implements Serializable {

    /**
     * Sends maxBeats frames, one per intervalMs, which is about ten seconds at the defaults; an
     * interrupt during the sleep ends the loop early.
     */
    public class HeartbeatThread extends Thread {
        public int maxBeats = 10;
        public int intervalMs = 1000;

        public long lastBeat;
        @Override
        public void run() {

            for (int i = 0; i < maxBeats; ++i) {
                byte[] data = new byte[16];
                data[0] = 90;
                data[1] = -91;
                data[2] = -1;
                data[3] = 0;
                data[4] = 6;
                data[6] = 1;

                int sum = 0;
                for (int j = 0; j < 16; ++j) {
                    sum += data[j];
                }
                // The sum is taken while byte 3 is still zero, then byte 3 takes the low byte of
                // its negative. For example, if the other bytes add up to 37, byte 3 becomes 219
                // and the total is 256.
                data[3] = (byte) ((0 - sum) & 0xff);

                writeBytes(data);
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public String deviceName = "";
    public BluetoothGatt gatt;
    public int status = BluetoothGatt.GATT_SUCCESS;

    public int state = 2;

    public int mode;
    public BMonitorFragment.GattCallback callback;


    public HeartbeatThread heartbeat = null;

    /**
     * lastBeat is set only here, right after start, so a later call replaces the thread once 10000
     * ms have passed since that start. A call at 4 s does nothing; a call at 12 s interrupts the
     * old thread and starts a new one through the recursive call.
     */
    public void startHeartbeat()
    {
        if (heartbeat == null) {
            heartbeat = new HeartbeatThread();
            heartbeat.start();
            heartbeat.lastBeat = System.currentTimeMillis();
        }
        else {
            long now = System.currentTimeMillis();
            if (now - heartbeat.lastBeat >= 10000) {
                heartbeat.interrupt();
                heartbeat = null;
                startHeartbeat();
            }
        }
    }


    public EcgBuffer receiveBuffer = new EcgBuffer();

    // The patient's probe; until it is known, the scanned device with this deviceName is used.
    public transient BleDevice device;

    /**
     * With a null target, the scanned device whose name equals deviceName is used, and the last
     * match wins if there are several. With no match nothing is connected and device keeps its old
     * value.
     */
    public void connect(BleDevice target) {
        BleManager bleManager = BleManager.getInstance(null);
        if (target == null) {
            for (BleDevice scanned : bleManager.scannedDevices) {
                if (scanned.name.equals(deviceName)) {
                    target = scanned;
                }
            }
        }
        if (target != null) {
            device = target;
            bleManager.connect(target);
        }
    }


    /**
     * A frame is dropped without error when gatt is null or lacks the service. On Android 12+
     * without BLUETOOTH_CONNECT, permission is requested with code 101 instead and this frame is
     * not written; the BleManager context must be an Activity for that request.
     */
    public void writeBytes(byte[] data) {
        if (gatt == null) { return; }

        BleManager bleManager = BleManager.getInstance(null);

        BluetoothGatt gatt = this.gatt;
        bleManager.getClass();
        BluetoothGattService service = gatt.getService(BleManager.SERVICE_UUID);

        if (service != null) {
            BluetoothGattCharacteristic chara = service.getCharacteristic(BleManager.writeCharacteristicUuid);
            chara.setValue(data);

            if (ContextCompat.checkSelfPermission(bleManager.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String[] perms = new String[] {
                        Manifest.permission.BLUETOOTH_CONNECT
                };
                ActivityCompat.requestPermissions((Activity) bleManager.context, perms, 101);
            } else {
                gatt.writeCharacteristic(chara);
            }

        }
    }

    public void sendCycle(int cycle)
    {
        byte[] data = new byte[16];
        data[0] = 90;
        data[1] = -91;
        data[2] = -1;
        data[3] = 0;
        data[4] = 5;
        data[5] = 0;
        // Only the low 8 bits are sent; for example, cycle 300 goes out as 44.
        data[6] = (byte) cycle;

        int sum = 0;
        for (int i = 0; i < 16; ++i) {
            sum += data[i];
        }
        data[3] = (byte) ((0 - sum) & 0xff);

        writeBytes(data);
    }

    public void setMode(int mode)
    {
        // mode is stored before sending, so it changes even when the frame is dropped.
        this.mode = mode;

        byte[] data = new byte[16];
        data[0] = 90;
        data[1] = -91;
        data[2] = -1;
        data[3] = 0;
        data[4] = 4;
        data[5] = 0;
        data[6] = (byte) mode;

        int sum = 0;
        for (int i = 0; i < 16; ++i) {
            sum += data[i];
        }
        data[3] = (byte) ((0 - sum) & 0xff);

        writeBytes(data);
    }

}
