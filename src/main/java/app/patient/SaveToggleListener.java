/*
 * Flips the fragment's dirty flag on each click and sets the save button to one of two fixed
 * labels.
 */
package app.patient;

import android.view.View;
import android.widget.Button;

public class SaveToggleListener implements View.OnClickListener
{
	public SaveToggleListener(BMonitorFragment frag)
	{
		this.fragment = frag;
	}

	public final BMonitorFragment fragment;
	@Override
	public void onClick(View v)
	{
		// The assignment runs first, so the branch tests the new value. When it is true, the first
		// label is used.
		if (this.fragment.dirty = !this.fragment.dirty)
			this.fragment.saveButton.setText("暂停保存");
		else
			this.fragment.saveButton.setText("开始保存");
	}
}
