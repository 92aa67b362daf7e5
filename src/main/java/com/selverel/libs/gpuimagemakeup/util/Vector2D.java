/*
 * Mutable 2D float vector with in-place arithmetic, distance and length helpers, conversions to
 * and from interleaved float and double arrays and Vector2D2, and a text parser. Most mutators
 * change this object, and some also return it for chaining, so a caller that needs the old value
 * copies it first with copy or the copy constructor. equals and hashCode both use exact float
 * comparison and treat 0 and -0 as equal.
 */
package com.selverel.libs.gpuimagemakeup.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.selverel.geometry.MathUtils;
import com.selverel.geometry.Vector2D2;

import java.io.Serializable;

public class Vector2D implements Serializable
{
	private static final long serialVersionUID = 1L;
	public float x,y;
	/**
	 * Public and non-final, so changing it alters the cut-off that normalize uses for every
	 * instance.
	 */
	public static float EPSILON = .0000001f;

	public Vector2D() {
		x = y = 0;
	}

	public Vector2D(Vector2D vec) {
		x = vec.x;
		y = vec.y;
	}
	public Vector2D(Vector2D2 vec) {
		x = (float) vec.x;
		y = (float) vec.y;
	}

	public Vector2D(float xx, float yy) {
		x=xx; y=yy;
	}
	
	public Vector2D(float[] vec) {
		this(vec[0],vec[1]);
	}

	public Vector2D(Point pt) {
		this(pt.x,pt.y);
	}

	/**
	 * Exact comparison with no EPSILON tolerance; a NaN component never matches.
	 */
	public boolean equalsVector(Vector2D vec) {
		return  vec.x == x && vec.y == y;
	}

	/**
	 * hashCode is overridden to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Vector2D)
			return equalsVector((Vector2D) obj);
		return false;
	}

	@Override
	public int hashCode() {
		// Adding 0.0f maps -0.0f to 0.0f, matching the == comparison in equalsVector.
		return 31 * Float.floatToIntBits(x + 0.0f) + Float.floatToIntBits(y + 0.0f);
	}

	public void lerpTowards(float maxx, float maxy, float minx, float miny)
	{
		x = MathUtils.clamp(x, minx, maxx);
		y = MathUtils.clamp(y, miny, maxy);
	}

	public static boolean isFiniteValue(float val)
	{
	    return !(Float.isInfinite(val) || Float.isNaN(val));
	}

    /**
     * False if either component is NaN or infinite.
     */
    public boolean isFinite()
    {
        return isFiniteValue(x) && isFiniteValue(y);
    }

	public boolean isWithinDistance(Vector2D vect2, float maxDist)
	{
		float dx = x - vect2.x;
		float dy = y - vect2.y;
		return (dx*dx + dy*dy <= maxDist);
	}

    public void set(float xx, float yy) {
        x = xx;
        y = yy;
    }

	public void copyFrom(Vector2D other) {
		set(other.x, other.y);
	}

	public void setFrom(Vector2D2 vec) {
		set((float) vec.x, (float) vec.y);
	}
	
	public void setZero() {
		x=y=0;
	}
	
	/**
	 * A vector shorter than EPSILON, including zero, is left unchanged instead of being divided by
	 * a near-zero length.
	 */
	public void normalize() {
		float len = length();
		if (len >= EPSILON) {
			x/=len;
			y/=len;
		}
	}
	
	public float dot(Vector2D o) {
		return (o.x*x) + (o.y*y);
	}
	
	public float cross(Vector2D o) {
		return x*o.y - y*o.x;
	}
	
	/**
	 * Copies arrFrom[start] through arrFrom[start+length-1] by value into arrTo starting at index
	 * 0; each target slot must already hold a Vector2D.
	 */
	public static void copyVectors(Vector2D[] arrTo, Vector2D[] arrFrom, int start, int length) {
		int last = start + length;
		for (int i=start; i< last; i++) arrTo[i-start].copyFrom(arrFrom[i]);
	}
	
	/**
	 * Stores v1 - v2 in this. v1 or v2 may be this, because each component is read before it is
	 * written.
	 */
	public Vector2D setDifference(Vector2D v1, Vector2D v2) {
		x = v1.x - v2.x;
		y = v1.y - v2.y;
		return this;
	}
	
	/**
	 * Changes this in place to this - other and returns it.
	 */
	public Vector2D subtract(Vector2D other) {
		return setDifference(this, other);
	}
	
	
	public float lengthSquared() {
		return x*x+y*y;
	}


