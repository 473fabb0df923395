/*
 * Asks the patient fragment to show its clear dialog when clicked, passing -1 and 1.
 */
package app.patient;

import android.view.View;

public class RefreshClickListener implements View.OnClickListener {
	public final PatientFragment fragment;

	public RefreshClickListener(PatientFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		this.fragment.showClearDialog(-1, 1);
	}
}
