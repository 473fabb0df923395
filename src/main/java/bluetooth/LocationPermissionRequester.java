/*
 * Runnable that, after a 50 ms pause, asks the MainActivity for coarse and fine location together
 * under request code 101 when coarse location is not yet granted.
 */
package bluetooth;

import android.Manifest;
import android.content.pm.PackageManager;

import com.mimero.bmonitor.MainActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationPermissionRequester implements Runnable {

    public final MainActivity activity;

    public LocationPermissionRequester(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // An interrupt during the pause is only logged, and the check still runs.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = new String[] {
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            };
            ActivityCompat.requestPermissions(activity, perms, 101);
        }
    }


}
