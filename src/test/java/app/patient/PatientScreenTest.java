/*
 * Exercises the patient screen on its own: adding, refusing, replacing, listing, deleting and
 * restoring patients, resetting the form and sliding the input panel. Each test resets the app and
 * builds a new MainActivity. It then works the PatientFragment's form through add and answers
 * dialogs through confirm. Storage is checked in two ways: rows counts the save_data table
 * directly, and opening again after TestApp.reset reads the list back as a restart would.
 */
package app.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.bmonitor.MainActivity;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.SlideBottomLayout;
import com.mimero.bmonitor.TestApp;
import com.mimero.bmonitor.list.SwipeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import app.bluetooth.BleDevice;
import storage.PatientDatabase;

@RunWith(RobolectricTestRunner.class)
public class PatientScreenTest {

    PatientFragment fragment;

    @Before
    public void start() {
        TestApp.reset();
        fragment = open();
    }

    static PatientFragment open() {
        // Each call builds a new activity, so after TestApp.reset the returned fragment's list
        // reflects what was stored.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (PatientFragment) activity.getSupportFragmentManager().findFragmentByTag("Patient");
    }

    void add(String name, String bed, String note, String device) {
        fragment.nameEdit.setText(name);
        fragment.bedNoEdit.setText(bed);
        fragment.annotateEdit.setText(note);
        fragment.deviceNameEdit.setText(device);
        // Each add presses the same button a user would, so the validation and duplicate checks
        // run as usual.
        fragment.getView().findViewById(R.id.btn_patient_add).performClick();
    }

    int rows() {
        // Reading the table directly shows what was stored, independent of the fragment's
        // in-memory list.
        Cursor cursor = PatientDatabase.getInstance(null).helper.getReadableDatabase().rawQuery("select * from save_data", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    void confirm(int button) {
        // Only the most recent dialog is answered, and the button id picks cancel, replace or
        // delete. Idling lets the chosen action's posted work finish before the assertions.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addedPatientsAreListedNewestFirstAndReadBackAfterRestart() {
        fragment.getView().findViewById(R.id.patient_gender_f).performClick();
        add("Li", "7", "post-op", "BM-1 001");
        add("Wang", "8", "", "BM-1 002");
        // Wang, added second, is at index 0, because the list is newest first; so Li's row is at
        // position 1.
        assertEquals("Wang", fragment.patients.get(0).groupName);
        assertEquals(2, rows());

        View row = fragment.patientAdapter.getView(1, null, fragment.patientList);
        assertTrue(row instanceof SwipeLayout);
        assertEquals("姓名：Li", ((android.widget.TextView) row.findViewById(R.id.patient_name)).getText().toString());
        assertEquals("未连接", ((android.widget.TextView) row.findViewById(R.id.patient_state)).getText().toString());

        // a row that fails to read is left out
        PatientDatabase.getInstance(null).helper.getWritableDatabase()
                .execSQL("insert into save_data (db_patient) values (?)", new Object[]{new byte[]{1, 2, 3}});
        TestApp.reset();
        PatientFragment again = open();
        assertEquals(2, again.patients.size());
        assertEquals("Wang", again.patients.get(0).groupName);
        assertEquals("Li", again.patients.get(1).groupName);
        assertEquals(1, again.patients.get(1).count);
        assertEquals("post-op", again.patients.get(1).label);
        assertEquals("BM-1 001", again.patients.get(1).connection.deviceName);
    }

    @Test
    public void refusesMissingNameWrongDeviceAndUsedDevice() {
        // Each refused add shows its own toast and stores nothing. The three cases are an empty
        // name, a device name without the BM-1 prefix, and a device already given to another
        // patient.
        add("", "1", "", "BM-1 001");
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        add("Li", "1", "", "BM-2 001");
        assertEquals("设备名称须以 \"BM-1 \" 开头", ShadowToast.getTextOfLatestToast());
        add("Li", "1", "", "BM-1 001");
        add("Zhao", "2", "", "BM-1 001");
        assertEquals("该设备已被其他病人使用", ShadowToast.getTextOfLatestToast());
        assertEquals(1, fragment.patients.size());
        assertEquals(1, rows());
    }

    @Test
    public void equalPatientIsReplacedOnConfirmAndKeptOnCancel() {
        // The second add has the same name and bed as the first but a different device, which
        // opens the replace dialog.
        add("Li", "7", "first", "BM-1 001");
        add("Li", "7", "second", "BM-1 002");
        confirm(R.id.cover_cancel);
        assertEquals("first", fragment.patients.get(0).label);

        add("Li", "7", "third", "BM-1 003");
        // Confirming replaces the patient in place: there is still one patient and one stored row,
        // and the new label survives a restart.
        confirm(R.id.cover_sure);
        assertEquals(1, fragment.patients.size());
        assertEquals("third", fragment.patients.get(0).label);
        assertEquals(1, rows());

        TestApp.reset();
        assertEquals("third", open().patients.get(0).label);
    }

    @Test
    public void resetClearsTheFormAndChoosesMaleAndToday() {
        fragment.getView().findViewById(R.id.patient_gender_f).performClick();
        // Position 1 is the female choice and 0 the male one, as the check after the reset shows.
        assertEquals(1, fragment.selectedPosition);
        fragment.nameEdit.setText("Li");
        // DatePicker months count from 0, so this sets 1 February 1950; after the reset the year
        // must be the current one.
        fragment.birthDatePicker.updateDate(1950, 1, 1);
        fragment.getView().findViewById(R.id.btn_patient_clear).performClick();
        assertEquals("", fragment.nameEdit.getText().toString());
        assertTrue(fragment.maleButton.isChecked());
        assertEquals(0, fragment.selectedPosition);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), fragment.birthDatePicker.getYear());
    }

