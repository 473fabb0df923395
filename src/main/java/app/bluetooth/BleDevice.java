package app.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * One probe seen in the LE scan. gatt is set once a connection is asked for, and connected follows
 * the link.
 */
public class BleDevice {

    public String name;
    public String address;
    public String rssi;
    public boolean connected;
    public BluetoothGatt gatt;

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
