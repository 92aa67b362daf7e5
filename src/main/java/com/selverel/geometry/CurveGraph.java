/*
 * Stores (x, y) pairs in insertion order and drops the oldest once more than capacity are held. It
 * reads them back raw, as a three-point moving average, or as the overall slope from the oldest
 * point to the newest. Every index goes through the same negative-from-end rule in point and
 * smoothed, and an index still out of range after that rule throws from the list.
 */
package com.selverel.geometry;

import java.util.ArrayList;

/**
 * The last points of a curve, y over x, such as a finger's positions over time. Indexes may be
 * negative to count from the end: -1 is the last point.
 */
public class CurveGraph {

    final int capacity;
    final ArrayList<double[]> points = new ArrayList<double[]>();

    /**
     * Keeps every point until clear().
     */
    public CurveGraph() {
        this(Integer.MAX_VALUE);
    }

    /**
     * Keeps only the last capacity points.
     */
    public CurveGraph(int capacity) {
        this.capacity = capacity;
    }

    public void addPoint(double x, double y) {
        points.add(new double[] {x, y});
        // Only one point is removed per add, which is enough because each add grows the list by
        // one.
        if (points.size() > capacity)
            points.remove(0);
    }

    public void clear() {
        points.clear();
    }

    public int getCount() {
        return points.size();
    }

    public double rawX(int index) {
        return point(index)[0];
    }

    public double rawY(int index) {
        return point(index)[1];
    }

    /**
     * The mean x of the point and its neighbours on each side.
     */
    public double smoothedX(int index) {
        return smoothed(index, 0);
    }

    public double smoothedY(int index) {
        return smoothed(index, 1);
    }

    /**
     * The slope from the first point to the last, or 0 while they share an x.
     */
    public double totalSlope() {
        if (points.size() < 2)
            return 0;
        double dx = rawX(-1) - rawX(0);
        // For example, first (0, 0) and last (4, 2) give dx 4 and a slope of 0.5.
        return dx == 0 ? 0 : (rawY(-1) - rawY(0)) / dx;
    }

    double[] point(int index) {
        // With 5 points, -1 maps to 4 and -5 maps to 0.
        return points.get(index < 0 ? points.size() + index : index);
    }

    double smoothed(int index, int axis) {
        int i = index < 0 ? points.size() + index : index;
        double sum = 0;
        int n = 0;
        // The window shrinks at the ends and n counts only the terms added: with 5 points, index 0
        // averages points 0 and 1, and index 2 averages 1, 2 and 3.
        for (int j = Math.max(0, i - 1); j <= Math.min(points.size() - 1, i + 1); j++, n++)
            sum += points.get(j)[axis];
        return sum / n;
    }
}
