/*
 * Builds the outline of a filled ellipse with half-pixel coordinates and sorts it with each X and
 * Y comparator of the package. Every sorted list must be non-decreasing in its coordinate: X
 * comparators sort the transposed ring, Y comparators the plain one.
 */
package com.mimero.bmonitor.util;

import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PointComparatorTest {

    /**
     * The edge of a 24 x 10 pixel ellipse, collected column by column as the measurement does and
     * drawn at scale 0.2, so neighbouring rows lie half a pixel apart; transposed, rows come first.
     */
    static List<PointF> ring(boolean transposed) {
        List<PointF> points = new ArrayList<>();
        // The range 1 to 138 keeps every neighbour checked at x ± 1 and y ± 1 inside the grid
        // around the centre 70, 70.
        for (int x = 1; x < 139; x++) {
            for (int y = 1; y < 139; y++) {
                // An edge pixel lies inside the ellipse with at least one of its four neighbours
                // outside.
                if (inside(x, y) && !(inside(x - 1, y) && inside(x + 1, y) && inside(x, y - 1) && inside(x, y + 1))) {
                    // x / 0.4 * 0.2 halves the coordinate; for example, x = 71 gives 35.5.
                    float a = x / 0.4F * 0.2F;
                    float b = y / 0.4F * 0.2F;
                    points.add(transposed ? new PointF(b, a) : new PointF(a, b));
                }
            }
        }
        return points;
    }

    static boolean inside(int x, int y) {
        // Half axes are 12 and 5 around 70, 70: (82, 70) gives exactly 1 and is inside, while (83,
        // 70) is not.
        float dx = (x - 70) / 12F;
        float dy = (y - 70) / 5F;
        return dx * dx + dy * dy <= 1;
    }

    @Test
    public void fractionalContourPointsSortInAscendingOrder() {
        Comparator<?>[] byX = {new PointXComparator(null), new PointXSortComparator(null), new PointXVolumeComparator(null)};
        Comparator<?>[] byY = {new PointYComparator(), new PointYOrderComparator(null),
                new PointYSortComparator(null), new PointYVolumeComparator(null)};
        for (Comparator<?> comparator : byX) {
            List<PointF> points = ring(true);
            // Unchecked cast. Each comparator here was built with a null argument.
            points.sort((Comparator<PointF>) comparator);
            for (int i = 1; i < points.size(); i++) {
                assertTrue(points.get(i - 1).x <= points.get(i).x);
            }
        }
        for (Comparator<?> comparator : byY) {
            List<PointF> points = ring(false);
            points.sort((Comparator<PointF>) comparator);
            for (int i = 1; i < points.size(); i++) {
                assertTrue(points.get(i - 1).y <= points.get(i).y);
            }
        }
    }
}
