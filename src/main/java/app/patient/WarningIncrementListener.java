package app.patient;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import bluetooth.ScanImageSet;
import config.AppPreferences;

/**
 * Plus button for the warning threshold. The value it edits follows drawType, the same rule the
 * settings dialog uses to pick its label and value.
 */
public class WarningIncrementListener implements View.OnClickListener {
    public final BMonitorFragment fragment;
    public final TextView valueView;

    @Override
    public void onClick(View v) {
        // In drawType 1, THUMB_HEIGHT goes up by 10 and is saved as "waring_volume".
        if (this.fragment.drawType == 1) {
            // The cap is checked before adding, so a value of 495 still becomes 505.
            if (ScanImageSet.THUMB_HEIGHT >= 500) {
                return;
            }
            ScanImageSet.THUMB_HEIGHT += 10;
            this.valueView.setText("" + ScanImageSet.THUMB_HEIGHT);
            SharedPreferences.Editor edit = AppPreferences.getInstance(null).prefs.edit();
            edit.putInt("waring_volume", ScanImageSet.THUMB_HEIGHT);
            // commit() writes synchronously, so the new value is stored before the click returns.
            edit.commit();
            return;
        }
        // In any other drawType, THUMB_WIDTH goes up by 5, stops at 100, and is saved as
        // "waring_height".
        if (ScanImageSet.THUMB_WIDTH >= 100) {
            return;
        }
        ScanImageSet.THUMB_WIDTH += 5;
        this.valueView.setText("" + ScanImageSet.THUMB_WIDTH);
        SharedPreferences.Editor edit2 = AppPreferences.getInstance(null).prefs.edit();
        edit2.putInt("waring_height", ScanImageSet.THUMB_WIDTH);
        edit2.commit();
    }

    public WarningIncrementListener(BMonitorFragment bMonitorFragment, TextView textView) {
        this.fragment = bMonitorFragment;
        this.valueView = textView;
    }
}
