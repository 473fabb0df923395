/*
 * When the menu button on a swiped row is tapped, asks the patient fragment to show its clear
 * dialog for that row with a second argument of 0; the adapter must be a PatientListAdapter or the
 * cast throws.
 */
package com.mimero.bmonitor.list;

import android.view.View;

import app.patient.PatientListAdapter;

public class ItemSwipeListener implements SwipeLayout.OnSwipeAction {

    public final SwipeListAdapter adapter;
    public final int position;

    public ItemSwipeListener(SwipeListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onMenuClick(View view) {
        ((PatientListAdapter) adapter).fragment.showClearDialog(position, 0);
    }
}
