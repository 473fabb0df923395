/*
 * Finds, connects to and streams data from Bluetooth LE devices through one shared manager.
 * startScan picks name prefixes from a type bitmask and starts a platform scan. Its callbacks feed
 * updateDevice, which keeps scannedDevices unique by address and hands listeners a copy. connect
 * opens a GATT link and flags the scanned entry; gattCallback then moves entries into
 * connectedDevices, starts service discovery, requests a larger MTU and enables notifications on
 * two characteristics of SERVICE_UUID, after which incoming values reach listeners by
 * characteristic. Steps needing BLUETOOTH_CONNECT on Android 12 and later request it from context,
 * which must then be an Activity, and give up for that call.
 */
package app.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One instance is shared through getInstance; its lists and listeners are read and changed from
 * scan, broadcast and GATT callbacks.
 */
public class BleManager {

    /**
     * Replaced by getInstance when a new context arrives; permission requests cast it to Activity.
     */
    public Context context;
    public BluetoothManager bluetoothManager = null;
    /**
     * Stays null when the system has no Bluetooth service; enableNotification and connect then
     * return false.
     */
    public BluetoothAdapter bluetoothAdapter = null;

    /**
     * Service holding the notify, data and write characteristics used here; looked up only after
     * service discovery.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000f0f0-0000-1000-8000-00805f9b34fb");
    /**
     * Its values go to onNotifyData; notifications are enabled 2 s after service discovery, with
     * no retry.
     */
    public static final UUID NOTIFY_UUID = UUID.fromString("0000f0f2-0000-1000-8000-00805f9b34fb");
    /**
     * Its values go to onDataReceived; notifications are enabled after the MTU change, with
     * retries.
     */
    public static final UUID DATA_UUID = UUID.fromString("0000f0f3-0000-1000-8000-00805f9b34fb");
    // The characteristic under SERVICE_UUID that takes the 16-byte commands.
    public static final UUID writeCharacteristicUuid = UUID.fromString("0000f0f1-0000-1000-8000-00805f9b34fb");
    public static final UUID SECONDARY_SERVICE_UUID = UUID.fromString("0000f0f6-0000-1000-8000-00805f9b34fb");

