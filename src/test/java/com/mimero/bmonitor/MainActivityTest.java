/*
 * After a reset and a full activity setup, the fragment tagged "Patient" is visible with its bound
 * patient list on screen. The "BMonitor" fragment is already added but hidden, and its image area
 * is not shown.
 */
package com.mimero.bmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPatientScreenWithMonitorAddedAndHidden() {
        TestApp.reset();
        // setup takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment patient = activity.getSupportFragmentManager().findFragmentByTag("Patient");
        Fragment monitor = activity.getSupportFragmentManager().findFragmentByTag("BMonitor");
        assertTrue(patient.isVisible());
        assertTrue(activity.findViewById(R.id.bound_patient_list).isShown());
        assertTrue(monitor.isAdded());
        assertTrue(monitor.isHidden());
        assertFalse(activity.findViewById(R.id.bm_image_area).isShown());
    }
}
