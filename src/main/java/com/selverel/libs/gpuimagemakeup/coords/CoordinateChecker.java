package com.selverel.libs.gpuimagemakeup.coords;

public class CoordinateChecker {
    /**
     * @param coords float array with alternating x and y values
     * @return true if all (x,y) are the same point
     */
    public static boolean isAllSamePoint(float coords[]) {
        // A null array gives false, and a single (x, y) pair gives true.
        boolean isAllSame = false;
        if (coords != null) {
            float initialX = coords[0];
            float initialY = coords[1];

            isAllSame = true;

            // if any points are different from the initial point,
            // then isAllSame = false
            for (int i = 0; i < coords.length; i += 2) {
                if (coords[i] != initialX || coords[i + 1] != initialY) {
                    isAllSame = false;
                }
            }
        }

        return isAllSame;
    }
}
