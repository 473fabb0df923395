/*
 * Run on the UI thread by startScan when location services are off: shows a short toast saying so
 * and opens the system location settings.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

public class GpsSettingsPrompt implements Runnable {

    public final Activity activity;

    public GpsSettingsPrompt(BleManager c, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 0x523);
    }
}
