/*
 * Opens the settings dialog and binds each control to the monitor fragment's current state and to
 * the listener that changes it. Each control is set from the fragment first and only then given
 * its listener. The warning label and value views are shared. The frame mode listener relabels
 * them, and the warning buttons update the value, so the label, the value and the buttons all
 * refer to the same threshold.
 */
package app.patient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.mimero.bmonitor.MyApplication;
import com.mimero.bmonitor.R;
import bluetooth.ScanImageSet;

public class SettingsDialogOpener implements View.OnClickListener {
    public final BMonitorFragment fragment;

    public SettingsDialogOpener(BMonitorFragment bMonitorFragment) {
        this.fragment = bMonitorFragment;
    }

    @Override
    public void onClick(View v) {
        View layout = View.inflate(this.fragment.getActivity(), R.layout.setting_window, null);
        Dialog dialog = new AlertDialog.Builder(this.fragment.getActivity())
                .setView(layout)
                .create();
        dialog.show();
        // The width is 400 times MyApplication.dipScale, so a scale of 2.0 gives 800. The height
        // fits the content. The size is applied after show().
        dialog.getWindow().setLayout((int) (400.0f * MyApplication.dipScale),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Switch harmonicSwitch = (Switch) layout.findViewById(R.id.setting_harmonic_sw);
        // setChecked runs before the listener is attached, so showing the current state does not
        // send a harmonic command.
        harmonicSwitch.setChecked(this.fragment.harmonicEnabled);
        harmonicSwitch.setOnCheckedChangeListener(new HarmonicSwitchListener(this.fragment));

        // The close button's listener is the one handed this dialog.
        layout.findViewById(R.id.setting_close).setOnClickListener(new DismissClickListener(this.fragment, dialog));

        Switch autoFitSwitch = layout.findViewById(R.id.setting_ai_sw);
        autoFitSwitch.setChecked(this.fragment.autoFit);
        autoFitSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this.fragment));

        TextView cineLoopValue = (TextView) layout.findViewById(R.id.setting_cine_loop_value);
        // The cine loop count is read from a static field on BMonitorFragment, not from this
        // fragment instance.
        cineLoopValue.setText("" + BMonitorFragment.cineLoopCount);
        layout.findViewById(R.id.setting_cine_loop_add).setOnClickListener(new CineLoopUpClickListener(this.fragment,
                cineLoopValue));
        layout.findViewById(R.id.setting_cine_loop_minus).setOnClickListener(new CineLoopDownClickListener(this.fragment,
                cineLoopValue));

        TextView waringLabel = (TextView) layout.findViewById(R.id.setting_waring_label);
        waringLabel.setText(
                this.fragment.drawType == 1
                        ? this.fragment.getResources().getString(R.string.waring_volume)
                        : this.fragment.getResources().getString(R.string.waring_height)
        );

        TextView waringValue = (TextView) layout.findViewById(R.id.setting_waring_value);
        // drawType 1 shows WARNING_VOLUME, and any other drawType shows WARNING_HEIGHT, which
        // matches the label above.
        waringValue.setText("" + (this.fragment.drawType == 1 ? ScanImageSet.WARNING_VOLUME : ScanImageSet.WARNING_HEIGHT));

        ((TextView) layout.findViewById(R.id.setting_waring_minus))
                .setOnClickListener(new WarningDecrementClickListener(this.fragment, waringValue));
        ((TextView) layout.findViewById(R.id.setting_waring_add))
                .setOnClickListener(new WarningIncrementListener(this.fragment, waringValue));

        TextView scanCycleValue = (TextView) layout.findViewById(R.id.setting_scan_cycle);
        scanCycleValue.setText("" + this.fragment.cineInterval);
        ((TextView) layout.findViewById(R.id.setting_scan_cycle_minus))
                .setOnClickListener(new ScanCycleMinusListener(this.fragment, scanCycleValue));
        ((TextView) layout.findViewById(R.id.setting_scan_cycle_add))
                .setOnClickListener(new ScanCycleAddListener(this.fragment, scanCycleValue));

        RadioGroup scanModeGroup = (RadioGroup) layout.findViewById(R.id.setting_scan_mode_ly);
        RadioButton quickMode = (RadioButton) layout.findViewById(R.id.setting_scan_mode_quick);
        RadioButton regularMode = (RadioButton) layout.findViewById(R.id.setting_scan_mode_regular);
        // A scanMode other than 0 or 1 leaves both buttons unchecked. The buttons are checked
        // before the group listener is set, so opening the dialog sends no mode.
        if (this.fragment.scanMode == 1) {
            quickMode.setChecked(true);
        } else if (this.fragment.scanMode == 0) {
            regularMode.setChecked(true);
        }
        scanModeGroup.setOnCheckedChangeListener(new ScanModeChangeListener(this.fragment));

        RadioGroup frameModeGroup = (RadioGroup) layout.findViewById(R.id.setting_frame_mode_ly);
        RadioButton oneFrame = (RadioButton) layout.findViewById(R.id.setting_frame_mode_one);
        RadioButton threeFrame = (RadioButton) layout.findViewById(R.id.setting_frame_mode_three);
        // Any drawType other than 1 checks the one-frame button. Because this happens before the
        // listener is attached, opening the dialog neither clears images nor sends a frame
        // command.
        if (this.fragment.drawType == 1) {
            threeFrame.setChecked(true);
        } else {
            oneFrame.setChecked(true);
        }
        frameModeGroup.setOnCheckedChangeListener(new FrameModeChangeListener(this.fragment, waringLabel, waringValue));
    }
}
