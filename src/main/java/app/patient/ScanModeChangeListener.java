/*
 * Maps the scan mode radio choice to the fragment's scanMode, with quick as 1 and regular as 0. It
 * sends the mode to the connection and stops the pulse thread if it is running.
 */
package app.patient;

import android.widget.RadioGroup;

import com.mimero.bmonitor.R;

public class ScanModeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final BMonitorFragment fragment;

    public ScanModeChangeListener(BMonitorFragment bMonitorFragment) {
        this.fragment = bMonitorFragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int i) {
        if (i == R.id.setting_scan_mode_quick) {
            this.fragment.scanMode = 1;
        } else if (i == R.id.setting_scan_mode_regular) {
            this.fragment.scanMode = 0;
        }
        this.fragment.study.connection.setMode(this.fragment.scanMode);
        // A thread that exists but has already finished stays in the field. Only a live thread is
        // interrupted and cleared.
        if (this.fragment.pulseThread != null && this.fragment.pulseThread.isAlive()) {
            this.fragment.pulseThread.interrupt();
            this.fragment.pulseThread = null;
        }
    }
}
