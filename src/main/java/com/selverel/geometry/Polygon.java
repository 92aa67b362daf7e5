/*
 * Stores a polygon as parallel x and y arrays with a cached point count, and answers bounds,
 * point-averaging and point-in-polygon queries against them. Points arrive either by copying
 * caller arrays through setPoints or by unpacking Vector2D input; both paths end in assign, which
 * sets count from the x array.
 */
package com.selverel.geometry;

import android.graphics.RectF;

/** 
 * Represents a 2D shape. */
public class Polygon {
	public Polygon(double[] xs, double[] ys) {
		setPoints(xs, ys);
	}
	
	public Polygon() {}
	
	public void copyFrom(Polygon p) {
		setPoints(p.xs, p.ys);
	}
	
	/**
	 * Every point starts at 0,0 until setPoint fills it, and both arrays have exactly count
	 * entries.
	 */
	public Polygon(int pointCount) {
		count = pointCount;
		this.ys = new double[count];
		this.xs = new double[count];
	}
	
	public Polygon(Vector2D[] vectors) {
		setFromVectors(vectors);
	}
	
	public void setFromVectors(Vector2D[] vectors) {
		double[] xs, ys;
		// The existing arrays are overwritten in place only when their length matches, which
		// avoids a new allocation on repeated calls with the same number of points.
		if (this.xs == null || this.xs.length != vectors.length) {
			xs = new double[vectors.length];
			ys = new double[vectors.length];
		} else {
			xs = this.xs;
			ys = this.ys;
		}
		for (int i = 0; i < vectors.length; i++) {
			xs[i] = vectors[i].x;
			ys[i] = vectors[i].y;
		}
		assign(xs, ys, false);
	}
	
	public void setPoints(double[] xPoints, double[] yPoints) {
		if (xPoints.length != yPoints.length)
			throw new RuntimeException("y points must be same amount as x points");
		assign(xPoints, yPoints, true);
	}
	
	/**
	 * With makeCopy false the polygon keeps the passed arrays themselves, so any later writes to
	 * them change the polygon.
	 */
	private void assign(double[] xs, double[] ys, boolean makeCopy) {
		if (makeCopy) {
			this.xs = new double[xs.length];
			this.ys = new double[ys.length];
			for (int i = 0; i < this.xs.length; i++) {
				this.xs[i] = xs[i];
				this.ys[i] = ys[i];
			}
		} else {
			this.xs = xs;
			this.ys = ys;
		}
		count = this.xs.length;
	}
	
	public void setPoint(double x, double y, int index) {
		this.xs[index] = x;
		this.ys[index] = y;
	}
	
	public double getX(int index) {
		return xs[index];
	}
	
	public double getY(int index) {
		return ys[index];
	}
	
	public int size() {
		return count;
	}
	
	public void getBounds(RectF r) {
		// Seeding from the first point means at least one point is required, and top ends as the
		// largest y while bottom ends as the smallest.
		double left = xs[0], top = ys[0], right = left, bottom = top;
		for (int i = 0; i < count; i++) {
			if (right < xs[i]) right = xs[i];
			if (left > xs[i]) left = xs[i];
			if (top < ys[i]) top = ys[i];
			if (bottom > ys[i]) bottom = ys[i];
		}
		r.set((float)left, (float)top, (float)right, (float)bottom);			
	}
	
	/**
	 * Stores the average of all points in the given vector. */
	public void writePath(Vector2D2 point) {
		point.zero();
		for (int i = 0; i < count; i++) {
			point.offset(xs[i], ys[i]);
		}
		point.divide2(count);
	}
	
	public boolean contains(double x, double y) {
		boolean oddNodes = false;
		// Even-odd test where j trails i, so each pass checks the edge from j to i, starting with
		// the closing edge from the last point to the first.
		for (int i = 0, j = count - 1; i < count; j = i++) {
			// An edge counts only when it straddles y with one end strictly below, which skips
			// horizontal edges and keeps the divisor below nonzero.
			if ((ys[i] < y && ys[j] >= y) || (ys[j] < y && ys[i] >= y)) {
				// Example: edge (0,0)-(0,10) against point (5,5) crosses y at x 0, which lies left
				// of 5, so the flag flips.
				if (xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]) < x) 
					oddNodes = !oddNodes;
			}
		}
		return oddNodes;
	}
	
	public boolean containsAll(Polygon p) {
		for (int i = 0; i < p.ys.length; i++) {
			if (!this.contains(p.xs[i], p.ys[i])) 
				return false;
		}
		return true;
	}	 
	
	private int count;

	double[] ys;
	
	double[] xs;
}
