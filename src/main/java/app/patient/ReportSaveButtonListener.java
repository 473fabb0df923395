/*
 * On click, saves the report view as a JPEG image, shows a success toast and dismisses the report
 * dialog.
 */
package app.patient;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bluetooth.ScanImageSet;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.util.ImageUtil;

public class ReportSaveButtonListener implements View.OnClickListener {
    public final ImageView close;
    public final View report;
    public final ImageView save;
    public final Dialog dialog;
    public final ScanImageSet patient;
    public final PatientFragment patientFragment;

    public ReportSaveButtonListener(PatientFragment patientFragment, ImageView imageView, ImageView closeView, View view, ScanImageSet scanImageSet, final Dialog dialog) {
        this.patientFragment = patientFragment;
        this.save = imageView;
        this.close = closeView;
        this.report = view;
        this.patient = scanImageSet;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Both buttons are hidden before the capture so they do not appear in the saved bitmap.
        // Nothing here makes them visible again.
        this.save.setVisibility(View.INVISIBLE);
        this.close.setVisibility(View.INVISIBLE);

        Bitmap bitmap = ImageUtil.captureView(this.report);
        // The file name joins groupName and imageName with an underscore. A groupName of A and an
        // imageName of 3 give A_3.jpg, so two sets with the same pair map to the same name.
        String fileName = this.patient.groupName + "_" + this.patient.imageName + ".jpg";
        ImageUtil.saveBitmap(this.patientFragment.getActivity(), bitmap, fileName);

        // The toast follows the save call directly.
        Toast.makeText(this.patientFragment.getActivity(), this.patientFragment.getResources().getString(R.string.save_report_success), Toast.LENGTH_SHORT).show();
        this.dialog.dismiss();
    }
}
