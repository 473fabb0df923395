/*
 * Flips the connection between modes 0 and 1 on each click, showing the new mode number in a toast
 * before applying it.
 */
package app.patient;

import android.view.View;
import android.widget.Toast;

public class ScanToggleListener implements View.OnClickListener
{
    public ScanToggleListener(BMonitorFragment frag)
    {
        this.fragment = frag;
    }

    public final BMonitorFragment fragment;

    @Override
    public void onClick(View v)
    {
        // (mode + 1) % 2 turns 0 into 1 and 1 into 0.
        int nextMode = (this.fragment.study.connection.mode + 1) % 2;
        Toast.makeText(this.fragment.getActivity(), "" + nextMode, Toast.LENGTH_SHORT).show();
        this.fragment.study.connection.setMode(nextMode);
    }
}
