/*
 * Covers what MainActivity does as it starts: the display scale factors in MyApplication, the
 * chain of runtime permission requests, the text-to-speech language, and the keep-alive service
 * that leads to job 27. start() resets shared state and builds a resumed activity before every
 * test, so each test sees a freshly started activity. Permission results are fed straight into
 * onRequestPermissionsResult, and Robolectric's shadows report what the activity asked for or
 * started.
 */
package com.mimero.bmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import androidx.startup.InitializationProvider;

import bluetooth.LocationPermissionRequester;
import com.mimero.bmonitor.service.MyService;
import com.mimero.bmonitor.service.ToolJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * One result per call: the activity gets a single grant result even for the two-permission
     * location request.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sleeps 300 ms of real time and then runs queued main-thread tasks, so requests posted from
     * other threads get recorded. The result is the latest request made, which may be one already
     * seen.
     */
    ShadowActivity.PermissionsRequest lastRequest() throws InterruptedException {
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void scaleFactorsFollowTheDisplay() {
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(density, MyApplication.dipScale, 0.001f);
        // mmScale is pixels per millimetre, xdpi divided by 25.4 mm per inch; for example, 160 dpi
        // gives about 6.30.
        assertEquals(app.getResources().getDisplayMetrics().xdpi / 25.4f, MyApplication.mmScale, 0.001f);
        assertTrue(MyApplication.spScale > 0);
    }

    @Test
    public void permissionsAreAskedInOrderAsTheyAreGranted() throws Exception {
        // the patient screen's first scan asks too; after it the next scan is 10 s away
        Thread.sleep(1500);
        new LocationPermissionRequester(activity).run();
        ShadowActivity.PermissionsRequest request = lastRequest();
        // The codes in this test are 101 for the location pair, 102 for scan and 103 for connect.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        activity.onRequestPermissionsResult(101, request.requestedPermissions, DENIED);
        // After a denial the latest request is still code 101, so the chain has not moved on to
        // scan.
        assertEquals(101, lastRequest().requestCode);

        // scan and connect both missing: scan alone is asked, connect follows its grant
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, GRANTED);
        request = lastRequest();
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, request.requestedPermissions);

        // Connect is denied outright, so once scan is granted the chain still has connect to ask
        // for, as code 103.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(102, request.requestedPermissions, DENIED);
        assertEquals(102, lastRequest().requestCode);
        activity.onRequestPermissionsResult(102, request.requestedPermissions, GRANTED);
        request = lastRequest();
        assertEquals(103, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
    }

    @Test
    public void speechSetsTheDeviceLanguageOrOpensTheInstaller() {
        // Drains the activities started during setup, so the next check sees only what onInit
        // starts.
        installerOpened();
        // No language has been made available to ShadowTextToSpeech yet, so a successful init
        // opens the voice data installer.
        activity.onInit(TextToSpeech.SUCCESS);
        assertTrue(installerOpened());

        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // With the default locale available, onInit sets it as the engine's language and starts no
        // installer.
        activity.onInit(TextToSpeech.SUCCESS);
        assertFalse(installerOpened());
        assertEquals(Locale.getDefault(), shadowOf(activity.tts).getCurrentLanguage());
    }

    boolean installerOpened() {
        boolean opened = false;
        // Consumes every recorded start and returns true if any of them asked to install TTS data.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened |= TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA.equals(intent.getAction());
        }
        return opened;
    }

    @Test
    public void keepAliveServiceStartsTheWorkAndJob27() throws Exception {
        // the host's part: Android installs the manifest's providers, Robolectric does not
        Robolectric.setupContentProvider(InitializationProvider.class);
        ShadowApplication shadowApp = shadowOf(app);
        // Once the providers are installed, the first recorded service start is MyService.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);

        Intent tool = null;
        // Up to 100 rounds of 100 ms, about 10 s, idling the main looper each time, until another
        // service start is recorded. If none comes, tool stays null and the next line fails.
        for (int i = 0; i < 100 && tool == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            tool = shadowApp.getNextStartedService();
        }
        assertEquals(ToolJobService.class.getName(), tool.getComponent().getClassName());
        ToolJobService jobService = Robolectric.buildService(ToolJobService.class, tool).create().startCommand(0, 1).get();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Once the tool service has started, job 27 is first among the pending jobs.
        assertEquals(27, scheduler.getAllPendingJobs().get(0).getId());

        scheduler.cancel(27);
        // After the job is cancelled, onStartJob with null parameters puts job 27 back in the
        // schedule.
        jobService.onStartJob(null);
        assertEquals(27, scheduler.getAllPendingJobs().get(0).getId());

        // Destroying the activity stops MyService, the service started above.
        controller.destroy();
        assertEquals(MyService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }
}
