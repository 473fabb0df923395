/*
 * Closes the dialog given to the constructor when the bound view is clicked; the fragment argument
 * is not kept.
 */
package app.patient;

import android.app.Dialog;
import android.view.View;

public class DismissClickListener implements View.OnClickListener {
	public final Dialog dialog;

	public DismissClickListener(BMonitorFragment fragment, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		this.dialog.dismiss();
	}
}
