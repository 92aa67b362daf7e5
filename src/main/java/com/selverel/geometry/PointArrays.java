/*
 * Static helpers over arrays of float-based Vector2D and double-based Vector2D2 points, mostly as
 * parallel overloads that do the same work for each type: nearest-point search, in-place scaling,
 * filling and copying, centroid spread and paired squared-distance sums. The angle helpers form
 * one chain. sortByAngle finds a center and turns each point's offset into a signed angle through
 * angleOf and signedAngleOf. It then moves the point with the angle nearest zero to the front,
 * rewrites the angles relative to it with makeAnglesRelative, and selection-sorts the range by
 * those angles. Mutating methods change the caller's arrays and points in place, while cloneAll
 * returns new objects.
 */
package com.selverel.geometry;

import com.selverel.libs.bitmap.Preconditions;

public class PointArrays {
    /**
     * Compares squared distances, which rank points the same as true distances without a square
     * root. A strict less-than keeps the earliest of equal candidates, and an empty array returns
     * -1.
     */
    public static int nearestIndex(Vector2D p, Vector2D[] arr) {
        float minDist = Float.MAX_VALUE;
        int iBest = -1;
        for (int i = 0; i < arr.length; i++) {
            float dist = arr[i].distanceSquared(p);
            if (dist < minDist) {
                minDist = dist;
                iBest = i;
            }
        }
        return iBest;
    }

    /**
     * Same search in double precision: with p at (0,0) and arr {(3,4),(1,1),(-1,-1)} the squared
     * distances are 25, 2 and 2, so index 1 is returned.
     */
    public static int nearestIndex(Vector2D2 p, Vector2D2[] arr) {
        double minDist = Double.MAX_VALUE;
        int iBest = -1;
        for (int i = 0; i < arr.length; i++) {
            double dist = arr[i].distanceSquared(p);
            if (dist < minDist) {
                minDist = dist;
                iBest = i;
            }
        }
        return iBest;
    }

    /**
     * Distance comes from Vector2D2.distanceSquared(Vector2D) in double, so the float query point
     * is widened rather than the array narrowed.
     */
    public static int nearestIndex(Vector2D p, Vector2D2[] arr) {
        double minDist = Double.MAX_VALUE;
        int iBest = -1;
        for (int i = 0; i < arr.length; i++) {
            double dist = arr[i].distanceSquared(p);
            if (dist < minDist) {
                minDist = dist;
                iBest = i;
            }
        }
        return iBest;
    }

    /**
     * Scales each point object in place, so every other reference to those points sees the change.
     */
    public static void scale(Vector2D[] arr, float s) {
        for (Vector2D p : arr){
            p.scale(s);
        }
    }

    public static void scale(Vector2D2[] arr, double s) {
        for (Vector2D2 v : arr){
            v.scale(s);
        }
    }

    /**
     * Replaces every slot with a fresh vector and discards whatever objects were there; copyTo
     * needs its destination filled this way first.
     */
    public static void allocate(Vector2D[] arr) {
        for (int i=0; i<arr.length; i++){
            arr[i] = new Vector2D();
        }
    }

    /**
     * For Vector2D2 each new element starts at (0,0).
     */
    public static void allocate(Vector2D2[] arr) {
        for (int i=0; i<arr.length; i++){
            arr[i] = new Vector2D2();
        }
    }

    /**
     * Exact comparison, so -0f counts as zero and NaN as non-zero; an empty array yields true.
     */
    public static boolean allZero(Vector2D[] pts) {
        for (Vector2D p : pts){
            if(p.x != 0f || p.y != 0f){
                return false;
            } 
        }
        return true;
    }
    
