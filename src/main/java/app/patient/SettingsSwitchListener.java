/*
 * Copies the switch's checked state into the monitor fragment's autoFit flag each time it changes.
 */
package app.patient;

import android.widget.CompoundButton;

public class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {
	public final BMonitorFragment fragment;

	public SettingsSwitchListener(BMonitorFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		this.fragment.autoFit = checked;
	}
}
