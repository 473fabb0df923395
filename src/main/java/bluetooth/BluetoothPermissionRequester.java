package bluetooth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mimero.bmonitor.MainActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BluetoothPermissionRequester implements Runnable {

    public final MainActivity activity;

    public BluetoothPermissionRequester(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // The 50 ms pause always comes before the checks. An interrupt only logs and does not skip
        // them.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Check bluetooth permissions if Android 12 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // Scan and connect are requested separately with codes 102 and 103, so each result can
            // be matched. Connect is asked here only once scan is granted; otherwise the granted
            // result of 102 asks for it, so the two requests never overlap. Below API 31 nothing is
            // requested.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                String[] perms = new String[] {
                        Manifest.permission.BLUETOOTH_SCAN,
                };
                ActivityCompat.requestPermissions(activity, perms, 102);
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                String[] perms = new String[] {
                        Manifest.permission.BLUETOOTH_CONNECT
                };
                ActivityCompat.requestPermissions(activity, perms, 103);
            }
        }
    }
}
