// Stand-in for the ultrasound probe, a device that can't be had here. It works through
// Robolectric's Bluetooth shadows: it appears in the LE scan under its name, accepts the GATT
// connection (or refuses it while told to), serves the probe's service (status, image data and
// command characteristics), keeps every command written to it with its status bytes following
// them, and once notifications are on sends status and image packets sampled from the pictures it
// is given.
package probe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.bluetooth.BleManager;

public class StandInProbe implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // The probe's geometry: a convex face of 40 mm radius, a 1 rad sector, 64 lines of 128
    // samples 0.8 mm apart.
    public static final float RADIUS_MM = 40f;
    public static final float SECTOR_RAD = 1f;
    public static final float SAMPLE_MM = 0.8f;

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic status;
    public final BluetoothGattCharacteristic data;
    public final BluetoothGattCharacteristic command;
    public final BluetoothGattService service;
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    // 0 draw type, 1 scan mode, 2 cycle, 8 gain, 9 harmonic flag
    public final byte[] statusBytes = {0, 0, 2, 0, 0, 0, 0, 0, 80, 0};
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public int tag;
    public boolean refuses;

    public StandInProbe(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = characteristic(BleManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        data = characteristic(BleManager.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        command = characteristic(BleManager.writeCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        status.setValue(statusBytes.clone());
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Shows the probe to every LE scan that is running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(status);
        shadow.allowCharacteristicNotification(data);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                app.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
                if (descriptor.getCharacteristic() == StandInProbe.this.status && notifying(StandInProbe.this.status)) {
                    sendStatus();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue().clone());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        // the link comes up once connectGatt has returned, or the attempt fails
        new Handler(Looper.getMainLooper()).post(() -> {
            if (refuses) {
                app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(address);
            }
        });
    }

    /** A command: kept, and when its checksum holds, its value goes into the status bytes. */
    public void receive(byte[] bytes) {
        commands.add(bytes);
        int sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        if (bytes.length != 16 || (sum & 0xff) != 0) {
            return;
        }
        int[] statusIndex = {-1, 8, 9, 0, 1, 2};
        if (bytes[4] >= 1 && bytes[4] <= 5) {
            statusBytes[statusIndex[bytes[4]]] = bytes[6];
            status.setValue(statusBytes.clone());
        }
    }

    /** The commands received of one type (byte 4). */
    public List<byte[]> commands(int type) {
        List<byte[]> found = new ArrayList<>();
        synchronized (commands) {
            for (byte[] bytes : commands) {
                if (bytes[4] == type) {
                    found.add(bytes);
                }
            }
        }
        return found;
    }

    public boolean notifying(BluetoothGattCharacteristic characteristic) {
        return Arrays.equals(characteristic.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void sendStatus() {
        status.setValue(statusBytes.clone());
        if (notifying(status)) {
            app.onCharacteristicChanged(gatt, status);
        }
    }

    /** One frame group under a new tag: a frame for each picture, 64 packets a frame. */
    public void sendFrames(Bitmap... pictures) {
        if (!notifying(data)) {
            return;
        }
        tag++;
        for (int frame = 0; frame < pictures.length; frame++) {
            for (int line = 0; line < 64; line++) {
                byte[] packet = new byte[134];
                packet[0] = 0x55;
                packet[1] = (byte) 0xAA;
                packet[2] = (byte) 0xF0;
                packet[3] = 0x0F;
                packet[4] = (byte) tag;
                packet[5] = (byte) (frame * 64 + line);
                for (int sample = 0; sample < 128; sample++) {
                    packet[6 + sample] = sample(pictures[frame], line, sample);
                }
                data.setValue(packet);
                app.onCharacteristicChanged(gatt, data);
            }
        }
    }

    /**
     * The echo of one line and depth: the gray of the picture there, the picture being 0.5 mm a
     * pixel with the probe's face at its top centre.
     */
    public static byte sample(Bitmap picture, int line, int sample) {
        double angle = (line / 63.0 - 0.5) * SECTOR_RAD;
        double radius = RADIUS_MM + sample * SAMPLE_MM;
        int x = (int) Math.round(picture.getWidth() / 2.0 + radius * Math.sin(angle) / 0.5);
        int y = (int) Math.round((radius * Math.cos(angle) - RADIUS_MM) / 0.5);
        if (x < 0 || y < 0 || x >= picture.getWidth() || y >= picture.getHeight()) {
            return 0;
        }
        return (byte) Color.red(picture.getPixel(x, y));
    }

    /** The link drops. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
