/*
 * Leaves the monitor screen for the patient list. It sets connection mode 0, refreshes the patient
 * list, shows the fragment tagged Patient and hides the one tagged BMonitor. Last, it stops the
 * poll thread.
 */
package app.patient;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ReturnToPatientListener implements View.OnClickListener
{
    public ReturnToPatientListener(BMonitorFragment frag)
    {
        this.fragment = frag;
    }

    public final BMonitorFragment fragment;

    @Override
    public void onClick(View v)
    {
        this.fragment.study.connection.setMode(0);
        final FragmentManager fm = this.fragment.getParentFragmentManager();
        final BMonitorFragment bmonitor = (BMonitorFragment) fm.findFragmentByTag("BMonitor");
        // Both lookups expect fragments with these tags to be present. A missing Patient fragment
        // makes the next line throw NullPointerException.
        final PatientFragment pt = (PatientFragment) fm.findFragmentByTag("Patient");
        pt.patientAdapter.notifyDataSetChanged();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.show(pt);
        ft.hide(bmonitor);
        ft.commit();

        // The thread is interrupted only after the transaction is committed. The field is then
        // cleared so later checks see no thread.
        if (this.fragment.pollThread != null)
        {
            this.fragment.pollThread.interrupt();
            this.fragment.pollThread = null;
        }
    }
}
