package com.google.android.material.behavior;

import android.view.View;


import androidx.core.view.ViewCompat;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public class SwipeDismissCommand implements AccessibilityViewCommand {
    public final SwipeDismissBehavior swipeBehavior;

    @Override
    public boolean perform(View child, AccessibilityViewCommand.CommandArguments arguments) {
        boolean dismissed = false;
        // The child is moved and faded only when swipeBehavior.canSwipeDismissView(child) is true; otherwise false
        // is returned and nothing changes.
        if (this.swipeBehavior.canSwipeDismissView(child)) {
            boolean isRtl = child.getLayoutDirection() == 1;
            // Layout direction 1 is RTL. swipeDirection 0 under RTL, or 1 under LTR, makes the offset
            // passed to offsetLeftAndRight the negative width.
            boolean goingRight = this.swipeBehavior.swipeDirection == 0 && isRtl || this.swipeBehavior.swipeDirection == 1 && !isRtl;
            int width = child.getWidth();
            if (goingRight) {
                width = -width;
            }
            ViewCompat.offsetLeftAndRight(child, width);
            child.setAlpha(0.f);
            dismissed = true;
        }
        return dismissed;
    }

    public SwipeDismissCommand(SwipeDismissBehavior swipeBehavior) {
        this.swipeBehavior = swipeBehavior;
    }
}
