/*
 * Checks SwipeDismissCommand.perform against two behaviours. One may dismiss and is set to
 * end-to-start: perform returns true, and its view ends up shifted left by its own width and fully
 * transparent. The other's canSwipeDismissView always answers false: perform returns false and
 * leaves the view where it was, opaque.
 */
package com.google.android.material.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissCommandTest {

    @Test
    public void movesAndFadesADismissibleViewByItsWidthOnly() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 40);
        SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START);
        assertTrue(new SwipeDismissCommand(behavior).perform(view, null));
        // Laid out from 0 to 100, the view's left edge moves by exactly its width of 100, to -100.
        assertEquals(-100, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0f);

        View kept = new View(RuntimeEnvironment.getApplication());
        kept.layout(0, 0, 100, 40);
        SwipeDismissBehavior<View> fixed = new SwipeDismissBehavior<View>() {
            @Override
            public boolean canSwipeDismissView(View view) {
                return false;
            }
        };
        assertFalse(new SwipeDismissCommand(fixed).perform(kept, null));
        assertEquals(0, kept.getLeft());
        assertEquals(1f, kept.getAlpha(), 0f);
    }
}
