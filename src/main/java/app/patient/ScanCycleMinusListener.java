/*
 * Lowers the fragment's cine interval by one step, shows the new value and sends it over the
 * connection.
 */
package app.patient;

import android.view.View;
import android.widget.TextView;

public class ScanCycleMinusListener implements View.OnClickListener {
    public final BMonitorFragment fragment;
    public final TextView valueView;

    @Override
    public void onClick(View v) {
        BMonitorFragment bMonitorFragment = this.fragment;
        // The steps are 10 to 5, 5 to 2 and 2 to 1. At 1 or at any other value nothing changes,
        // but the value is still shown and sent again.
        if (bMonitorFragment.cineInterval != 10) {
            if (bMonitorFragment.cineInterval != 5) {
                if (bMonitorFragment.cineInterval == 2) {
                    bMonitorFragment.cineInterval = 1;
                }
            } else {
                bMonitorFragment.cineInterval = 2;
            }
        } else {
            bMonitorFragment.cineInterval = 5;
        }
        this.valueView.setText("" + this.fragment.cineInterval);
        this.fragment.study.connection.sendCycle(this.fragment.cineInterval);
    }

    public ScanCycleMinusListener(BMonitorFragment bMonitorFragment, TextView textView) {
        this.fragment = bMonitorFragment;
        this.valueView = textView;
    }
}
