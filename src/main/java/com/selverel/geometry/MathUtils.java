/*
 * Static helpers for clamping in three numeric types with bounds in either order, checking that
 * doubles are finite, comparing within a tolerance, testing whether an int is a whole power of a
 * base, and finding the coefficient of variation of a set of values.
 */
package com.selverel.geometry;

/**
 * Numeric helpers. The clamp bounds may be given in either order: callers pass (value, min, max)
 * and (value, max, min).
 */
public class MathUtils {

	public static int clamp(int value, int bound1, int bound2) {
		// Sorting the bounds first allows either order: clamp(15, 10, 0) uses 0 and 10, so min(10,
		// 15) is 10 and max(0, 10) gives 10.
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	public static float clamp(float value, float bound1, float bound2) {
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	public static double clamp(double value, double bound1, double bound2) {
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	public static boolean allFinite(double... values) {
		for (double v : values) {
			if (Double.isNaN(v) || Double.isInfinite(v))
				return false;
		}
		return true;
	}

	public static boolean withinTolerance(double a, double b, double tolerance) {
		// The tolerance is inclusive, and a NaN on either side gives false.
		return Math.abs(a - b) <= tolerance;
	}

	/**
	 * True when value is base raised to a whole power of zero or more.
	 */
	public static boolean isPowerOf(int base, int value) {
		// 1 counts as base^0; for base 3, 27 divides down to 9, 3 and 1 and gives true, while 12
		// stops at 4 and gives false.
		if (value < 1)
			return false;
		while (value % base == 0)
			value /= base;
		return value == 1;
	}

	/**
	 * Standard deviation over mean of the values.
	 */
	public static double coefficientOfVariation(double... values) {
		double mean = 0;
		for (double v : values)
			mean += v;
		// This divides by n, the population form: values 2 and 4 give mean 3, variance 1 and a
		// result of 1/3; an empty array gives NaN.
		mean /= values.length;
		double variance = 0;
		for (double v : values)
			variance += (v - mean) * (v - mean);
		variance /= values.length;
		return Math.sqrt(variance) / mean;
	}
}
