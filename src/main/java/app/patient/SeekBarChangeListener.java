/*
 * State change listener for the vertical seek bar that only holds the monitor fragment.
 */
package app.patient;

import com.mimero.bmonitor.VerticalSeekBar;

public class SeekBarChangeListener implements VerticalSeekBar.StateChangeListener {
    public final BMonitorFragment fragment;

    public SeekBarChangeListener(BMonitorFragment bMonitorFragment) {
        this.fragment = bMonitorFragment;
    }
}
