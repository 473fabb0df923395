/*
 * Sends a 16-byte command over the study's connection each time the harmonic switch changes. Byte
 * 6 is 1 when the switch is on and 0 when it is off.
 */
package app.patient;

import android.widget.CompoundButton;

import bluetooth.GattManager;

public class HarmonicSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final BMonitorFragment fragment;

    public HarmonicSwitchListener(BMonitorFragment bMonitorFragment) {
        this.fragment = bMonitorFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GattManager gattManager = this.fragment.study.connection;
        byte[] command = new byte[16];
        command[0] = 90;
        command[1] = -91;
        command[2] = -1;
        command[3] = 0;
        command[4] = 2;
        command[6] = (byte) (isChecked ? 1 : 0);
        // byte 3 is a checksum that makes all 16 bytes sum to zero
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += command[i];
        }
        // Switched on, the bytes sum to 90 - 91 - 1 + 2 + 1 = 1, so byte 3 becomes -1. Switched
        // off, the sum is 0 and byte 3 stays 0.
        command[3] = (byte) (0 - sum & 0xff);
        gattManager.writeBytes(command);
    }
}
