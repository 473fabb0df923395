/*
 * Drives MainActivity's monitor screen through MonitorFixture, with a fake probe that sends frames
 * and records what the app sends back. The tests cover the settings dialog, image saving and
 * numbering, the patient's image strip and report, and cine playback. Commands are checked through
 * probe.commands(n), the commands recorded under n, and each check reads byte 6 of one of them.
 */
package app.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mimero.bmonitor.MainActivity;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.gallery.ImageAdapter;
import bluetooth.ScanImageSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest extends MonitorFixture {

    /**
     * Connects a patient, goes live and has the probe send one ellipse frame per loop. It then
     * calls run(100) before returning the connected patient.
     */
    ScanImageSet showFrames(int frames) throws Exception {
        ScanImageSet patient = connect();
        live();
        for (int i = 0; i < frames; i++) {
            probe.sendFrames(ImageTest.ellipse(40, 30));
        }
        run(100);
        return patient;
    }

    Dialog settings() {
        // The main looper is idled so that the dialog opened by the settings button is showing
        // before it is returned.
        activity.findViewById(R.id.bm_btn_setting).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, int id, int times) {
        for (int i = 0; i < times; i++) {
            dialog.findViewById(id).performClick();
        }
    }

    @Test
    public void settingsChangeWhatTheyShowAndSendAndTheSavedValuesSurvive() throws Exception {
        showFrames(1);
        Dialog dialog = settings();
        ((Switch) dialog.findViewById(R.id.setting_harmonic_sw)).setChecked(true);
        // Turning harmonic on sends a command under 2 carrying 1 at byte 6.
        assertEquals(1, probe.commands(2).get(0)[6]);
        ((Switch) dialog.findViewById(R.id.setting_ai_sw)).setChecked(false);
        assertFalse(monitor.autoFit);

        // The 200 left here is the cine-loop count that must be read back after the restart below.
        click(dialog, R.id.setting_cine_loop_add, 4);
        assertEquals("1000", text(dialog, R.id.setting_cine_loop_value));
        click(dialog, R.id.setting_cine_loop_minus, 2);
        assertEquals("200", text(dialog, R.id.setting_cine_loop_value));

        click(dialog, R.id.setting_waring_add, 10);
        assertEquals("100", text(dialog, R.id.setting_waring_value));
        // One minus from 100 gives 95, a step of 5; 95 is the height limit checked after the
        // restart.
        click(dialog, R.id.setting_waring_minus, 1);
        assertEquals("95", text(dialog, R.id.setting_waring_value));

        click(dialog, R.id.setting_scan_cycle_add, 3);
        assertEquals("10", text(dialog, R.id.setting_scan_cycle));
        click(dialog, R.id.setting_scan_cycle_minus, 4);
        assertEquals("1", text(dialog, R.id.setting_scan_cycle));
        // The last command under 5 carries the cycle's final value, 1.
        byte[] cycle = probe.commands(5).get(probe.commands(5).size() - 1);
        assertEquals(1, cycle[6]);

        dialog.findViewById(R.id.setting_scan_mode_regular).performClick();
        dialog.findViewById(R.id.setting_scan_mode_quick).performClick();
        // Regular and then quick ends with 1 sent under 4; in quick mode no pulse thread is
        // running.
        byte[] mode = probe.commands(4).get(probe.commands(4).size() - 1);
        assertEquals(1, mode[6]);
        assertEquals(null, monitor.pulseThread);

        dialog.findViewById(R.id.setting_frame_mode_three).performClick();
        // the status poll follows the probe, whose draw type follows the command
        runUntil(() -> monitor.drawType == 1, 3000);
        // Three-frame mode switches the warning from height to volume, with its own label and a
        // value of 150, and clears the collected images.
        assertEquals(1, monitor.drawType);
        assertEquals("容量报警值(ml)", text(dialog, R.id.setting_waring_label));
        assertEquals("150", text(dialog, R.id.setting_waring_value));
        assertEquals(0, monitor.images.size());
        assertEquals(1, probe.commands(3).get(0)[6]);
        click(dialog, R.id.setting_waring_add, 40);
        // Forty adds end at 500, the volume limit checked after the restart.
        assertEquals("500", text(dialog, R.id.setting_waring_value));

        dialog.findViewById(R.id.setting_close).performClick();
        assertFalse(dialog.isShowing());

        // a new monitor view reads the saved values back
        BMonitorFragment.cineLoopCount = 100;
        ScanImageSet.WARNING_HEIGHT = 60;
        ScanImageSet.WARNING_VOLUME = 150;
        // The statics were just overwritten with 100, 60 and 150, and the app was reset. The new
        // activity must therefore read 200, 95 and 500 back from the saved settings.
        TestApp.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(200, BMonitorFragment.cineLoopCount);
        assertEquals(95, ScanImageSet.WARNING_HEIGHT);
        assertEquals(500, ScanImageSet.WARNING_VOLUME);
    }

    @Test
    public void savedImagesAreNumberedKeepFiftyAndShowInTheRowsStripAndReport() throws Exception {
        ScanImageSet patient = showFrames(1);
        // Images of patient Li in bed 7 go into image/Li_7 under the app's external files folder.
        File folder = new File(activity.getExternalFilesDir(null), "image/Li_7");
        activity.findViewById(R.id.btn_save_image).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_save_image).performClick();
        String[] names = folder.list();
        Arrays.sort(names);
        // Files are named by their number, counted from 1 in the order they are saved, then h and
        // the current frame's base value.
        assertEquals("[1_h30.0.jpg, 2_h30.0.jpg]".replace("30.0", String.valueOf(monitor.currentFrame.baseValue)), Arrays.toString(names));
        assertEquals(2, patient.images.size());

        activity.findViewById(R.id.btn_bm_back).performClick();
        ShadowLooper.idleMainLooper();
        // Back in the patient list, row 0 is built through the adapter, and its image button opens
        // the strip dialog.
        View row = patients.patientAdapter.getView(0, null, patients.patientList);
        row.findViewById(R.id.patient_bm_image).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog strip = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView images = strip.findViewById(R.id.patient_images_view);
        ImageAdapter adapter = (ImageAdapter) images.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // newest first; the oldest starts out selected
        assertTrue(adapter.items.get(1).selected);
        // The strip is measured and laid out so that a view holder exists at position 0 to be
        // clicked. Selecting it clears the old selection.
        images.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        images.layout(0, 0, 600, 160);
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview).performClick();
        assertTrue(adapter.items.get(0).selected);
        assertFalse(adapter.items.get(1).selected);

        // The report replaces the strip and is filled from the patient. It is measured and laid
        // out at 600 wide before it is saved, and saving shows a toast and closes it.
        strip.findViewById(R.id.btn_report).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(strip.isShowing());
        assertEquals("姓名：Li", text(report, R.id.tx_report_name));
        assertEquals("床号：7", text(report, R.id.tx_report_id));
        assertEquals("性别：男", text(report, R.id.tx_report_gender));
        assertEquals("高度：" + monitor.currentFrame.baseValue, text(report, R.id.et_report_see));
        assertTrue(text(report, R.id.tx_report_time).startsWith("检查时间："));
        report.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        report.getWindow().getDecorView().layout(0, 0, 600, 900);
        report.findViewById(R.id.btn_report_save).performClick();
        assertEquals("报告保存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isShowing());

        // past fifty images the oldest is dropped and the rest move down one, even when
        // neighbours differ only in their number
        for (String name : folder.list()) {
            // The folder is emptied first, so every file counted below comes from the 51 saves.
            new File(folder, name).delete();
        }
        patients.patientAdapter.getView(0, null, patients.patientList).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 51; i++) {
            activity.findViewById(R.id.btn_save_image).performClick();
        }
        // Fifty-one saves leave 50 files, numbered 1 to 50 with no gap.
        assertEquals(50, folder.list().length);
        for (int i = 1; i <= 50; i++) {
            assertTrue(new File(folder, i + "_h" + monitor.currentFrame.baseValue + ".jpg").exists());
        }
    }

    @Test
    public void cinePlaysToTheEndPausesAndSteps() throws Exception {
        showFrames(3);
        assertEquals(3, monitor.images.size());
        View play = activity.findViewById(R.id.btn_media_play);
        // Starting play sends 0 under 5. Play runs until it stops on the last of the three frames,
        // index 2, and then cineInterval is sent again.
        play.performClick();
        assertTrue(monitor.cinePlaying);
        assertEquals(0, probe.commands(5).get(probe.commands(5).size() - 1)[6]);
        runUntil(() -> !monitor.cinePlaying, 5000);
        assertFalse(monitor.cinePlaying);
        assertEquals(2, monitor.index);
        assertEquals(monitor.cineInterval, probe.commands(5).get(probe.commands(5).size() - 1)[6]);

        // The first click starts play and the second pauses it, and the last command sent carries
        // cineInterval again.
        play.performClick();
        play.performClick();
        assertFalse(monitor.cinePlaying);
        int sent = probe.commands(5).size();
        assertEquals(monitor.cineInterval, probe.commands(5).get(sent - 1)[6]);

        monitor.index = 1;
        // From index 1, two nexts stop at the last index, 2. Three prevs from there stop at 0.
        activity.findViewById(R.id.btn_media_next).performClick();
        activity.findViewById(R.id.btn_media_next).performClick();
        assertEquals(2, monitor.index);
        activity.findViewById(R.id.btn_media_prev).performClick();
        activity.findViewById(R.id.btn_media_prev).performClick();
        activity.findViewById(R.id.btn_media_prev).performClick();
        assertEquals(0, monitor.index);
    }
}
