/*
 * Resets the patient entry form: it empties the four text fields, checks the male button, sets
 * selectedPosition to 0 and moves the birth date picker to today.
 */
package app.patient;

import android.view.View;

import java.util.Calendar;
import java.util.Date;

public class ResetClickListener implements View.OnClickListener {
	public final PatientFragment fragment;

	public ResetClickListener(PatientFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		this.fragment.nameEdit.setText("");
		this.fragment.bedNoEdit.setText("");
		this.fragment.annotateEdit.setText("");
		this.fragment.deviceNameEdit.setText("");
		this.fragment.maleButton.setChecked(true);
		this.fragment.selectedPosition = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, which
		// is what DatePicker.updateDate expects.
		this.fragment.birthDatePicker.updateDate(cal.get(1), cal.get(2), cal.get(5));
	}
}
