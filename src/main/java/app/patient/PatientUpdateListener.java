/*
 * On click, replaces the patient at one list position with an edited entry. It updates the list
 * and its adapter, writes the change to the patient database under the old entry's index, and
 * dismisses the edit dialog. A position outside the list makes the first get throw
 * IndexOutOfBoundsException.
 */
package app.patient;

import android.app.Dialog;
import android.view.View;

import bluetooth.ScanImageSet;
import storage.PatientDatabase;

public class PatientUpdateListener implements View.OnClickListener {
    public final ScanImageSet patient;
    public final int position;
    public final PatientFragment patientFragment;
    public final Dialog dialog;

    public PatientUpdateListener(PatientFragment patientFragment, int i, ScanImageSet scanImageSet, final Dialog dialog) {
        this.patientFragment = patientFragment;
        this.position = i;
        this.patient = scanImageSet;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The new entry takes over the row of the one it replaces.
        this.patient.index = this.patientFragment.patients.get(this.position).index;
        // The index is read before this remove. Removing and re-inserting at the same position
        // leaves the list's order and size unchanged.
        this.patientFragment.patients.remove(this.position);
        this.patientFragment.patients.add(this.position, this.patient);
        this.patientFragment.patientAdapter.notifyDataSetChanged();
        PatientDatabase.getInstance(null).update(this.patient, this.patient.index);
        this.dialog.dismiss();
    }
}
