/*
 * Orders PointF objects by y via Float.compare, so NaN comes last; x is never consulted, and
 * casting rejects non-PointF elements.
 */
package com.mimero.bmonitor.util;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * Orders points by ascending y.
 */
public class PointYOrderComparator implements Comparator {
    @Override
    public int compare(Object objPt1, Object objPt2) {
        PointF pt1 = (PointF) objPt1;
        PointF pt2 = (PointF) objPt2;
        return Float.compare(pt1.y, pt2.y);
    }

    public PointYOrderComparator(ImageUtil.BMVolume volume) {}
}
