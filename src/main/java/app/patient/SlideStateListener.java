/*
 * Swaps the slide handle image when the bottom panel slides. On sliding up, it also fills the
 * device name field from the pending device.
 */
package app.patient;

import com.mimero.bmonitor.R;
import com.mimero.bmonitor.SlideBottomLayout;

public class SlideStateListener implements SlideBottomLayout.ShortSlideListener {
    public final PatientFragment patientFragment;

    public SlideStateListener(PatientFragment patientFragment) {
        this.patientFragment = patientFragment;
    }

    @Override
    public void onSlideStateChanged(boolean isUp) {
        if (isUp) {
            this.patientFragment.slideImage.setBackgroundResource(R.drawable.xiahua);
            PatientFragment patientFragment = this.patientFragment;
            // With no pending device, the name field keeps whatever text it already has.
            if (patientFragment.pendingDevice != null) {
                this.patientFragment.deviceNameEdit.setText(this.patientFragment.pendingDevice.name);
            }
        } else {
            this.patientFragment.slideImage.setBackgroundResource(R.drawable.shanghua);
        }
    }
}
