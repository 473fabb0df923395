/*
 * Lowers one of the shared warning thresholds on ScanImageSet by one step per click. It shows the
 * new value in the given text view and saves it to preferences, and the fragment's drawType picks
 * which threshold changes.
 */
package app.patient;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import bluetooth.ScanImageSet;

import config.AppPreferences;

public class WarningDecrementClickListener implements View.OnClickListener {
	public final BMonitorFragment fragment;
	public final TextView valueView;

	public WarningDecrementClickListener(BMonitorFragment fragment, TextView valueView) {
		this.fragment = fragment;
		this.valueView = valueView;
	}

	@Override
	public void onClick(View v) {
		// drawType 1 moves WARNING_VOLUME by 10 and saves it under "waring_volume". Other types move
		// WARNING_HEIGHT by 5 under "waring_height".
		if (this.fragment.drawType == 1) {
			// A value at or below 0 blocks further decrements, and the check runs before
			// subtracting. So a volume that starts at a multiple of 10 steps 20, 10, 0 and then
			// stays.
			if (ScanImageSet.WARNING_VOLUME <= 0) {
				return;
			}
			ScanImageSet.WARNING_VOLUME -= 10;
			this.valueView.setText("" + ScanImageSet.WARNING_VOLUME);
			AppPreferences appPreferences = AppPreferences.getInstance(null);
			int value = ScanImageSet.WARNING_VOLUME;
			SharedPreferences.Editor editor = appPreferences.prefs.edit();
			editor.putInt("waring_volume", value);
			// commit writes to storage synchronously on the click thread before returning.
			editor.commit();
			return;
		}
		// Same rule with steps of 5, so a multiple of 5 goes 15, 10, 5, 0 and then stays.
		if (ScanImageSet.WARNING_HEIGHT <= 0) {
			return;
		}
		ScanImageSet.WARNING_HEIGHT -= 5;
		this.valueView.setText("" + ScanImageSet.WARNING_HEIGHT);
		AppPreferences appPreferences = AppPreferences.getInstance(null);
		int value = ScanImageSet.WARNING_HEIGHT;
		SharedPreferences.Editor editor = appPreferences.prefs.edit();
		editor.putInt("waring_height", value);
		editor.commit();
	}
}
