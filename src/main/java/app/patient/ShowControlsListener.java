/*
 * Shows the gain seek bar and fades it from opaque to transparent over five seconds. It also posts
 * a task that hides the bar when that time is up.
 */
package app.patient;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class ShowControlsListener implements View.OnClickListener {
    public final BMonitorFragment fragment;

    public ShowControlsListener(BMonitorFragment bMonitorFragment) {
        this.fragment = bMonitorFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.gainSeekBar.setVisibility(View.VISIBLE);
        // A new 5-second fade is built only when none exists or the last one has ended. A fade
        // still running is restarted instead.
        if (this.fragment.fadeAnimation == null || this.fragment.fadeAnimation.hasEnded()) {
            this.fragment.fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            this.fragment.fadeAnimation.setDuration(5000L);
            this.fragment.gainSeekBar.setAnimation(this.fragment.fadeAnimation);
        } else {
            this.fragment.fadeAnimation.start();
        }
        this.fragment.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.gainSeekBar.setVisibility(View.INVISIBLE);
            }
        }, 5000L);
    }
}
