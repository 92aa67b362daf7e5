/*
 * A mutable float 2D vector for landmark geometry: most operations change x and y in place, and
 * sub, diff, add and scale return this so calls can chain, while newCopy and the copy constructor
 * give a separate instance. Converters move between vectors and flat x,y float or double arrays,
 * Android Point and MotionEvent coordinates, and the toString text that fromString reads back.
 * equals compares coordinates exactly, and the tolerance overload compares squared distance
 * instead.
 */
package com.selverel.MFELiveMakeup.Utils;

import android.graphics.Point;
import android.view.MotionEvent;

import com.selverel.geometry.MathUtils;
import com.selverel.geometry.Vector2D2;

import java.io.Serializable;

/*
 * Simple (x,y) float-based vector class
 */
public class Vector2DC implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Public and not final, so changing it alters what normalize skips for every instance.
	 */
	public static float			EPSILON				= 1e-07f;
	public float				x;
	public float				y;
	public Vector2DC() {
		this.x = 0;
		this.y = 0;
	}
	public Vector2DC(Vector2DC v) {
		this.x = v.x;
		this.y = v.y;
	}
	public Vector2DC(Vector2D2 v) {
		this.x = (float) v.x;
		this.y = (float) v.y;
	}
	public Vector2DC(float x, float y) {
		this.x = x;
		this.y = y;
	}
	public Vector2DC(float data[]) {
		this(data[0], data[1]);
	}
	public Vector2DC(Point point) {
		// x is cast explicitly and y is widened from int implicitly; both end up as float.
		this((float) point.x, point.y);
	}
	
	/**
	 * Exact float comparison, so -0.0 equals 0.0 but NaN never equals itself. hashCode is
	 * overridden to match, so hashed collections match equal vectors.
	 */
	public boolean equals(Vector2DC v) {
		return (v.x == x && v.y == y);
	}
	
	@Override
	public boolean equals(Object o) {
		// instanceof rejects null and every other type, including Vector2D2.
		if (!(o instanceof Vector2DC))
			return false;
		return equals((Vector2DC) o);
	}

	@Override
	public int hashCode() {
		// Adding 0.0f maps -0.0f to 0.0f, matching the == comparison in equals.
		return 31 * Float.floatToIntBits(x + 0.0f) + Float.floatToIntBits(y + 0.0f);
	}
	/**
	 * The maximums come before the minimums in the parameter list.
	 */
	public void clamp(float xMax, float yMax, float xMin, float yMin) {
		x = MathUtils.clamp(x, xMin, xMax);
		y = MathUtils.clamp(y, yMin, yMax);
	}
	
	public static boolean isFinite(float a) {
		return !Float.isInfinite(a) && !Float.isNaN(a);
	}
	public boolean isFinite() {
		return isFinite(x) && isFinite(y);
	}
	public boolean equals(Vector2DC v, float tolerance) {
		// Compares squared distance with tolerance, so tolerance is in squared units: vectors 0.1
		// apart need a tolerance of at least 0.01.
		float dx = x - v.x, dy = y - v.y;
		return dx * dx + dy * dy <= tolerance;
	}
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	public void set(Vector2DC v) {
		set(v.x, v.y);
	}
	public void set(Vector2D2 v) {
		set((float) v.x, (float) v.y);
	}
	public void zero() {
		x = y = 0;
	}
	
	public void normalize() {
		float len = length();
		// Vectors shorter than EPSILON, including the zero vector, are left unchanged instead of
		// being divided by a near-zero length.
		if (len < EPSILON)
			return;
		x /= len;
		y /= len;
	}
	
	public float dot(Vector2DC v) {
		return x * v.x + y * v.y;
	}
	
	/**
	 * The z component of the 3D cross product: positive when v turns counterclockwise from this in
	 * a y-up frame, and zero when the two are parallel.
	 */
	public float cross(Vector2DC v) {
		return x * v.y - y * v.x;
	}
	public static void memcpy(Vector2DC[] dst, Vector2DC[] src, int offset, int size) {
		// Copies src[offset..offset+size-1] into dst[0..size-1] through set, so those dst slots
		// must already hold vectors.
		int e = offset + size;
		for (int i = offset; i < e; i++)
			dst[i - offset].set(src[i]);
	}
	public Vector2DC sub(Vector2DC v) {
		// Overwrites this with this - v and returns it; diff likewise overwrites the receiver with
		// a - b.
		return diff(this, v);
	}
	public Vector2DC diff(Vector2DC a, Vector2DC b) {
		x = a.x - b.x;
		y = a.y - b.y;
		return this;
	}
	public float dis2() {
		return x * x + y * y;
	}
	public void event(MotionEvent e) {
		x = e.getX();
		y = e.getY();
	}
	public float dis2(Vector2DC v) {
		float dx = v.x - x, dy = v.y - y;
		return dx * dx + dy * dy;
	}
	public float length() {
		return (float) Math.sqrt(dis2());
	}
	public float dis(Vector2DC v) {
		return (float) Math.sqrt(dis2(v));
	}
	/**
	 * Replaces this with v - this, the vector from this point to v.
	 */
	public void to(Vector2DC v) {
		set(v.x - x, v.y - y);
	}
	public void move(Vector2DC v) {
		add(v);
	}
	public void move(float dx, float dy) {
		x += dx;
		y += dy;
	}
	/**
	 * Adds v divided by f, so f = 2 moves by half of v and f = 0 yields infinite or NaN
	 * coordinates.
	 */
	public void move(Vector2DC v, float f) {
		set(x + v.x / f, y + v.y / f);
	}
	public Vector2DC add(Vector2DC v) {
		set(v.x + x, v.y + y);
		return this;
	}
	public Vector2DC scale(float f) {
		x *= f;
		y *= f;
		return this;
	}
	public void divide(float f) {
		x /= f;
		y /= f;
	}
	public static void scale(Vector2DC[] vs, float f) {
		for (int n = 0; n < vs.length; n++) {
			vs[n].x *= f;
			vs[n].y *= f;
		}
	}
	public float[] toFloatArray() {
		return new float[] { this.x, this.y };
	}
	public static float[] toFloats(Vector2DC[] vs) {
		// e is inclusive, so vs.length - 1 covers every vector and an empty array yields an empty
		// result.
		return toFloats(vs, 0, vs.length - 1);
	}
	public static float[] toFloats(Vector2DC[] vs, int b, int e) {
		float[] data = new float[2 * (e - b + 1)];
		for (int n = b; n <= e; n++) {
			data[2 * (n - b)] = vs[n].x;
			data[2 * (n - b) + 1] = vs[n].y;
		}
		return data;
	}
	
	public static Vector2DC[] toVector2Ds(float[] data) {
		// Reads consecutive floats as (x,y) pairs, so the length must be even.
		Vector2DC[] vs = new Vector2DC[data.length / 2];
		for (int n = 0; n < data.length; n += 2) {
			Vector2DC v = new Vector2DC();
			v.x = data[n];
			v.y = data[n + 1];
			vs[n / 2] = v;
		}
		return vs;
	}
	
	public static Vector2DC[] toVector2Ds(double[] data) {
		Vector2DC[] vs = new Vector2DC[data.length / 2];
		for (int n = 0; n < data.length; n += 2) {
			Vector2DC v = new Vector2DC();
			v.x = (float) data[n];
			v.y = (float) data[n + 1];
			vs[n / 2] = v;
		}
		return vs;
	}
	public static Vector2DC[] toVector2Ds(Vector2D2[] data) {
		Vector2DC[] vs = new Vector2DC[data.length];
		for (int n = 0; n < data.length; n++)
			vs[n] = new Vector2DC(data[n]);
		return vs;
	}
	@Override
	public String toString() {
		return "Vector(" + x + ", " + y + ")";
	}
	public Vector2DC newCopy() {
		return new Vector2DC(this);
	}
	
	public void fromString(String st) {
		// Every run of characters other than digits, '.' and '-' becomes a space, so "Vector(1.5,
		// 2)" yields two parts; leading and trailing separators are trimmed away before splitting.
		String str = st.replaceAll("[^0-9\\.-]+", " ") .replaceAll("  ", " ").trim();
		
		// Exactly two numbers are required, so toString output such as "Vector(1.5, 2.0)" reads
		// back; parseFloat still throws NumberFormatException on a part such as a lone "-".
		String[] parts = str.split(" ");
		if (parts.length != 2) {
			throw new RuntimeException("Couldn't convert string to Vector2D '" + st + "'. Number of parts: " + parts.length);
		}
		x = Float.parseFloat(parts[0]);
		y = Float.parseFloat(parts[1]);
	}
}