    // UUIDs that are parsed but not kept
    static {
        UUID.fromString("0000ff1b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff1c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff1d-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff1e-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff16-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff18-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000ff19-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000f0f1-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000f0f5-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000f0f7-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Prefixes a scanned name must start with; null or empty lets every named device through. Set
     * by startScan and kept until a later call sets it again.
     */
    public String[] deviceNamePrefixes;

    /**
     * Created lazily by getInstance.
     */
    public static BleManager instance = null;


    /**
     * Bit flags for startScan's type that can be ORed, e.g. TYPE_METER | TYPE_LOCKER is 0x11.
     */
    public static final int TYPE_METER = 0x01;
    public static final int TYPE_LOCKER = 0x10;
    public static final int TYPE_TTC_DIALER = 0x20;


    /**
     * Created empty in the constructor; every notification loop walks it in list order.
     */
    public ArrayList<BleListener> listeners;

    /**
     * Devices seen in the current scan, at most one per address; cleared by startScan. Entries
     * also carry the connected flag and gatt used by connect and gattCallback.
     */
    public final List<BleDevice> scannedDevices = new ArrayList<>();

    /**
     * Entries of scannedDevices whose link reached the connected state; each is removed when that
     * link is fully disconnected.
     */
    public final List<BleDevice> connectedDevices = new ArrayList<>();

    /**
     * Only the final off and on states are forwarded; turning-on, turning-off and the default
     * extra 0 match no case and are ignored.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF: {
                            for (BleListener bleListener : listeners) {
                                bleListener.onAdapterStateChanged(false);
                            }
                            break;
                        }
                        case BluetoothAdapter.STATE_ON: {
                            for (BleListener bleListener : listeners) {
                                bleListener.onAdapterStateChanged(true);
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            int rssi = result.getRssi();
            BluetoothDevice device = result.getDevice();

            // A fresh entry per result; updateDevice keeps it only when its address is new.
            BleDevice bleDevice = new BleDevice();

            // Below Android 12 the inner check lets the result through whatever the permission
            // state; from 12 on the result is dropped while a request goes out.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                    return;
                }
            }

            // Unnamed advertisers can't match a prefix and are skipped even when no filter is set.
            if (device.getName() == null) {
                return;
            }

            // A name matching several prefixes calls updateDevice once per match; the address
            // check keeps one entry, but listeners hear each call.
            if (deviceNamePrefixes != null && deviceNamePrefixes.length > 0) {
                for (String prefix : deviceNamePrefixes) {
                    if (device.getName().startsWith(prefix)) {
                        updateDevice(BleManager.this, bleDevice, device, rssi);
                    }
                }
            } else {
                updateDevice(BleManager.this, bleDevice, device, rssi);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

    };

    /**
     * Used only below API 21 by startScan; same filtering as scanCallback.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleDevice bleDevice = new BleDevice();

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                    return;
                }
            }

            if (device.getName() == null) {
                return;
            }

            if (deviceNamePrefixes != null && deviceNamePrefixes.length > 0) {
                for (String prefix : deviceNamePrefixes) {
                    if (device.getName().startsWith(prefix)) {
                        updateDevice(BleManager.this, bleDevice, device, rssi);
                    }
                }
            } else {
                updateDevice(BleManager.this, bleDevice, device, rssi);
            }
        }
    };

    /**
     * Fills bleDevice from the platform device, appends it only when no entry has its address,
     * then gives each listener a copy of the list, so later scans don't change the list a listener
     * holds.
     */
    public static void updateDevice(BleManager manager, BleDevice bleDevice, BluetoothDevice device, int rssi) {
        if (ContextCompat.checkSelfPermission(manager.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions((Activity) manager.context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                return;
            }
        }

        bleDevice.name = device.getName();
        bleDevice.address = device.getAddress();
        // Stored as text, e.g. -67 becomes "-67".
        bleDevice.rssi = rssi + "";
        bleDevice.connected = false;

        // The add happens when the last index is reached without a match. Example: with [A, B] and
        // new C, i=0 and i=1 miss, C is added at i=1, then i=2 finds C and breaks, so the growing
        // size can't loop further.
        if (manager.scannedDevices.size() > 0) {
            for (int i = 0; i < manager.scannedDevices.size(); i++) {
                if (manager.scannedDevices.get(i).address.equals(device.getAddress())) {
                    break;
                }
                if (i == manager.scannedDevices.size() - 1) {
                    manager.scannedDevices.add(bleDevice);
                }
            }
        } else {
            manager.scannedDevices.add(bleDevice);
        }

        List<BleDevice> bleDevices = new ArrayList<>(manager.scannedDevices);
        for (BleListener listener : manager.listeners) {
            listener.onDevicesFound(bleDevices);
        }
    }

    /**
     * Turns notifications on or off locally and writes the matching value to the characteristic's
     * client configuration descriptor (0x2902). Returns false for a missing adapter, gatt or
     * characteristic, lacking permission on Android 12+, an absent descriptor, or a write that
     * doesn't start.
     */
    public static boolean enableNotification(BleManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristicToRead, boolean enable) {
        BluetoothAdapter adapter = manager.bluetoothAdapter;
        if ((null == adapter) || (null == gatt) || (null == characteristicToRead)) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(manager.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions((Activity) manager.context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                return false;
            }
        }

        // The local flag only lets values reach onCharacteristicChanged; the descriptor write is
        // what asks the peripheral to send them.
        gatt.setCharacteristicNotification(characteristicToRead, enable);
        BluetoothGattDescriptor descriptor = characteristicToRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        } else {
            return false;
        }
    }

    /**
     * Shared by every connection connect makes, so each branch finds its device by comparing gatt
     * objects or addresses.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // 2 is BluetoothProfile.STATE_CONNECTED. Only the first scanned entry holding this
            // gatt is flagged, announced and added to connectedDevices; the break stops a second
            // add.
            if (newState == 2) {
                boolean exists = false;
                for (BleDevice device : scannedDevices) {
                    if (device.address.equals(gatt.getDevice().getAddress())) {
                        device.setGatt(gatt);
                    }
                    if (gatt == device.gatt) {
                        exists = true;
                        device.connected = true;

                        for (BleListener listener : listeners) {
                            listener.onDeviceConnected(device);
                        }

                        connectedDevices.add(device);

                        break;
                    }
                }

                // Service discovery starts only for the scanned entry that just connected; links
                // already up, or still coming up, keep their own GATT requests.
                if (scannedDevices.size() > 0) {
                    for (BleDevice device : scannedDevices) {
                        if (device.connected && device.gatt == gatt) {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                                    break;
                                }
                            }

                            device.gatt.discoverServices();
                        }
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                // The entry stays in connectedDevices; only its flag and onDeviceLinkLost change
                // here.
                for (BleDevice device : scannedDevices) {
                    if (device.gatt == gatt) {
                        device.connected = false;
                        for (BleListener listener : listeners) {
                            listener.onDeviceLinkLost(device);
                        }
                        break;
                    }
                }
            } else if (newState == 0) {
                // An attempt that fails before its link comes up is in no connectedDevices entry:
                // its gatt is closed and its scanned entry unflagged, so that connect() tries again.
                boolean linked = false;
                // linked is true when any connected entry has this address, i.e. the link had come
                // up before dropping.
                for (BleDevice device : connectedDevices) {
                    linked |= device.address.equals(gatt.getDevice().getAddress());
                }
                if (!linked) {
                    for (BleDevice device : scannedDevices) {
                        if (gatt == device.gatt) {
                            device.connected = false;
                        }
                    }
                    gatt.close();
                }
                // Removing inside the for-each works only because the break leaves the loop before
                // the iterator advances.
                for (BleDevice device : connectedDevices) {
                    if (device.address.equals(gatt.getDevice().getAddress())) {
                        device.setGatt(gatt);
                    }
                    if (gatt == device.gatt) {
                        device.connected = false;

                        // If this request path returns, the entry stays in connectedDevices with
                        // its flag cleared and gatt open.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                                return;
                            }
                        }

                        // After close the gatt can't be reused; the device needs a new connect
                        // call.
                        gatt.close();
                        for (BleListener listener : listeners) {
                            listener.onDeviceDisconnected(device);
                        }

                        connectedDevices.remove(device);

                        break;
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                        return;
                    }
                }

                gatt.requestMtu(138);

                // The 2 s pause gives the MTU exchange time to finish; a descriptor write started
                // while another GATT request is pending returns false, and this path does not
                // retry it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                                return;
                            }
                        }

                        BluetoothGattCharacteristic characteristic = null;
                        // A missing service or characteristic leaves characteristic null, so
                        // enableNotification returns false.
                        if (gatt != null && gatt.getService(SERVICE_UUID) != null) {
                            BluetoothGattService service = gatt.getService(SERVICE_UUID);
                            if (service.getCharacteristic(NOTIFY_UUID) != null) {
                                characteristic = service.getCharacteristic(NOTIFY_UUID);
                            }
                        }

                        BleManager.enableNotification(BleManager.this, gatt, characteristic, true);
                    }
                }).start();

            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            if (characteristic.getUuid().equals(DATA_UUID)) {
                for (BleListener listener : listeners) {
                    listener.onDataReceived(gatt, data);
                }
            } else if (characteristic.getUuid().equals(NOTIFY_UUID)) {
                for (BleListener listener : listeners) {
                    listener.onNotifyData(gatt, data);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onMtuChanged(final BluetoothGatt mtuGatt, int mtu, final int status) {
            super.onMtuChanged(mtuGatt, mtu, status);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (status == 0) {
                        int count = 0;
                        // Tries until enableNotification returns true or count reaches 10:
                        // attempts at count 0 through 10 make 11 tries with 500 ms between, so
                        // about 1 s plus 5 s at most.
                        while (true) {
                            BluetoothGattCharacteristic characteristic = null;
                            if (mtuGatt != null && mtuGatt.getService(SERVICE_UUID) != null) {
                                BluetoothGattService service = mtuGatt.getService(SERVICE_UUID);
                                if (service.getCharacteristic(DATA_UUID) != null) {
                                    characteristic = service.getCharacteristic(DATA_UUID);
                                }
                            }

                            if (enableNotification(BleManager.this, mtuGatt, characteristic, true) || count >= 10) {
                                break;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            count++;
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

    };

    /**
     * Registers stateReceiver on the given context first, then resolves the system
     * BluetoothManager and its adapter; with no Bluetooth service both fields stay null.
     */
    public BleManager(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, intentFilter);

        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                return;
            }
        }

        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        }
    }

    /**
     * The first non-null context creates the instance. A later one, the Activity that follows a
     * destroyed one, takes over: requests and stateReceiver go to it. With a null context and no
     * instance yet, this returns null.
     */
    public static synchronized BleManager getInstance(Context c) {
        if (instance == null && c != null) {
            instance = new BleManager(c);
        } else if (c != null && c != instance.context) {
            instance.context = c;
            c.registerReceiver(instance.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        return instance;
    }

    /**
     * Each method is called once per entry in listeners, in list order.
     */
    public interface BleListener {
        void onDevicesFound(List<BleDevice> bleDevices);

        void onAdapterStateChanged(boolean state);

        void onDeviceConnected(BleDevice bleDevice);

        void onDeviceDisconnected(BleDevice bleDevice);

        /**
         * Called when the link enters STATE_DISCONNECTING; onDeviceDisconnected follows once it
         * drops, if the entry is in connectedDevices.
         */
        void onDeviceLinkLost(BleDevice bleDevice);

        /**
         * Values from DATA_UUID; onNotifyData gets those from NOTIFY_UUID.
         */
        void onDataReceived(BluetoothGatt gatt, byte[] data);

        void onNotifyData(BluetoothGatt gatt, byte[] data);
    }

    /**
     * type is a mask of the TYPE_ constants: the meter and locker bits pick prefixes, and the
     * dialer bit counts only when neither is set. Example: 0x21 gives the four meter prefixes,
     * 0x30 the two locker ones, and 0 keeps the previous prefixes.
     */
    public void startScan(int type) {
        // context must be an Activity here; the cast throws otherwise.
        Activity activity = (Activity) context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_provider = false;
            if (locationManager != null) {
                List<String> providers = locationManager.getAllProviders();
                if (providers != null) {
                    gps_provider = providers.contains(LocationManager.GPS_PROVIDER);
                }
            }

            // With a GPS provider present but both GPS and network location off, the user is sent
            // to location settings; the scan still goes on.
            if (gps_provider) {
                LocationManager providerLocationManager
                        = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                boolean gps = providerLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = providerLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gps && !network) {
                    activity.runOnUiThread(new GpsSettingsPrompt(this, activity));
                }
            }

            // Missing location permissions are requested without waiting for the answer, so the
            // scan below may start before they are granted.
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 1001);
            }
        }

        boolean support = (type & TYPE_METER) > 0;
        boolean supportLock = (type & TYPE_LOCKER) > 0;

        if (support && supportLock) {
            deviceNamePrefixes = new String[6];
            deviceNamePrefixes[0] = "BFM-1A";
            deviceNamePrefixes[1] = "BFM-1C";
            deviceNamePrefixes[2] = "BFM-2";
            deviceNamePrefixes[3] = "BFMeter";
            deviceNamePrefixes[4] = "LET-1A";
            deviceNamePrefixes[5] = "TagReader";
        } else if (support) {
            deviceNamePrefixes = new String[4];
            deviceNamePrefixes[0] = "BFM-1A";
            deviceNamePrefixes[1] = "BFM-1C";
            deviceNamePrefixes[2] = "BFM-2";
            deviceNamePrefixes[3] = "BFMeter";
        } else if (supportLock) {
            deviceNamePrefixes = new String[2];
            deviceNamePrefixes[0] = "LET-1A";
            deviceNamePrefixes[1] = "TagReader";
        } else if ((type & TYPE_TTC_DIALER) > 0) {
            deviceNamePrefixes = new String[1];
            deviceNamePrefixes[0] = "BM-1";
        }

        // Drops entries from earlier scans, including their flag and gatt; connectedDevices keeps
        // its own references.
        scannedDevices.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null scanner, e.g. while Bluetooth is off, starts nothing and reports nothing.
            if (scanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        // Without BLUETOOTH_SCAN on Android 12+, the list is already cleared but
                        // no scan starts.
                        ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 101);
                        return;
                    }
                }

                scanner.startScan(scanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Looks the adapter up again instead of using bluetoothAdapter, so it answers false rather
     * than throwing when the constructor found no Bluetooth.
     */
    public final boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            return adapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Returns true when a link request is made or the matching scanned entry is already flagged;
     * since the flag is set as soon as connectGatt is called, an attempt still in progress also
     * counts. false means no adapter, no device for the address, or a pending permission request.
     */
    public boolean connect(BleDevice bleDevice) {

        //把bleDevice的gatt和扫描到的地址一致的相等
        for (BleDevice device : scannedDevices) {
            if (device.address.equals(bleDevice.address)) {
                bleDevice = device;
            }
        }

        if (bluetoothAdapter != null) {
            if (bleDevice.connected) {
                return true;
            }
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleDevice.address);
            if (device == null) {
                return false;
            }
            BluetoothGatt gatt;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
                        return false;
                    }
                }

                // autoConnect false asks for a direct connection; TRANSPORT_LE keeps dual-mode
                // devices on LE.
                gatt = device.connectGatt(this.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(this.context, false, gattCallback);
            }
            bleDevice.setGatt(gatt);
            // Set before the link is up; gattCallback's disconnect branch clears it when the
            // attempt fails.
            bleDevice.connected = true;

            return true;
        } else {
            return false;
        }
    }
}
