/*
 * Compares PointF objects by y alone with Float.compare; points with equal y compare as equal
 * whatever their x.
 */
package com.mimero.bmonitor.util;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * Orders points by ascending y.
 */
public class PointYComparator implements Comparator {

    @Override
    public int compare(Object objpoint1, Object objpoint2) {
        PointF point1 = (PointF) objpoint1;
        PointF point2 = (PointF) objpoint2;
        return Float.compare(point1.y, point2.y);
    }
}
