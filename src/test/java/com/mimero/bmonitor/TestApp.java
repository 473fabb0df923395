/*
 * reset nulls the static instance fields of four shared classes, then ends the patient and monitor
 * fragments' poll and pulse threads.
 */
package com.mimero.bmonitor;

import app.bluetooth.BleManager;
import app.patient.BMonitorFragment;
import app.patient.PatientFragment;

/** Clears the app's shared singletons and the threads of earlier tests, which outlive an activity. */
public class TestApp {

    public static void reset() {
        BMonitorFragment.instance = null;
        BleManager.instance = null;
        storage.PatientDatabase.instance = null;
        config.AppPreferences.instance = null;
        // Checks every live thread. A PatientFragment.PollThread also has running set to false
        // before the interrupt. Each matching thread is then joined for at most 2 s, and an
        // interrupted join is rethrown unchecked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PatientFragment.PollThread || thread instanceof BMonitorFragment.PollThread
                    || thread instanceof BMonitorFragment.PulseThread) {
                if (thread instanceof PatientFragment.PollThread) {
                    ((PatientFragment.PollThread) thread).running = false;
                }
                thread.interrupt();
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
