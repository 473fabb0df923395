/*
 * Close-button handler for the report dialog that dismisses the dialog it was given. The fragment
 * argument is not kept.
 */
package app.patient;

import android.app.Dialog;
import android.view.View;

public class ReportCloseListener implements View.OnClickListener {
    public final Dialog dialog;

    public ReportCloseListener(PatientFragment patientFragment, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
