/*
 * Shows a patient entry form and a swipe list of saved patients, each bound to a BLE device by
 * name, and keeps those devices connected and their data flowing. onCreateView loads serialized
 * records from the save_data table into the shared patients list, registers one BleCallback with
 * the BleManager singleton and starts PollThread, which rescans for devices on a timer.
 * BleCallback matches scan results and connections to patients by device name, rebuilds notified
 * bytes into 64-packet frames and passes finished frames and status fields to the BMonitorFragment
 * attached to that patient's GattManager. onResume pings a configured host in the background and,
 * if it answers, uploads every file under rawData. onDestroy stops polling, unregisters the
 * callback and disconnects the patients' devices.
 */
package app.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.bluetooth.BleDevice;
import app.bluetooth.BleManager;
import bluetooth.GattManager;
import bluetooth.SampleRecord;
import bluetooth.ScanImageSet;
import ecg.EcgBuffer;

import com.mimero.bmonitor.MyApplication;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.SlideBottomLayout;
import com.mimero.bmonitor.list.SwipeListAdapter;
import com.mimero.bmonitor.list.SwipeListView;
import com.mimero.bmonitor.util.ImageUtil;

import config.AppPreferences;
import network.PingResult;
import network.UploadFile;
import storage.PatientDatabase;
import storage.PatientRecord;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PatientFragment extends Fragment {

    public static final int NO_SELECTION = 0;

    /**
     * Form fields are bound once in onCreateView; the form resets to male checked each time the
     * view is built.
     */
    public EditText nameEdit;
    public EditText bedNoEdit;
    public EditText annotateEdit;
    public EditText deviceNameEdit;
    public RadioGroup genderGroup;
    public RadioButton maleButton;
    public DatePicker birthDatePicker;
    /**
     * The patients list is read and changed both by UI dialogs and by BLE callbacks on other
     * threads; the adapter is built over this same list object, so changes show after
     * notifyDataSetChanged.
     */
    public SwipeListView patientList;
    public List<ScanImageSet> patients;
    public SwipeListAdapter<ScanImageSet> patientAdapter;
    /**
     * Starts at 0 and is not changed anywhere in this file.
     */
    public int selectedPosition = 0;
    /**
     * Created and started in onCreateView; onDestroy clears its running flag and drops the
     * reference.
     */
    public PollThread pollThread;
    public ImageView slideImage;
    /**
     * Holds a device found by a scan that matches no patient's device name; onDeviceConnected
     * clears it when a device with the same address connects.
     */
    public BleDevice pendingDevice;
    // One callback for the fragment's life: added with its view, removed when it is destroyed.
    public final BleCallback bleCallback = new BleCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the container is used only for its context and
        // onCreateView needs a non-null container.
        View root = View.inflate(container.getContext(), R.layout.fragment_patient, null);

        nameEdit = root.findViewById(R.id.et_patient_name);
        bedNoEdit = root.findViewById(R.id.et_patient_bed_no);
        annotateEdit = root.findViewById(R.id.et_patient_annotate);
        deviceNameEdit = root.findViewById(R.id.et_device_name);
        genderGroup = root.findViewById(R.id.patient_gender_ly);
        maleButton = root.findViewById(R.id.patient_gender_m);
        RadioButton femaleButton = root.findViewById(R.id.patient_gender_f);
        maleButton.setChecked(true);
        genderGroup.setOnCheckedChangeListener(new GenderCheckListener(this));
        birthDatePicker = root.findViewById(R.id.patient_birth_date);

        Button clearButton = root.findViewById(R.id.btn_patient_clear);
        clearButton.setOnClickListener(new ResetClickListener(this));

        Button saveButton = root.findViewById(R.id.btn_patient_add);
        saveButton.setOnClickListener(new SavePatientClickListener(this));

        View refreshButton = root.findViewById(R.id.patient_list_clear);
        refreshButton.setOnClickListener(new RefreshClickListener(this));

        patientList = root.findViewById(R.id.bound_patient_list);
        patients = new ArrayList<>();

        // The database singleton is fetched with a null argument, so it must already have been
        // created with a real context elsewhere.
        PatientDatabase dbManager = PatientDatabase.getInstance(null);
        FragmentActivity activity = getActivity();
        ArrayList<PatientRecord> records = new ArrayList<>();
        Cursor cursor = dbManager.helper.getReadableDatabase().rawQuery("select * from save_data", null);
        if (cursor != null) {
            // Each row stores a serialized record; a row that fails to read is left out.
            PatientRecord record = null;
            while (cursor.moveToNext()) {
                // Every row needs a db_patient blob and a real_id column; real_id becomes the
                // record's index, which showClearDialog later uses to delete that row.
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("db_patient"));
                ByteArrayInputStream byteStream = new ByteArrayInputStream(blob);
                try {
                    ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                    record = (PatientRecord) objectStream.readObject();
                    record.index = cursor.getInt(cursor.getColumnIndex("real_id"));
                    objectStream.close();
                    byteStream.close();
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                    // On a read failure the loop moves on, so the row is neither added nor removed
                    // from the table.
                    continue;
                }
                records.add(record);
            }
            cursor.close();
        }
        List<ScanImageSet> scanImages = new ArrayList<>();
        for (PatientRecord record : records) {
            // Each record becomes a ScanImageSet whose connection carries the stored device name;
            // the BLE callbacks later find a patient only by comparing this name.
            ScanImageSet scanImage = new ScanImageSet(activity, record.groupName, record.imageName);
            scanImage.count = record.count;
            scanImage.createdAt = new Date(record.createdAt);
            scanImage.index = record.index;
            scanImage.label = record.label;
            scanImage.connection.deviceName = record.deviceName;
            scanImages.add(scanImage);
        }
        patients = scanImages;

        // Because patients already refers to scanImages, reversing it also reverses the list the
        // adapter shows, putting the query's last row first.
        Collections.reverse(scanImages);
        patientAdapter = new PatientListAdapter(this, getActivity(), patients);
        patientAdapter.clickListener = new ItemClickListener(this);
        patientAdapter.hostListener = new ItemLongClickListener(this);
        patientList.setAdapter(patientAdapter);

        slideImage = root.findViewById(R.id.patient_slide_image);
        SlideBottomLayout slidePanel = root.findViewById(R.id.patient_input_ly);
        slidePanel.setShortSlideListener(new SlideStateListener(this));
        BleManager bleManager = BleManager.getInstance(null);
        BleCallback callback = bleCallback;
        boolean alreadyRegistered = false;
        // The check is by identity, so a second onCreateView on the same fragment neither adds the
        // callback twice nor repeats the notification below.
        for (BleManager.BleListener existing : bleManager.listeners) {
            if (existing == callback) {
                alreadyRegistered = true;
                break;
            }
        }
        if (!alreadyRegistered) {
            bleManager.listeners.add(callback);
            // On first registration every registered listener, not only this one, gets
            // onAdapterStateChanged: true only when Bluetooth is on and coarse location is
            // granted, otherwise false.
            if (bleManager.isBluetoothEnabled()) {
                for (BleManager.BleListener listener : bleManager.listeners) {
                    if (ContextCompat.checkSelfPermission(bleManager.context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        listener.onAdapterStateChanged(true);
                    } else {
                        listener.onAdapterStateChanged(false);
                    }
                }
            } else {
                for (BleManager.BleListener listener : bleManager.listeners) {
                    listener.onAdapterStateChanged(false);
                }
            }
        }
        // A new PollThread starts with each view; onDestroy stops only the one held in pollThread.
        pollThread = new PollThread();
        pollThread.start();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running lets the thread leave its loop after its current sleep; interrupting it
        // would not stop it, since its sleeps only log an interruption.
        if (pollThread != null) {
            pollThread.running = false;
            pollThread = null;
        }
        // Unregistering first means no BLE callback reaches this fragment while its devices are
        // disconnected below.
        BleManager.getInstance(null).listeners.remove(bleCallback);
        if (patients != null) {
            if (patients.size() > 0) {
                for (ScanImageSet patient : patients) {
                    BleManager manager = BleManager.getInstance(null);
                    BluetoothGatt gatt = patient.connection.gatt;
                    // A patient with no stored gatt is looked up by device name, first among
                    // connected devices and then among scanned ones; it is skipped when no device
                    // is found or the found device is not connected.
                    if (gatt == null) {
                        BleDevice match = null;
                        for (BleDevice device : manager.connectedDevices) {
                            if (device.name.equals(patient.connection.deviceName)) {
                                match = device;
                                break;
                            }
                        }
                        if (match == null) {
                            for (BleDevice device : manager.scannedDevices) {
                                if (device.name.equals(patient.connection.deviceName)) {
                                    match = device;
                                    break;
                                }
                            }
                        }
                        if (match == null || !match.connected) {
                            continue;
                        }
                        gatt = match.gatt;
                    } else {
                        // When the patient already has a gatt but BLUETOOTH_CONNECT is missing on
                        // Android 12 or later, the permission is requested with code 101 and that
                        // device is skipped rather than disconnected.
                        if (ContextCompat.checkSelfPermission(manager.context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            String[] permissionList = new String[]{"android.permission.BLUETOOTH_CONNECT"};
                            ActivityCompat.requestPermissions((Activity) manager.context, permissionList, 101);
                            continue;
                        }
                    }
                    gatt.disconnect();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole network check runs off the main thread, since ping and the file listing block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits two seconds after the fragment resumes before pinging.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                PingResult result = null;
                Runtime runtime = Runtime.getRuntime();
                Process process = null;

                try {
                    // Sends 5 echo requests with a 4 second deadline to the ping_host setting;
                    // output lines are joined with no separator, which the loss-text test below
                    // does not mind.
                    process = runtime.exec("ping -c 5 -w 4 " + AppPreferences.getInstance(null).prefs.getString("ping_host", "www.baidu.com"));
                    InputStream inputStream = process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer output = new StringBuffer();
                    String buffer;
                    while ((buffer = reader.readLine()) != null) {
                        output.append(buffer);
                    }
                    int status = process.waitFor();
                    result = new PingResult();
                    result.output = output.toString();
                    result.exitCode = status;
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                    // The process is destroyed in finally, so it ends even when reading or waiting
                    // fails; result stays null on failure, which counts as no network.
                    runtime.gc();
                }

                // Raw data is uploaded only when the ping shows the network is reachable.
                boolean hasNetwork = result != null && (result.exitCode == 0 || (!result.output.isEmpty() && result.output.indexOf("100% packet loss") == -1));
                if (hasNetwork) {
                    // getActivity is checked because the fragment may have been detached during
                    // the ping.
                    if (getActivity() != null) {
                        Context context = getActivity();
                        File externalDir = context.getExternalFilesDir(null);
                        File folder = new File(externalDir, "rawData");

                        if (folder.exists()) {
                            File[] userFolders = folder.listFiles();
                            if (userFolders != null) {
                                for (File userFolder : userFolders) {
                                    File[] files = userFolder.listFiles();
                                    if (files == null) {
                                        continue;
                                    }
                                    for (File file : files) {
                                        // The upload address is a setting; its default is the server's own.
                                        String url = AppPreferences.getInstance(null).prefs.getString("upload_url", "http://203.0.113.10:3360/api/raw/");
                                        String userName = userFolder.getName();

                                        // Each file gets its own client and its own request, so
                                        // all uploads are queued at once without waiting for each
                                        // other.
                                        OkHttpClient client = new OkHttpClient();
                                        String boundaryId = UUID.randomUUID().toString();
                                        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder(boundaryId);
                                        bodyBuilder.setType(MultipartBody.FORM);

                                        // For a user folder named "u1" the name part is
                                        // "BMonitor_u1", sent next to the file's contents under
                                        // its own file name.
                                        String namePart = "BMonitor_" + userName;
                                        bodyBuilder.addFormDataPart("name", namePart);

                                        String fileName = file.getName();
                                        MediaType mediaType = MediaType.parse("multipart/form-data");
                                        RequestBody fileBody = RequestBody.create(file, mediaType);
                                        bodyBuilder.addFormDataPart("file", fileName, fileBody);

                                        MultipartBody requestBody = bodyBuilder.build();
                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.addHeader("user-agent", "Android_client");

                                        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                                            url = "http:" + url.substring(3);
                                        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                                            url = "https:" + url.substring(4);
                                        }

                                        requestBuilder.url(url);
                                        requestBuilder.post(requestBody);

                                        Request request = requestBuilder.build();
                                        Call call = client.newCall(request);
                                        // enqueue runs the request asynchronously; the result is
                                        // handled by UploadFile, which is given the file that was
                                        // sent.
                                        UploadFile uploadCallback = new UploadFile(file);
                                        call.enqueue(uploadCallback);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * mode 1 clears every patient; any other mode deletes only the patient at position in the
     * patients list, which must then be a valid index.
     */
    public void showClearDialog(final int position, final int mode) {
        View dialogView = View.inflate(getActivity(), R.layout.db_clear_view, null);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // The width is 400 dp scaled by MyApplication.dipScale, and -2 is WRAP_CONTENT for the
        // height.
        window.setLayout((int) (400.0f * MyApplication.dipScale), -2);

        TextView promptLabel = dialogView.findViewById(R.id.db_delete_label);
        // Only mode 1 replaces the layout's prompt text; other modes keep the layout's own text.
        if (mode == 1) {
            promptLabel.setText(getResources().getString(R.string.sure_clear_data));
        }

        TextView cancelButton = dialogView.findViewById(R.id.db_delete_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView confirmButton = dialogView.findViewById(R.id.db_delete_sure);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    PatientDatabase dbManager = PatientDatabase.getInstance(null);
                    SQLiteDatabase database = dbManager.helper.getWritableDatabase();
                    // Empties the whole save_data table and the in-memory list before the image
                    // files are removed.
                    database.execSQL("delete from save_data");
                    database.close();
                    patients.clear();

                    // The image folder is deleted recursively on a background thread; the adapter
                    // is refreshed right away without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = getActivity();
                            String path = ImageUtil.picturesPath;
                            File externalDir = context.getExternalFilesDir(null);

                            File folder = new File(externalDir, "image");
                            if (folder.exists()) {
                                ImageUtil.deleteRecursively(folder);
                            }
                        }
                    }).start();
                } else {
                    ScanImageSet selected = patients.get(position);
                    // The patient's image folder is named groupName + "_" + imageName, for example
                    // "ward_scan1" under the app's image directory.
                    String imageName = selected.groupName + "_" + selected.imageName;
                    Context context = getActivity();
                    String path = ImageUtil.picturesPath;
                    File externalDir = context.getExternalFilesDir(null);

                    File folder = new File(externalDir, "image/" + imageName);
                    if (folder.exists()) {
                        ImageUtil.deleteRecursively(folder);
                    }

                    PatientDatabase dbManager = PatientDatabase.getInstance(null);
                    // The row is deleted by its stored real_id rather than by list position, since
                    // the list order is the reverse of the query's order.
                    int realId = selected.index;
                    SQLiteDatabase database = dbManager.helper.getWritableDatabase();
                    database.delete("save_data", "real_id =?", new String[]{Integer.toString(realId)});
                    patients.remove(position);
                }
                // Runs for both modes, after the list has changed, so the shown rows match
                // patients.
                patientAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }

    // Triggers a BLE scan every ten seconds until stopped.
    public class PollThread extends Thread {
        /**
         * volatile so a change from the UI thread is seen by the polling loop.
         */
        public volatile boolean running;

        private PollThread() {
            this.running = true;
        }

        @Override
        public void run() {
            // One second after starting, the thread begins a cycle: start a scan with argument 32,
            // stop if running is false, otherwise sleep ten seconds and fetch the manager again.
            super.run();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BleManager bleManager = BleManager.getInstance(null);
            while (true) {
                bleManager.startScan(32);
                if (!running) {
                    return;
                }
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bleManager = BleManager.getInstance(null);
            }
        }
    }

    /**
     * Shares patients, patientAdapter and pendingDevice with the fragment; every adapter refresh
     * is posted to the UI thread through getActivity, so the fragment must still be attached when
     * a callback arrives.
     */
    public class BleCallback implements BleManager.BleListener {
        private BleCallback() {
        }

        @Override
        public void onDeviceDisconnected(BleDevice device) {
            // Every patient whose device name equals the disconnected device's name is updated,
            // not only the first.
            for (ScanImageSet target : patients) {
                if (target.connection.deviceName.equals(device.name)) {
                    target.connection.status = 2;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            patientAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onDeviceConnected(BleDevice device) {
            // A pending device whose address matches the newly connected one is cleared, as it is
            // now connected.
            BleDevice pending = pendingDevice;
            if (pending != null) {
                if (pending.address.equals(device.address)) {
                    pendingDevice = null;
                }
            }
            for (final ScanImageSet target : patients) {
                // Each matching patient takes the device's gatt, which later lets onDestroy
                // disconnect it directly.
                if (target.connection.deviceName.equals(device.name)) {
                    target.connection.status = 1;
                    target.connection.gatt = device.gatt;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            patientAdapter.notifyDataSetChanged();
                        }
                    });
                    // setMode(2) is sent two seconds after the connection, on its own thread, so
                    // the connect callback is not held up.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            target.connection.setMode(2);
                        }
                    }).start();
                }
            }
        }

        @Override
        public void onNotifyData(BluetoothGatt gatt, byte[] payload) {
            // The permission check runs for each patient and only requests BLUETOOTH_CONNECT;
            // processing goes on whether or not it is granted.
            for (ScanImageSet target : patients) {
                Context context = getActivity();
                String path = "android.permission.BLUETOOTH_CONNECT";
                int permissionState = ContextCompat.checkSelfPermission(context, path);
                boolean hasPermission = permissionState == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String[] permissionList = new String[]{"android.permission.BLUETOOTH_CONNECT"};
                        ActivityCompat.requestPermissions(getActivity(), permissionList, 101);
                    }
                }
                if (target.connection.deviceName.equals(gatt.getDevice().getName())) {
                    // A payload shorter than 10 bytes ends the search without changing anything,
                    // since bytes 0 to 9 are read below.
                    if (payload == null || payload.length < 10) {
                        break;
                    }
                    GattManager manager = target.connection;
                    // Byte 0 becomes drawType, bytes 1 and 2 set both the GattManager and the
                    // owner, byte 8 is the gain and byte 9 sets harmonicEnabled when it is
                    // nonzero.
                    byte statusType = payload[0];
                    manager.mode = payload[1];
                    manager.state = payload[2];
                    byte gain = payload[8];
                    byte flag = payload[9];
                    if (manager.callback != null) {
                        BMonitorFragment owner = manager.callback.owner;
                        owner.drawType = statusType;
                        owner.scanMode = payload[1];
                        owner.cineInterval = payload[2];
                        owner.gainValue = gain;
                        owner.harmonicEnabled = flag != 0;
                        // The owner is told of the change by a message with what 10002 on its
                        // uiHandler, so its views are updated on that handler's thread.
                        Message message = owner.uiHandler.obtainMessage();
                        message.what = 10002;
                        owner.uiHandler.sendMessage(message);
                    }
                    // Only the first patient with the matching device name handles the
                    // notification.
                    break;
                }
            }
        }

        /**
         * The enabled argument is not used; the adapter's real state decides what happens.
         */
        @Override
        public void onAdapterStateChanged(boolean enabled) {
            BleManager bleManager = BleManager.getInstance(null);
            ComponentActivity activity = getActivity();
            if (!bleManager.isBluetoothEnabled()) {
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                Context context = bleManager.context;
                String permission = "android.permission.BLUETOOTH_CONNECT";
                int permissionState = ContextCompat.checkSelfPermission(context, permission);
                boolean hasPermission = permissionState == PackageManager.PERMISSION_GRANTED;
                // On Android 12 or later without BLUETOOTH_CONNECT the permission is requested and
                // the enable request waits for a later call; on older versions the request goes
                // ahead.
                if (!hasPermission) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String[] permissionList = new String[]{"android.permission.BLUETOOTH_CONNECT"};
                        ActivityCompat.requestPermissions((Activity) bleManager.context, permissionList, 101);
                        return;
                    }
                }
                // Asks the user to turn Bluetooth on, with request code 1; nothing is done when
                // Bluetooth is already on.
                activity.startActivityForResult(intent, 1);
            }
        }

        @Override
        public void onDevicesFound(List<BleDevice> devices) {
            // Each found device is checked against every patient; a connected match only has its
            // status set, an unconnected match is asked to connect.
            for (BleDevice device : devices) {
                boolean matched = false;
                for (int i = 0; i < patients.size(); i++) {
                    final ScanImageSet target = patients.get(i);
                    GattManager manager = target.connection;
                    if (manager != null && manager.deviceName.equals(device.name)) {
                        matched = true;
                        if (device.connected) {
                            target.connection.status = 1;
                        } else {
                            BleManager bleManager = BleManager.getInstance(null);
                            bleManager.connect(device);
                        }
                    } else if (i == patients.size() - 1 && !matched) {
                        pendingDevice = device;
                    }
                }
                // With no patients at all, every found device becomes pending in turn, so the last
                // one in the list stays.
                if (patients.size() < 1) {
                    pendingDevice = device;
                }
            }
            // One refresh is posted for the whole batch rather than one per device.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    patientAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDataReceived(BluetoothGatt gatt, byte[] payload) {
            for (ScanImageSet target : patients) {
                Context context = getActivity();
                String path = "android.permission.BLUETOOTH_CONNECT";
                int permissionState = ContextCompat.checkSelfPermission(context, path);
                boolean hasPermission = permissionState == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String[] permissionList = new String[]{"android.permission.BLUETOOTH_CONNECT"};
                        ActivityCompat.requestPermissions(getActivity(), permissionList, 101);
                    }
                }
                // Only the first patient whose device name matches processes the bytes; the loop
                // ends after it either way.
                if (target.connection.deviceName.equals(gatt.getDevice().getName())) {
                    GattManager manager = target.connection;
                    EcgBuffer buffer = manager.receiveBuffer;
                    byte[] packet = null;
                    // The payload is appended to the patient's receive buffer only if it fits;
                    // otherwise the payload is dropped, the error is logged and the buffer is left
                    // as it was.
                    int totalLength = payload.length;
                    int currentIndex = buffer.writePos;
                    byte[] bufferData = buffer.data;
                    int bufferLength = bufferData.length;
                    if (totalLength + currentIndex <= bufferLength) {
                        System.arraycopy(payload, 0, bufferData, currentIndex, payload.length);
                        buffer.writePos += payload.length;
                        // Packets are 134 bytes: sync 55 AA F0 0F, tag, counter, 128 data bytes.
                        // 64 packets in order make up one frame.
                        while (true) {
                            int length = buffer.writePos;
                            // A packet needs 134 bytes, so fewer than that waits for the next
                            // payload.
                            if (length < 134) {
                                break;
                            }
                            if (length >= 134) {
                                int syncIndex = 0;
                                int writePos;
                                int searchEnd;
                                while (true) {
                                    writePos = buffer.writePos;
                                    // Sync is sought only where a whole packet could still follow:
                                    // with writePos 300, searchEnd is 300 - 134 + 1 = 167, so
                                    // indices 0 to 166 are tried.
                                    searchEnd = writePos - 128 - 6 + 1;
                                    if (syncIndex >= searchEnd) {
                                        syncIndex = -1;
                                        break;
                                    }
                                    byte[] searchData = buffer.data;
                                    if (searchData[syncIndex + 0] == 85 && searchData[syncIndex + 1] == -86
                                            && searchData[syncIndex + 2] == -16 && searchData[syncIndex + 3] == 15) {
                                        break;
                                    }
                                    syncIndex++;
                                }
                                if (syncIndex == -1) {
                                    byte[] bufferRef = buffer.data;
                                    // With no sync found, only the last writePos - searchEnd bytes
                                    // are kept, 133 in the example, since a sync could begin among
                                    // them; bytes before them are dropped.
                                    System.arraycopy(bufferRef, searchEnd, bufferRef, 0, writePos - searchEnd);
                                    buffer.writePos -= searchEnd;
                                } else {
                                    // Bytes before the sync are dropped so that the packet starts
                                    // at index 0 of the buffer.
                                    if (syncIndex > 0) {
                                        byte[] bufferRef = buffer.data;
                                        System.arraycopy(bufferRef, syncIndex, bufferRef, 0, buffer.writePos - syncIndex);
                                        buffer.writePos -= syncIndex;
                                    }
                                    if (buffer.writePos < 134) {
                                        break;
                                    }
                                    byte[] bufferRef = buffer.data;
                                    byte tag = bufferRef[4];
                                    // Byte 4 is a tag and byte 5 an unsigned counter from 0 to
                                    // 255; a new tag restarts the expected counter at 0.
                                    int index = bufferRef[5] & 255;
                                    if (buffer.lastTag != tag) {
                                        buffer.lastTag = tag;
                                        buffer.expectedCounter = 0;
                                    }
                                    int expected = buffer.expectedCounter;
                                    if (index == expected) {
                                        // A packet in order has its 128 data bytes copied to slot
                                        // index % 64 of frameBuffer, so counter 3 lands at offset
                                        // 384, and is then removed from the buffer.
                                        System.arraycopy(bufferRef, 6, buffer.frameBuffer, index % 64 * 128, 128);
                                        buffer.writePos -= 134;
                                        System.arraycopy(buffer.data, 134, buffer.data, 0, buffer.writePos);
                                        buffer.expectedCounter++;
                                        // After every 64th packet in order the frame is done: its
                                        // last byte is set to expectedCounter / 64 - 1, so 0 at
                                        // counter 64 and 1 at counter 128, and a copy is taken so
                                        // later packets do not change it.
                                        if (buffer.expectedCounter % 64 == 0) {
                                            byte[] frameBuffer = buffer.frameBuffer;
                                            frameBuffer[frameBuffer.length - 1] = (byte) ((buffer.expectedCounter / 64) - 1);
                                            packet = new byte[frameBuffer.length];
                                            System.arraycopy(frameBuffer, 0, packet, 0, frameBuffer.length);
                                        }
                                    } else {
                                        // A packet whose counter is not the expected one is
                                        // dropped whole and the expected counter stays the same.
                                        System.arraycopy(bufferRef, 134, bufferRef, 0, buffer.writePos - 134);
                                        buffer.writePos -= 134;
                                    }
                                }
                            }
                            // The loop stops at the first finished frame, so at most one frame
                            // leaves per payload and any further bytes wait in the buffer.
                            if (packet != null) {
                                break;
                            }
                        }
                    } else {
                        Log.e("USPackage ", "ERROR。inputLenght: ");
                    }
                    if (packet != null) {
                        if (target.connection.callback != null) {
                            BMonitorFragment owner = target.connection.callback.owner;
                            // Frames arriving while the owner is playing its cine loop are
                            // dropped.
                            if (!owner.cinePlaying) {
                                byte frameNumber = packet[packet.length - 1];
                                // The frame's last byte, the frame number set above, is stored
                                // with the owner's current gain and harmonic setting.
                                SampleRecord sample = new SampleRecord(owner.study.connection.deviceName, packet, owner.gainValue, owner.harmonicEnabled, frameNumber);
                                owner.images.add(sample);
                                // The owner's images are kept at most cineLoopCount long by
                                // removing the oldest one, and index points at the newest before
                                // the frame is processed.
                                if (owner.images.size() > BMonitorFragment.cineLoopCount) {
                                    owner.images.remove(0);
                                }
                                owner.index = owner.images.size() - 1;
                                owner.processFrame(sample);
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onDeviceLinkLost(BleDevice device) {

        }
    }
}
