package app.swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import h0.s_2;

import i0.d_2;

public class SwipeDismissCommand implements d_2 {
    public final SwipeDismissBehavior swipeBehavior;

    @Override
    public boolean a(View child, d_2.a_2 arguments) {
        boolean dismissed = false;
        // The child is moved and faded only when swipeBehavior.s(child) is true; otherwise false
        // is returned and nothing changes.
        if (this.swipeBehavior.s(child)) {
            boolean isRtl = child.getLayoutDirection() == 1;
            // Layout direction 1 is RTL. c of 0 under RTL, or c of 1 under LTR, makes the offset
            // passed to s_2.t the negative width.
            boolean goingRight = this.swipeBehavior.c == 0 && isRtl || this.swipeBehavior.c == 1 && !isRtl;
            int width = child.getWidth();
            if (goingRight) {
                width = -width;
            }
            s_2.t(child, width);
            child.setAlpha(0.f);
            dismissed = true;
        }
        return dismissed;
    }

    public SwipeDismissCommand(SwipeDismissBehavior swipeBehavior) {
        this.swipeBehavior = swipeBehavior;
    }
}