	public void setFromMotionEvent(MotionEvent e) {
		x = e.getX();
		y = e.getY();
	}

	public float distanceSquared(Vector2D dest) {
		float dx = dest.x - x;
		float dy = dest.y - y;
		return dx*dx + dy*dy;
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}
	
	public float distance(Vector2D dest) {
		return (float) Math.sqrt(distanceSquared(dest));
	}
	
	/**
	 * Writes other minus this into this: going from (1,2) to (4,6) gives (3,4).
	 */
	public void setDeltaFrom(Vector2D other) {
		set(other.x-x, other.y-y);
	}


	public void accumulate(Vector2D vec) {
		add(vec);
	}
	
	public void translate(float xx, float yy) {
		x+=xx; y+=yy;
	}
	
	/**
	 * Adds v divided by denominator to each component; a zero denominator gives infinite or NaN
	 * components.
	 */
	public void addQuotient(Vector2D v, float denominator) {
		set(x+ (v.x/ denominator), y+ (v.y/ denominator));
	}

	public Vector2D add(Vector2D vec) {
		set(vec.x+x, vec.y+y);
		return this;
	}

	public Vector2D scale(float m) {
		x*=m;
		y*=m;
		return this;
	}
	
	public void divide(float d) {
		x/=d;
		y/=d;
	}

	
	public static void scaleAll(Vector2D[] arr, float m) {
		for (int i=0; i<arr.length; i++) {
			arr[i].x *= m;
			arr[i].y *= m;
		}
	}
	
	public float[] toArray() {
		return new float[] {x,y};
	}
	
	public static float[] toFloatArray(Vector2D[] v) {
		return toFloatArrayRange(v, 0, v.length-1);
	}
	
	/**
	 * Both bounds are inclusive: a=1 and b=3 give six floats from v[1] through v[3]. toFloatArray
	 * passes 0 and length-1, so an empty array gives an empty result.
	 */
	public static float[] toFloatArrayRange(Vector2D[] v, int a, int b) {
		float [] ret = new float[(b-a+1)*2];
		for (int i=a; i<=b; i++) {
			ret [2*(i-a)] = v[i].x;
			ret [2*(i-a) + 1] = v[i].y;
		}
		return ret;
	}
	
	/**
	 * Reads x,y pairs; an odd length throws when the loop reaches the missing final y.
	 */
	public static Vector2D[] fromFloatArray(float[] arr) {
		Vector2D[] ret = new Vector2D[arr.length / 2];
		
		for (int i=0; i < arr.length; i+=2) {
			Vector2D vec = new Vector2D();
			vec.x = arr[i];
			vec.y = arr[i+1];
			ret[i/2] = vec;
		}
		return ret;
	}
	
	public static Vector2D[] fromDoubleArray(double[] arr) {
		Vector2D[] ret = new Vector2D[arr.length / 2];

		for (int i=0; i < arr.length; i+=2) {
			Vector2D vec = new Vector2D();
			vec.x = (float) arr[i];
			vec.y = (float) arr[i+1];
			ret[i/2] = vec;
		}
		return ret;
	}

	/**
	 * Narrows each double coordinate to float.
	 */
	public static Vector2D[] fromPoints(Vector2D2[] vertices) {
		Vector2D[] ret = new Vector2D[vertices.length];

		for (int i=0; i < ret.length; i++) {
			ret[i] = new Vector2D(vertices[i]);
		}

		return ret;
	}
	
	
	@Override
	public String toString() {
		return "Vector(" + x + ", "+ y + ")";
	}
	
	public Vector2D copy() {
		return new Vector2D(this);
	}
	
	/**
	 * Every run of characters other than digits, '.' and '-' becomes a single space, so "(1.5,
	 * -2)" parses to 1.5 and -2. Spaces left by leading or trailing text are trimmed before
	 * splitting.
	 */
	public void parse(String str) {
		// s.length counts tokens, so "1,2,3" gives three tokens and throws. A token that is only
		// '-' or '.' reaches parseFloat and throws NumberFormatException.
		String[] s = str.replaceAll("[^0-9\\.-]+", " ").replaceAll("  ", " ").trim().split(" ");
		if (s.length == 2) {
			x = Float.parseFloat(s[0]);
			y = Float.parseFloat(s[1]);
		}
		else throw new RuntimeException("Couldn't convert string to Vector2D '" + str + "'. Number of parts: " + s.length);
	}



}
