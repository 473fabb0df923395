/*
 * Item click callback for the swipe list that only holds a reference to the patient fragment.
 */
package app.patient;

import com.mimero.bmonitor.list.SwipeListAdapter;

public class ItemClickListener implements SwipeListAdapter.ItemClickCallback {
    public final PatientFragment patientFragment;

    public ItemClickListener(PatientFragment patientFragment) {
        this.patientFragment = patientFragment;
    }
}
