/*
 * Close-button handler that dismisses the dialog it was given. The fragment argument is accepted
 * but not kept.
 */
package app.patient;

import android.app.Dialog;
import android.view.View;

public class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogDismissListener(PatientFragment patientFragment, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
