/*
 * Raises the fragment's cine interval by one step, shows the new value and sends it over the
 * connection.
 */
package app.patient;

import android.view.View;
import android.widget.TextView;

public class ScanCycleAddListener implements View.OnClickListener {
    public final BMonitorFragment fragment;
    public final TextView valueView;

    @Override
    public void onClick(View v) {
        BMonitorFragment bMonitorFragment = this.fragment;
        // The steps are 1 to 2, 2 to 5 and 5 to 10. At 10 or at any other value nothing changes,
        // but the value is still shown and sent again.
        if (bMonitorFragment.cineInterval != 1) {
            if (bMonitorFragment.cineInterval != 2) {
                if (bMonitorFragment.cineInterval == 5) {
                    bMonitorFragment.cineInterval = 10;
                }
            } else {
                bMonitorFragment.cineInterval = 5;
            }
        } else {
            bMonitorFragment.cineInterval = 2;
        }
        this.valueView.setText("" + this.fragment.cineInterval);
        this.fragment.study.connection.sendCycle(this.fragment.cineInterval);
    }

    public ScanCycleAddListener(BMonitorFragment bMonitorFragment, TextView textView) {
        this.fragment = bMonitorFragment;
        this.valueView = textView;
    }
}
