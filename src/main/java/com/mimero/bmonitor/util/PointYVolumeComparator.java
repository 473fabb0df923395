package com.mimero.bmonitor.util;

import android.graphics.PointF;

import java.util.Comparator;

// for sorting points by vertical position (ascending y-coordinate)
public class PointYVolumeComparator implements Comparator {
    /**
     * Ascending y order.
     */
    @Override
    public int compare(Object objpoint1, Object objpoint2) {
        PointF point1 = (PointF) objpoint1;
        PointF point2 = (PointF) objpoint2;

        return Float.compare(point1.y, point2.y);
    }

    public PointYVolumeComparator(ImageUtil.BMVolume volume) {}
}