    public static boolean allZero(Vector2D2[] pts) {
        for (Vector2D2 p : pts){
            if(p.x != 0.0 || p.y != 0.0){
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the points into a centroid, divides by the count, then averages squared distances to
     * it, so the result is in squared units: points (0,0) and (2,0) give centroid (1,0) and a
     * result of 1.
     */
    public static float meanDistanceFromCentroid(Vector2D[] pts) {
        Vector2D centroid = new Vector2D();
        centroid.set(0f, 0f);
        for (int i = 0; i < pts.length; i++) {
            centroid.add(pts[i]);
        }
        centroid.divide(pts.length);

        float meanDistance = 0f;
        for (int i = 0; i < pts.length; i++) {
            meanDistance += centroid.distanceSquared(pts[i]);
        }
        // With an empty array meanDistance stays 0, and 0f/0 is NaN.
        return meanDistance / pts.length;
    }

    public static double meanDistanceFromCentroid(Vector2D2[] pts) {
        Vector2D2 centroid = new Vector2D2();
        centroid.set(0.0, 0.0);
        for (int i = 0; i < pts.length; i++) {
            centroid.add(pts[i]);
        }
        // divide2 divides both components in place by the count.
        centroid.divide2(pts.length);

        double meanDistance = 0.0;
        for (int i = 0; i < pts.length; i++) {
            meanDistance += centroid.distanceSquared(pts[i]);
        }
        return meanDistance / pts.length;
    }

    /**
     * The float overload still accumulates in a double; a length mismatch is rejected by the check
     * before any distance is summed.
     */
    public static double sumSquaredDistances(Vector2D[] a, Vector2D[] b) {
        double sumSqDist = 0f;
        Preconditions.checkArgument(a.length == b.length, "a & b must be same length");
        for (int i = 0; i < a.length; i++) {
            sumSqDist += a[i].distanceSquared(b[i]);
        }
        return sumSqDist;
    }

    public static double sumSquaredDistances(Vector2D2[] a, Vector2D2[] b) {
        double sumSqDist = 0.0;
        Preconditions.checkArgument(a.length == b.length, "a & b must be same length");
        for (int i = 0; i < a.length; i++) {
            sumSqDist += a[i].distanceSquared(b[i]);
        }
        return sumSqDist;
    }

    /**
     * Calls b's Vector2D2.distanceSquared(Vector2D) so the sum is taken in double; squared
     * distance is symmetric, so swapping the operands leaves the result unchanged.
     */
    public static double sumSquaredDistances(Vector2D[] a, Vector2D2[] b) {
        double sumSqDist = 0.0;
        Preconditions.checkArgument(a.length == b.length, "a & b must be same length");
        for (int i = 0; i < a.length; i++) {
            sumSqDist += b[i].distanceSquared(a[i]);
        }
        return sumSqDist;
    }

    public static double sumSquaredDistances(Vector2D2[] a, Vector2D[] b) {
        // Reuses the overload above with the arguments swapped, relying on that symmetry.
        return sumSquaredDistances(b, a);
    }

    /**
     * copies the first array to the second.
     *
     * @param a is a source array of points
     * @param b is an allocated adjacent array of points, to be filled with
     * deep copies of 'a'
     */
    public static void copyTo(Vector2D[] a, Vector2D[] b) {
        // Every element of b must already be non-null because values are written into the existing
        // objects; other references to b's points see the new values.
        if (a.length != b.length) {
            throw new RuntimeException("Length of array does not match. " + a.length + " vs " + b.length);
        }
        int len = a.length;
        for (int i = 0; i < len; i++) {
            b[i].setFrom(a[i]);
        }
    }

    public static void copyTo(Vector2D2[] a, Vector2D2[] b) {
        if (a.length != b.length) {
            throw new RuntimeException("Length of array does not match. " + a.length + " vs " + b.length);
        }
        int len = a.length;
        for (int i = 0; i < len; i++) {
            // Vector2D2.set copies x and y, so b[i] stays a separate object from a[i].
            b[i].set(a[i]);
        }
    }

    /**
     * Builds a new array whose elements come from each point's copy, so later changes to a's
     * points leave the result as it was.
     */
    public static Vector2D[] cloneAll(Vector2D[] a) {
        int len = a.length;
        Vector2D[] b = new Vector2D[len];
        for (int i = 0; i < len; i++) {
            b[i] = a[i].copy();
        }
        return b;
    }

    public static Vector2D2[] cloneAll(Vector2D2[] a) {
        int len = a.length;
        Vector2D2[] b = new Vector2D2[len];
        for (int i = 0; i < len; i++) {
            // copy3 returns a new Vector2D2 with the same coordinates, through clone or the copy
            // constructor.
            b[i] = a[i].copy3();
        }
        return b;
    }

    /**
     * Normalises (dx, dy) to unit length and picks a formula by quadrant, giving a value in [0,
     * 2π]: (-1,0) gives 0, (-1,1) gives π/4, (0,1) gives π/2, (1,0) gives π, (0,-1) gives 3π/2 and
     * (-1,-1) gives 7π/4. Points on an axis match more than one test, and the first matching
     * branch wins.
     */
    public static double angleOf(double dx, double dy) {
        double len = length(dx, dy);
        dx = dx / len;
        dy = dy / len;
        if (dx >= 0 && dy >= 0) {
            return Math.PI - Math.acos(dx);
        } else if (dx <= 0 && dy >= 0) {
            return Math.asin(dy);
        } else if (dx <= 0 && dy <= 0) {
            return 2 * Math.PI - Math.asin(-dy);
        } else if (dx >= 0 && dy <= 0) {
            return Math.asin(-dy) + Math.PI;
        }
        // Reached for (0,0): dividing by a zero length gives NaN, every comparison above is false,
        // and 0 is returned.
        return 0;
    }

    /**
     * Lowers angleOf's values above π by 2π, so the range becomes (-π, π]: (0,-1) maps from 3π/2
     * to -π/2 while (1,0) stays at π.
     */
    public static double signedAngleOf(double dx, double dy) {
        double v = angleOf(dx, dy);
        if (v > Math.PI) {
            v = v - 2 * Math.PI;
        }
        return v;
    }

    public static double angleOf(Vector2D p) {
        return angleOf(p.x, p.y);
    }

    public static double signedAngleOf(Vector2D p) {
        return signedAngleOf(p.x, p.y);
    }

    public static double angleOf(Vector2D2 p) {
        // Returns the signed form, in (-π, π], like signedAngleOf(Vector2D).
        return signedAngleOf(p.x, p.y);
    }

    /**
     * the vector is updated to to be relative to the first element in the array
     * start with: (a, a', b, c, a'') where angles are further from zero than the first
     * yields: (0, b', c', a')
     */
    public static void makeAnglesRelative(double[] angles) {
        // Needs at least one element. Each later angle becomes its offset from angles[0], wrapped
        // into [0, 2π), and the first becomes 0: with angles[0] = -0.2, 0.3 becomes 0.5, while
        // with angles[0] = 0.5, -0.5 is lifted to 2π - 0.5 and becomes 2π - 1.
        double angle0 = angles[0];
        double delta;
        for (int i = 1; i < angles.length; i++) {
            double angle = angles[i];
            delta = 0;
            if (angle0 > 0) {
                if (angle < 0) {
                    angle = 2 * Math.PI + angle;
                }
                delta = angle - angle0;
            } else {
                if (angle < angle0) {
                    angle = 2 * Math.PI + angle;
                }
                delta = angle - angle0;
            }
            // Final wrap for angles still below a positive reference: 0.2 against angle0 = 0.5
            // gives -0.3 and then 2π - 0.3.
            if (delta < 0) {
                delta = 2 * Math.PI + delta;
            }
            angles[i] = delta;
        }
        angles[0] = 0;
    }

    /**
     * Sorts the whole array around the center of its bounding box.
     */
    public static void sortByAngle(Vector2D[] arr) {
        sortByAngle(arr, 0, arr.length, CenterMode.RECTANGLE);
    }

    public static void sortByAngle(Vector2D2[] arr) {
        sortByAngle(arr, 0, arr.length, CenterMode.RECTANGLE);
    }

    public static void sortByAngle(Vector2D[] arr, int start, int ct) {
        sortByAngle(arr, start, ct, CenterMode.RECTANGLE);
    }

    public static void sortByAngle(Vector2D2[] arr, int start, int ct) {
        sortByAngle(arr, start, ct, CenterMode.RECTANGLE);
    }

    /**
     * Reorders arr[start, start+ct) in place by angle around a center; arr[start] must exist
     * because the extents are seeded from it. The center is the point mean for AVERAGE, or the
     * middle of the bounding box for RECTANGLE, which overwrites the mean: for (0,0), (4,0) and
     * (0,2) the mean is (4/3, 2/3) but the box center is (2,1).
     */
    public static void sortByAngle(Vector2D[] arr, int start, int ct, CenterMode centerMode) {
        // find the centroid.
        Vector2D center = new Vector2D();
        center.setZero();
        float top;
        float bottom;
        float right;
        float left;

        // find the left and right furthest elements
        int s = start;
        int e = s + ct;
        left = arr[s].x;
        right = arr[s].x;
        top = arr[s].y;
        bottom = arr[s].y;

        for (int i = start; i < e; i++) {
            if (arr[i].x < left) {
                left = arr[i].x;
            }
            if (arr[i].x > right) {
                right = arr[i].x;
            }
            if (arr[i].y < bottom) {
                bottom = arr[i].y;
            }
            if (arr[i].y > top) {
                top = arr[i].y;
            }
            center.add(arr[i]);
        }

        center.divide(ct);

        // Any other value, null included, keeps the mean computed above.
        if (centerMode == CenterMode.RECTANGLE) {
            center.x = left + right;
            center.y = top + bottom;
            center.divide(2);
        }

        // pAngle is indexed from 0 while arr is indexed from start, hence the i-start offsets
        // below.
        double[] pAngle = new double[ct];

        // create the angles around the center
        Vector2D p = new Vector2D();
        for (int i = 0; i < ct; i++) {
            // find the offset from the center.
            p.setDifference(arr[start + i], center);
            p.y = -p.y; // invert y because positive is downwards
            // Signed angles place the point closest to the zero direction, from either side,
            // nearest zero in absolute value.
            pAngle[i] = signedAngleOf(p);
        }

        // swap the index with the one with the lowest angle (closest to zero)
        int iNear = start;
        // Finds the point with the smallest absolute signed angle; on ties the earliest stays.
        for (int i = start; i < e; i++) {
            if (Math.abs(pAngle[i-start]) < Math.abs(pAngle[iNear-start])) {
                iNear = i;
            }
        }

        // The angle is swapped along with its point, so pAngle[0] is the reference that
        // makeAnglesRelative measures everything from.
        if (iNear != start) {
            Vector2D tPt = arr[start];
            arr[start] = arr[iNear];
            arr[iNear] = tPt;
            double tAngle = pAngle[0];
            pAngle[0] = pAngle[iNear-start];
            pAngle[iNear-start] = tAngle;
        }

        // After this the front point has angle 0 and every other lies in [0, 2π), so the strict
        // comparison below never displaces the front point.
        makeAnglesRelative(pAngle);

        {
            // Selection sort: each pass finds the smallest remaining relative angle and swaps it,
            // with its point, into position i, in quadratic time in ct. The strict comparison
            // picks the earlier of equal angles in a pass, though swaps can still reorder ties.
            for (int i = start; i < e; i++) {
                // find the next closest to zero
                int iRes = i;
                for (int j = i; j < e; j++) {
                    if (pAngle[j-start] < pAngle[iRes-start]) {
                        iRes = j;
                    }
                }
                if (i != iRes) {
                    Vector2D resTemp = arr[i];
                    arr[i] = arr[iRes];
                    arr[iRes] = resTemp;
                    double angleTemp = pAngle[i-start];
                    pAngle[i-start] = pAngle[iRes-start];
                    pAngle[iRes-start] = angleTemp;
                }
            }
        }

    }

    /**
     * Same algorithm for Vector2D2 in double precision; angleOf(Vector2D2) already returns the
     * signed angle, so the angles share the float version's range.
     */
    public static void sortByAngle(Vector2D2[] arr, int start, int ct, CenterMode centerMode) {
        // find the centroid.
        Vector2D2 center = new Vector2D2();
        center.zero();
        double top;
        double bottom;
        double right;
        double left;

        // find the left and right furthest elements
        int s = start;
        int e = s + ct;
        left = arr[s].x;
        right = arr[s].x;
        top = arr[s].y;
        bottom = arr[s].y;

        for (int i = start; i < e; i++) {
            if (arr[i].x < left) {
                left = arr[i].x;
            }
            if (arr[i].x > right) {
                right = arr[i].x;
            }
            if (arr[i].y < bottom) {
                bottom = arr[i].y;
            }
            if (arr[i].y > top) {
                top = arr[i].y;
            }
            center.add(arr[i]);
        }

        // divide2 is Vector2D2's in-place division by a scalar.
        center.divide2(ct);
        if (centerMode == CenterMode.RECTANGLE) {
            center.x = left + right;
            center.y = top + bottom;
            center.divide2(2);
        }

        double[] pAngle = new double[ct];

        // create the angles around the center
        Vector2D2 p = new Vector2D2();
        for (int i = 0; i < ct; i++) {
            // find the offset from the center.
            p.setToDifference(arr[start + i], center);
            p.y = -p.y; // invert y because positive is downwards
            pAngle[i] = angleOf(p);
        }

        // swap the index with the one with the lowest angle (closest to zero)
        int iNear = start;
        for (int i = start; i < e; i++) {
            if (Math.abs(pAngle[i-start]) < Math.abs(pAngle[iNear-start])) {
                iNear = i;
            }
        }

        if (iNear != start) {
            Vector2D2 tPt = arr[start];
            arr[start] = arr[iNear];
            arr[iNear] = tPt;
            double tAngle = pAngle[0];
            pAngle[0] = pAngle[iNear-start];
            pAngle[iNear-start] = tAngle;
        }

        makeAnglesRelative(pAngle);

        {
            for (int i = start; i < e; i++) {
                // find the next closest to zero
                int iRes = i;
                for (int j = i; j < e; j++) {
                    if (pAngle[j-start] < pAngle[iRes-start]) {
                        iRes = j;
                    }
                }
                if (i != iRes) {
                    Vector2D2 resTemp = arr[i];
                    arr[i] = arr[iRes];
                    arr[iRes] = resTemp;
                    double angleTemp = pAngle[i-start];
                    pAngle[i-start] = pAngle[iRes-start];
                    pAngle[iRes-start] = angleTemp;
                }
            }
        }

    }

    public enum CenterMode {
        AVERAGE, RECTANGLE
    }

    /**
     * Euclidean length of (dx, dy), used by angleOf to normalise.
     */
    public static double length(double dx, double dy) {
        return Math.sqrt(dx*dx + dy*dy);
    }

}
