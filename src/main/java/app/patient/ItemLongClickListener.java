/*
 * Item host listener for the swipe list that only holds a reference to the patient fragment.
 */
package app.patient;

import com.mimero.bmonitor.list.SwipeListAdapter;

public class ItemLongClickListener implements SwipeListAdapter.ItemHostListener {
    public final PatientFragment patientFragment;

    public ItemLongClickListener(PatientFragment patientFragment) {
        this.patientFragment = patientFragment;
    }
}
