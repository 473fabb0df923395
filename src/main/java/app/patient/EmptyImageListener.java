/*
 * Image adapter listener that keeps no state and adds no behavior.
 */
package app.patient;

import app.gallery.ImageAdapter;

public class EmptyImageListener implements ImageAdapter.Listener
{
	public EmptyImageListener(PatientFragment frag)
	{
	}
}
