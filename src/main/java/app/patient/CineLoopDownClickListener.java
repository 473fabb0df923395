/*
 * Steps the shared cine loop count down one notch per click, through 1000, 500, 200 and 100. It
 * then shows the new count in the given text view and saves it to preferences under "cine_loop".
 */
package app.patient;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import config.AppPreferences;

public class CineLoopDownClickListener implements View.OnClickListener {
	public final TextView loopText;

	public CineLoopDownClickListener(BMonitorFragment fragment, TextView loopText) {
		this.loopText = loopText;
	}

	@Override
	public void onClick(View v) {
		// A count outside 1000, 500 and 200 (100 included) is left as it is, so 100 is the floor
		// and that same value is shown and saved again.
		if (BMonitorFragment.cineLoopCount == 1000) {
			BMonitorFragment.cineLoopCount = 500;
		}
		else if (BMonitorFragment.cineLoopCount == 500) {
			BMonitorFragment.cineLoopCount = 200;
		}
		else if (BMonitorFragment.cineLoopCount == 200) {
			BMonitorFragment.cineLoopCount = 100;
		}
		this.loopText.setText("" + BMonitorFragment.cineLoopCount);
		AppPreferences appPreferences = AppPreferences.getInstance(null);
		int loopCount = BMonitorFragment.cineLoopCount;
		SharedPreferences.Editor editor = appPreferences.prefs.edit();
		editor.putInt("cine_loop", loopCount);
		editor.commit();
	}
}
