/*
 * Raises the warning threshold that matches the fragment's draw type, shows it and stores it in
 * preferences. The thresholds are static fields on ScanImageSet, so the settings dialog and the
 * frame mode listener read the new value the next time they display it.
 */
package app.patient;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import bluetooth.ScanImageSet;
import config.AppPreferences;

public class WarningIncrementListener implements View.OnClickListener {
    public final BMonitorFragment fragment;
    public final TextView valueView;

    @Override
    public void onClick(View v) {
        // In drawType 1, WARNING_VOLUME goes up by 10 and is saved as "waring_volume".
        if (this.fragment.drawType == 1) {
            // The cap is checked before adding, so 490 becomes 500 and the next click stops. A
            // value off the 10-step, such as 495, can reach 505.
            if (ScanImageSet.WARNING_VOLUME >= 500) {
                return;
            }
            ScanImageSet.WARNING_VOLUME += 10;
            this.valueView.setText("" + ScanImageSet.WARNING_VOLUME);
            SharedPreferences.Editor edit = AppPreferences.getInstance(null).prefs.edit();
            edit.putInt("waring_volume", ScanImageSet.WARNING_VOLUME);
            // commit() writes the preference synchronously before the click returns.
            edit.commit();
            return;
        }
        // In any other drawType, WARNING_HEIGHT goes up by 5, stops at 100, and is saved as
        // "waring_height".
        if (ScanImageSet.WARNING_HEIGHT >= 100) {
            return;
        }
        // A height of 95 becomes 100. At 100 or above, later clicks do nothing.
        ScanImageSet.WARNING_HEIGHT += 5;
        this.valueView.setText("" + ScanImageSet.WARNING_HEIGHT);
        SharedPreferences.Editor edit = AppPreferences.getInstance(null).prefs.edit();
        edit.putInt("waring_height", ScanImageSet.WARNING_HEIGHT);
        edit.commit();
    }

    public WarningIncrementListener(BMonitorFragment bMonitorFragment, TextView textView) {
        this.fragment = bMonitorFragment;
        this.valueView = textView;
    }
}
