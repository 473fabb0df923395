/*
 * On click, builds and shows a report dialog for one scan image set. It picks an image from the
 * adapter and fills the report's name, bed, gender, age, image, finding and date fields. It then
 * wires the report's close and save buttons to listeners that act on the new dialog. Finally it
 * dismisses the dialog this opener was created with, so only the report stays open.
 */
package app.patient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.gallery.ImageAdapter;
import app.gallery.ImageItem;
import bluetooth.ScanImageSet;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.util.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDialogOpener implements View.OnClickListener {
    public final ImageAdapter imageSeries;
    public final Dialog dialog;
    public final ScanImageSet patient;
    public final PatientFragment patientFragment;

    public ReportDialogOpener(PatientFragment patientFragment, ScanImageSet scanImageSet, ImageAdapter imageAdapter,
                              final Dialog dialog) {
        this.patientFragment = patientFragment;
        this.patient = scanImageSet;
        this.imageSeries = imageAdapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // first selected image, or the last one if none is selected
        Iterator<ImageItem> it = this.imageSeries.items.iterator();
        ImageItem item;
        // When several items are selected, the earliest one wins. An empty items list reaches
        // get(-1) and throws IndexOutOfBoundsException.
        while (true) {
            if (!it.hasNext()) {
                List<ImageItem> list = this.imageSeries.items;
                item = list.get(list.size() - 1);
                break;
            }
            item = it.next();
            if (item.selected) {
                break;
            }
        }
        int selectedIndex = PatientFragment.NO_SELECTION;
        final View report = View.inflate(patientFragment.getActivity(), R.layout.report_view, null);
        // This local dialog shadows the field. The close and save listeners receive the new report
        // dialog, while this.dialog is the one dismissed at the end.
        Dialog dialog = new AlertDialog.Builder(patientFragment.getActivity())
                .setView(report)
                .create();
        dialog.show();
        // The window is sized after show() to full width, and only as tall as its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        TextView name = (TextView) report.findViewById(R.id.tx_report_name);
        TextView bed = (TextView) report.findViewById(R.id.tx_report_id);
        TextView genderView = (TextView) report.findViewById(R.id.tx_report_gender);
        TextView age = (TextView) report.findViewById(R.id.tx_report_age);

        name.setText(patientFragment.getResources().getString(R.string.name) + this.patient.groupName);
        bed.setText(patientFragment.getResources().getString(R.string.bed_no) + this.patient.imageName);
        // A count of 0 shows the male string. Any other value, including a negative one, shows the
        // female string.
        genderView.setText(
                this.patient.count == 0
                        ? patientFragment.getResources().getString(R.string.gender) + patientFragment.getResources().getString(R.string.male)
                        : patientFragment.getResources().getString(R.string.gender) + patientFragment.getResources().getString(R.string.female)
        );

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(this.patient.createdAt);
        // Age is a difference of calendar years only. A createdAt in the last days of the previous
        // year gives 1, even if only days have passed.
        int years = year - calendar.get(Calendar.YEAR);
        age.setText(patientFragment.getResources().getString(R.string.age) + years);

        ImageView imageView = (ImageView) report.findViewById(R.id.report_image);
        // The chosen item's bitmap is shown at 0.4 of its size.
        imageView.setImageBitmap(ImageUtil.scaleBitmap(item.bitmap, 0.4f));

        EditText see = (EditText) report.findViewById(R.id.et_report_see);
        // A scale of 0 or more is shown under the volume label. A negative scale switches to
        // showing the offset under the height label.
        see.setText(
                item.scale >= 0
                        ? patientFragment.getResources().getString(R.string.volume) + item.scale
                        : patientFragment.getResources().getString(R.string.height) + item.offset
        );

        TextView time = (TextView) report.findViewById(R.id.tx_report_time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The inspection time is today's date formatted as year-month-day, not the image set's
        // creation date.
        String currentTime = sdf.format(new Date());
        time.setText(patientFragment.getResources().getString(R.string.inspection_time) + currentTime);

        ImageView close = (ImageView) report.findViewById(R.id.btn_report_close);
        close.setOnClickListener(new ReportCloseListener(this.patientFragment, dialog));

        ImageView save = (ImageView) report.findViewById(R.id.btn_report_save);
        save.setOnClickListener(new ReportSaveButtonListener(
                this.patientFragment,
                save, close, report, this.patient, dialog));

        this.dialog.dismiss();
    }
}
