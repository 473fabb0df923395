package com.mimero.bmonitor;

import app.bluetooth.BleManager;
import app.patient.BMonitorFragment;

/** Clears the app's shared singletons, which outlive one test's activity. */
public class TestApp {

    public static void reset() {
        BMonitorFragment.instance = null;
        BleManager.instance = null;
        storage.PatientDatabase.instance = null;
        config.AppPreferences.instance = null;
    }
}
