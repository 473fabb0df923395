/*
 * Handles a tap on a patient row in the swipe list. A tap first closes any open swipe menu, this
 * row's or another's, and stops there. Otherwise it hands the patient at this position to the
 * monitor fragment, connects to that patient's Bluetooth device, and starts or resets the
 * monitor's pulse and poll threads. It then shows the monitor and hides the patient list. State
 * shared with other classes: the adapter's open row, and the monitor fragment's study, pulseThread
 * and pollThread fields.
 */
package com.mimero.bmonitor.list;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bluetooth.GattManager;
import bluetooth.ScanImageSet;
import app.patient.BMonitorFragment;
import app.patient.ItemLongClickListener;

public class ItemClickListener implements View.OnClickListener {

    public final SwipeListAdapter adapter;

    public final SwipeLayout swipeLayout;

    /**
     * Row index, used to pick the patient from the host fragment's patients list.
     */
    public final int position;

    // called when an item is clicked
    @Override
    public void onClick(View view) {
        // if the clicked item is on showing state
        // collapse it to hiding state
        if(swipeLayout.isOpen) {
            // Returning here means a tap on an open row only closes its menu and never opens the
            // monitor.
            swipeLayout.close();
            return;
        }

        // A different row's menu is open: that tap is also used up just to close it.
        if (adapter.swipeLayout != null && adapter.swipeLayout.isOpen) {
            adapter.swipeLayout.close();
            return;
        }

        // show the monitor fragment for the clicked item and hide the patient list
        if (adapter.hostListener != null) {
            // The host listener must be an ItemLongClickListener; any other type makes this cast
            // throw.
            ItemLongClickListener listener = (ItemLongClickListener) adapter.hostListener;
            ScanImageSet imageSet = listener.patientFragment.patients.get(position);
            FragmentManager fragmentManager = listener.patientFragment.getParentFragmentManager();
            // Both fragments are looked up by tag, so they must already be added under "BMonitor"
            // and "Patient"; a missing monitor fails when study is set below.
            BMonitorFragment monitorFragment = (BMonitorFragment) fragmentManager.findFragmentByTag("BMonitor");
            Fragment patientFragment = fragmentManager.findFragmentByTag("Patient");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            monitorFragment.study = imageSet;
            TextView nameView = monitorFragment.patientNameText;
            // The name label is null until the monitor's view exists; then both labels are skipped
            // and only the data fields change.
            if (nameView != null) {
                nameView.setText(imageSet.groupName);
                monitorFragment.deviceNameText.setText(imageSet.connection.deviceName);
            }
            // The callback is set before connect so that connection events go to this monitor
            // fragment.
            monitorFragment.study.connection.callback = monitorFragment.new GattCallback();
            GattManager gattManager = imageSet.connection;
            gattManager.connect(gattManager.device);

            // start the timer thread, reset it while it is still young, otherwise restart it
            BMonitorFragment.PulseThread timerThread = monitorFragment.pulseThread;
            BMonitorFragment.PulseThread newThread;
            if (timerThread == null) {
                newThread = monitorFragment.new PulseThread();
                monitorFragment.pulseThread = newThread;
                newThread.start();
            } else if (timerThread.elapsedSeconds < 10) {
                timerThread.elapsedSeconds = 0;
            } else {
                timerThread.interrupt();
                monitorFragment.pulseThread = null;
                newThread = monitorFragment.new PulseThread();
                monitorFragment.pulseThread = newThread;
                newThread.start();
            }
            // The poll thread is started once and reused by later taps.
            if (monitorFragment.pollThread == null) {
                (monitorFragment.pollThread = monitorFragment.new PollThread()).start();
            }
            // Show and hide share one commit, so both changes are applied together.
            transaction.show(monitorFragment);
            transaction.hide(patientFragment);
            transaction.commit();
        }
    }

    public ItemClickListener(SwipeListAdapter adapter, SwipeLayout swipeLayout, int position) {
        this.adapter = adapter;
        this.swipeLayout = swipeLayout;
        this.position = position;
    }
}
