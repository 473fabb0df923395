package com.mimero.bmonitor.util;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * Orders points by ascending x. Differences below one pixel truncate to zero, so those points
 * compare as equal.
 */
public class PointXComparator implements Comparator{

    @Override
    public int compare(Object objpoint1, Object objpoint2) {
        PointF point1 = (PointF) objpoint1;
        PointF point2 = (PointF) objpoint2;
        return (int) (point1.x - point2.x);
    }

    public PointXComparator(ImageUtil.BMVolume volume) {}
}