    @Test
    public void swipeMenuDeletesOneRowAndItsImagesAndRefreshClearsAll() {
        add("Li", "7", "", "BM-1 001");
        add("Wang", "8", "", "BM-1 002");
        // Adding a patient creates an image directory named name_bed under the external files
        // directory.
        File images = new File(fragment.getActivity().getExternalFilesDir(null), "image/Wang_8");
        assertTrue(images.exists());

        // Row 0 is Wang, the newest patient; the delete item in its swipe menu asks for
        // confirmation before removing the row, its stored data and its image directory.
        SwipeLayout row = (SwipeLayout) fragment.patientAdapter.getView(0, null, fragment.patientList);
        row.menu.findViewById(R.id.tv_delete).performClick();
        confirm(R.id.db_delete_sure);
        assertEquals(1, fragment.patients.size());
        assertEquals("Li", fragment.patients.get(0).groupName);
        assertEquals(1, rows());
        assertFalse(images.exists());

        // The list clear button uses the same confirmation dialog and empties both the list and
        // the table.
        fragment.getView().findViewById(R.id.patient_list_clear).performClick();
        confirm(R.id.db_delete_sure);
        assertEquals(0, fragment.patients.size());
        assertEquals(0, rows());
    }

    @Test
    public void slidePanelOpensWithFoundDeviceAndCloses() {
        BleDevice probe = new BleDevice();
        probe.name = "BM-1 042";
        // This is a device found by a scan but not yet listed; opening the panel copies its name
        // into the device field.
        fragment.pendingDevice = probe;
        SlideBottomLayout panel = fragment.getView().findViewById(R.id.patient_input_ly);
        // slideDistance is read after measuring, because both drags are sized from it.
        panel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // Starting 10 px below slideDistance and moving up by exactly slideDistance opens the
        // panel. The arrow background switches to xiahua when open and to shanghua when closed.
        int bottom = panel.slideDistance + 10;
        drag(panel, bottom, bottom - panel.slideDistance);
        assertTrue(panel.isOpened);
        assertEquals("BM-1 042", fragment.deviceNameEdit.getText().toString());
        assertEquals(R.drawable.xiahua, shadowOf(fragment.slideImage.getBackground()).getCreatedFromResId());

        // A downward drag of 290 px closes the panel again.
        drag(panel, 10, 300);
        assertFalse(panel.isOpened);
        assertEquals(R.drawable.shanghua, shadowOf(fragment.slideImage.getBackground()).getCreatedFromResId());
    }

    static void drag(View view, float fromY, float toY) {
        // All three events share one timestamp and x = 10, so only the vertical travel differs
        // between drags.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, toY, 0));
    }
}
