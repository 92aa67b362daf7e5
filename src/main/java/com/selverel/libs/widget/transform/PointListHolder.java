/*
 * setPoints calls copyFrom on the held polygon rather than replacing it. getPoints therefore keeps
 * returning the same object.
 */
package com.selverel.libs.widget.transform;

import com.selverel.geometry.Polygon;

public class PointListHolder {
	Polygon points = new Polygon();
	
	public Polygon getPoints() {
		return points;
	}

	public void setPoints(Polygon points) {
		this.points.copyFrom(points);
	}

	public void reset() {
		// default does nothing
	}
}
