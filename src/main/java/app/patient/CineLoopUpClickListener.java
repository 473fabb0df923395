/*
 * Steps the shared cine loop count up one notch per click, through 100, 200, 500 and 1000. It then
 * shows the new count in the given text view and saves it under "cine_loop".
 */
package app.patient;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import config.AppPreferences;

public class CineLoopUpClickListener implements View.OnClickListener {
	public final TextView loopText;

	public CineLoopUpClickListener(BMonitorFragment fragment, TextView loopText) {
		this.loopText = loopText;
	}

	@Override
	public void onClick(View v) {
		// A count outside 100, 200 and 500 (1000 included) is left unchanged, so 1000 is the
		// ceiling and that value is still shown and saved.
		if (BMonitorFragment.cineLoopCount == 100) {
			BMonitorFragment.cineLoopCount = 200;
		}
		else if (BMonitorFragment.cineLoopCount == 200) {
			BMonitorFragment.cineLoopCount = 500;
		}
		else if (BMonitorFragment.cineLoopCount == 500) {
			BMonitorFragment.cineLoopCount = 1000;
		}
		this.loopText.setText("" + BMonitorFragment.cineLoopCount);
		AppPreferences appPreferences = AppPreferences.getInstance(null);
		int loopCount = BMonitorFragment.cineLoopCount;
		SharedPreferences.Editor editor = appPreferences.prefs.edit();
		editor.putInt("cine_loop", loopCount);
		editor.commit();
	}
}
