/*
 * Handles the frame mode radio group. It records the chosen draw type on the fragment and relabels
 * the warning title and value views to match. It then clears the fragment's images and sends a
 * 16-byte command carrying the draw type over the study's connection.
 */
package app.patient;

import android.widget.RadioGroup;
import android.widget.TextView;

import bluetooth.GattManager;
import bluetooth.ScanImageSet;
import com.mimero.bmonitor.R;

public class FrameModeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final TextView valueView;
    public final TextView titleView;
    public final BMonitorFragment fragment;

    public FrameModeChangeListener(BMonitorFragment bMonitorFragment, TextView titleView, TextView valueView) {
        this.fragment = bMonitorFragment;
        this.titleView = titleView;
        this.valueView = valueView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id that matches neither button leaves drawType unchanged, but the images are still
        // cleared and the command is still sent.
        if (checkedId == R.id.setting_frame_mode_one) {
            this.fragment.drawType = 0;
            titleView.setText(this.fragment.getResources().getString(R.string.waring_height));
            valueView.setText("" + ScanImageSet.WARNING_HEIGHT);
        } else if (checkedId == R.id.setting_frame_mode_three) {
            this.fragment.drawType = 1;
            titleView.setText(this.fragment.getResources().getString(R.string.waring_volume));
            valueView.setText("" + ScanImageSet.WARNING_VOLUME);
        }
        this.fragment.images.clear();
        GattManager gattManager = this.fragment.study.connection;
        int drawType = this.fragment.drawType;
        byte[] command = new byte[16];
        command[0] = 90;
        command[1] = -91;
        command[2] = -1;
        command[3] = 0;
        command[4] = 3;
        // Byte 6 carries the draw type. Byte 3 stays 0 until the checksum below fills it in.
        command[6] = (byte) drawType;
        // byte 3 is a checksum that makes all 16 bytes sum to zero
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += command[i];
        }
        // With drawType 1 the bytes sum to 90 - 91 - 1 + 3 + 1 = 2, so byte 3 becomes (byte) 254,
        // which is -2. With drawType 0 the sum is 1, so byte 3 becomes -1.
        command[3] = (byte) (0 - sum & 0xff);
        gattManager.writeBytes(command);
    }
}
