/*
 * Maps the checked gender radio button onto the patient fragment's selectedPosition: 0 for the
 * male button and 1 for the female one.
 */
package app.patient;

import android.widget.RadioGroup;

import com.mimero.bmonitor.R;

public class GenderCheckListener implements RadioGroup.OnCheckedChangeListener {
	public final PatientFragment fragment;

	public GenderCheckListener(PatientFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
		// Any other checked id leaves selectedPosition unchanged.
		if (id == R.id.patient_gender_m) {
			this.fragment.selectedPosition = 0;
		}
		else if (id == R.id.patient_gender_f) {
			this.fragment.selectedPosition = 1;
		}
	}
}
