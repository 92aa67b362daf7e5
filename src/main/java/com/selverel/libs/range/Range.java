/*
 * Interval of doubles with clamping and linear mapping to and from [0,1]; nothing enforces min <=
 * max.
 */
package com.selverel.libs.range;

import java.io.Serializable;

public class Range implements Serializable {
	private static final long serialVersionUID = 1L;
	public double min, max; 
	public Range() {
		min = 0;
		max = 0;
	}
	
	public Range(double min, double max) {
		this.min = min;
		this.max = max;
	}
	
	/**
	 * NaN fails all three comparisons and reaches the throw.
	 */
	public double clamp(double t) {
		if (t < min) {
			t = min;
		}
		else if (t > max) {
			t = max;
		}
		else if (t >= min && t <= max) {
			// NOOP
		}
		else {
			throw new IllegalArgumentException("x is strange "+t); // check for nan etc
		}
		return t;
	}
	
	/**
	 * Example: [10,20] with s 0.5 gives 15.
	 */
	public double lerp(double s) {
		return (max-min)*s+min;
	}
	
	/**
	 * Inverse of lerp; with min equal to max this divides by zero.
	 */
	public double normalize(double s) {
		return (s-min)/(max-min);
	}
	
	public void copyFrom(Range r) {
		min = r.min;
		max = r.max;
	}
	
	public void setBounds(double min2, double max2) {
		min = min2;
		max = max2;
	}
}
