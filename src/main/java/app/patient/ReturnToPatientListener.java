package app.patient;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.a_2;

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
        // Sets mode 0 before the transaction moves from the BMonitor fragment to the Patient
        // fragment.
        this.fragment.study.gattManager.setMode(0);
        final FragmentManager fm = this.fragment.s;
        final BMonitorFragment bmonitor = (BMonitorFragment) fm.I("BMonitor");
        final PatientFragment pt = (PatientFragment) fm.I("Patient");
        pt.patientAdapter.notifyDataSetChanged();
        final a_2 ft = new a_2(fm);
        ft.m(pt);
        ft.j(bmonitor);
        ft.c();

        // The poll thread is stopped only after the transaction is started. The null check covers
        // a thread that never ran.
        if (this.fragment.pollThread != null)
        {
            this.fragment.pollThread.interrupt();
            this.fragment.pollThread = null;
        }
    }
}
