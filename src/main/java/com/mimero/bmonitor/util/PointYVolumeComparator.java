package com.mimero.bmonitor.util;

import android.graphics.PointF;

import java.util.Comparator;

// for sorting points by vertical position (ascending y-coordinate)
public class PointYVolumeComparator implements Comparator {
    /**
     * Ascending y order. The difference is truncated, so points less than one pixel apart compare
     * as equal.
     */
    @Override
    public int compare(Object objpoint1, Object objpoint2) {
        PointF point1 = (PointF) objpoint1;
        PointF point2 = (PointF) objpoint2;

        return (int) (point1.y - point2.y);
    }

    public PointYVolumeComparator(ImageUtil.BMVolume volume) {}
}
