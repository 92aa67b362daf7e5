/*
 * Mutable 2D vector holding double x and y; most mutators change this object and return it for
 * chaining. The VectorArithmetic overrides cast their Arithmetic argument to Vector2D2 and forward
 * to the typed methods, so another Arithmetic type raises ClassCastException. Static helpers
 * convert between vector arrays and flat x,y double arrays and copy ranges into pre-allocated
 * arrays.
 */
package com.selverel.geometry;

import android.graphics.Point;
import android.view.MotionEvent;

import com.selverel.libs.vector.Arithmetic;
import com.selverel.libs.vector.Scalable;
import com.selverel.libs.vector.VectorArithmetic;

import java.io.Serializable;

/**
 * Stores as a Double
 */
public class Vector2D2 implements VectorArithmetic, Serializable {

    @Override
    public Arithmetic copy() {
        return copy3();
    }
    
    @Override
    public Arithmetic add(Arithmetic b) {
        return add((Vector2D2)b);
    }

    @Override
    public Arithmetic multiply(Arithmetic b) {
        return multiply((Vector2D2)b);
    }

    @Override
    public Arithmetic subtract(Arithmetic b) {
        return subtract((Vector2D2)b);
    }

    @Override
    public Scalable divide(double v) {
        return divideBy(v);
    }

    @Override
    public Arithmetic divide(Arithmetic b) {
        return multiplyElementwise((Vector2D2)b);
    }
    
    @Override
    public Scalable multiply(double v) {
        return scaleBy(v);
    }

    @Override
    public Arithmetic set(Arithmetic b) {
        return set((Vector2D2)b);
    }
    
    
	private static final long serialVersionUID = 1L;
	public double x;
	public double y;


	public Vector2D2() {
		this.x = 0;
		this.y = 0;
	}

	/**
	 * Widens a float Vector2D's coordinates to double.
	 */
	public Vector2D2(Vector2D v) {
		this.x = v.x;
		this.y = v.y;
	}
	public Vector2D2(Vector2D2 v) {
		this.x = v.x;
		this.y = v.y;
	}

	public Vector2D2(double x, double y) {
		this.x = x;
		this.y = y;
	}
    
    public Vector2D2(double[] xy) {
        this(xy[0], xy[1]);
    }
    
    /**
     * Takes the integer coordinates of an android.graphics.Point.
     */
    public Vector2D2(Point pt) {
        this(pt.x, pt.y);
    }
    
    /**
     * Exact comparison, so values differing only by rounding are unequal and NaN never matches.
     */
    public boolean isEqualTo(Vector2D2 v) {
       return(v.x == x && v.y == y);
    }
    
    /**
     * The tolerance is compared against the squared distance: points 3 apart need a tolerance of
     * at least 9.
     */
    public boolean isWithin(Vector2D2 v, double tolerance){
        double dx = x-v.x;
        double dy = y-v.y;
        return (dx*dx + dy*dy <= tolerance);
    }

    /**
     * Arguments come maxima first, but are passed on to MathUtils.clamp as value, minimum,
     * maximum.
     */
    public void clamp(double maxX, double maxY, double minX, double minY){
        x = MathUtils.clamp(x, minX, maxX);
        y = MathUtils.clamp(y, minY, maxY);
    }
    
	public Vector2D2 set(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}

    public Vector2D2 set(Vector2D2 v) {
		this.set(v.x, v.y);
        return this;
    }
    
    public Vector2D2 set(Vector2D v) {
        this.set(v.x, v.y);
        return this;
    }
	
	public void zero() {
		y = x = 0.0;
	}
    
    /**
     * a or b may be this object, as subtract does, since each component is read before it is
     * written.
     */
    public void setToDifference(Vector2D2 a, Vector2D2 b){
        x = a.x - b.x;
        y = a.y - b.y;
    }
    
    public Vector2D2 subtract (Vector2D2 v) {
        setToDifference(this, v);
        return this;
    }
    
    public double lengthSquared(){
        return x*x + y*y;
    }
    
    /**
     * Copies the event's first-pointer coordinates, widened from float.
     */
    public void setFromEvent(MotionEvent ev){
        this.x = ev.getX();
        this.y = ev.getY();
    }
    /**
     * Squared distance avoids a square root when only ordering or thresholds matter.
     */
    public double distanceSquared(Vector2D2 v){
        double dx = v.x-x;
        double dy = v.y-y;
        return dx*dx + dy*dy;
    }
    
    public double distanceSquared(Vector2D v){
        double dx = v.x-x;
        double dy = v.y-y;
        return dx*dx + dy*dy;
    }
    
    public double length() {
        return Math.sqrt(lengthSquared());
    }
    
	public double distance(Vector2D2 v){
        return Math.sqrt(distanceSquared(v));
    }
	
	/**
	 * Computes in double and narrows the result to float.
	 */
	public float distance(Vector2D v) {
		return (float) Math.sqrt(distanceSquared(v));
	}
	
    public void subtractFrom(Vector2D2 c) {
        // b = c - b
        this.set(c.x - x, c.y - y);
    }

    public void accumulate(Vector2D2 v){
        add(v);
    }
    
    public void translate(double x, double y){
        this.x += x;
        this.y += y;
    }
    
    /**
     * Adds v scaled by 1/in: (1,1) plus (4,2) with in = 2 gives (3,2).
     */
    public void addDivided(Vector2D2 v, double in) {
        this.set(x+v.x/in, y+v.y/in);
    }

    public Vector2D2 add(Vector2D2 v) {
        this.set(v.x + x, v.y + y);
        return this;
    }
    
    public Vector2D2 add(Vector2D v) {
        this.set(v.x + x, v.y + y);
        return this;
    }

    public Vector2D2 offset(double x, double y) {
        this.set(this.x + x, this.y + y);
        return this;
    }


	public void scale(double scale) {
		this.x *= scale;
		this.y *= scale;
	}

	/**
	 * Divides in place; a divisor of 0 gives infinities or NaN under IEEE rules.
	 */
	public void divide2(double _x) {
		this.x /= _x;
		this.y /= _x;
	}


	/**
	 * Scales each element in place, like calling scale on each one.
	 */
	public static void scale(Vector2D2[] vArr, double scale) {
        for (int i=0; i<vArr.length; i++){
            vArr[i].x*=scale;
            vArr[i].y*=scale;
        }
	}
	
	public double[] toArray() {
		return new double[]{x, y};
	}
	/**
	 * end is inclusive, so this covers the whole array; an empty array gives start 0, end -1 and a
	 * length-0 result.
	 */
	public static double[] flatten(Vector2D2[] varr) {
		return flatten(varr, 0, varr.length-1);
	}
	public static double[] flatten(Vector2D2[] varr, int start, int end) {
		// Two doubles per vector in the inclusive range: start 1 and end 2 give 4 values laid out
		// x1, y1, x2, y2.
		double[] result = new double[((end-start)+1)*2];
		for (int i = start; i<=end; i++) {
			result[(i-start)*2] = varr[i].x;
			result[((i-start)*2)+1] = varr[i].y;
		}
		return result;
	}
	/**
	 * Pairs consecutive values; with an odd length the last pass reads past the end and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Vector2D2[] fromArray(double[] arr) {
		Vector2D2[] result = new Vector2D2[arr.length/2];
		for (int i = 0; i<arr.length; i+=2) {
			Vector2D2 v = new Vector2D2();
			v.x = arr[i];
			v.y = arr[i+1];
			result[i/2] = v;
		}
		return result;
	}

    public static Vector2D2[] fromVectors(Vector2D[] vectors) {
        Vector2D2[] b = new Vector2D2[vectors.length];
        for (int i=0; i<vectors.length; i++){
            b[i] = new Vector2D2(vectors[i]);
        }
        return b;
    }

	/**
	 * Copies a range of vectors into a pre-allocated vector array<br/>
	 * @param from array to copy from
	 * @param to array to copy into (assume pre-allocated)
	 * @param startInFrom inclusive
	 * @param count number of vectors to copy
	 */
	public static void copyRange(Vector2D2[] from, Vector2D2[] to, int startInFrom, int count) {
        // to[0] through to[count-1] must be non-null because values are copied into them.
        int end = startInFrom+count;
        for (int i = startInFrom; i < end; i++) {
			to[i-startInFrom].set(from[i]);
        }
	}

    public boolean isValid() {
        return MathUtils.allFinite(x, y);
    }

	// falls back to the copy constructor when cloning is not supported
	public Vector2D2 copy3() {
		// Both paths give a separate object with the same x and y.
		try {
			return (Vector2D2) super.clone();
		} catch (CloneNotSupportedException e) {}
		return new Vector2D2(this);
	}

	@Override
	public String toString() {
		return "Vector("+x+", "+y+")";
	}
    
    /**
     * Any run of characters other than digits, dots and minus signs becomes a space. The input throws unless
     * the result splits into exactly two tokens.
     */
    public void setFromString(String s){
        // For "(1.5, -2)" each run of other characters becomes one space, giving " 1.5 -2 ", then
        // "1.5 -2" after trim and two tokens. A token such as "1.2.3" passes the count check and
        // then fails in Double.parseDouble with NumberFormatException.
        String digits = s.replaceAll("[^0-9\\.\\-]+", " ").replaceAll("  ", " ").trim();
        String[] xy = digits.split(" ");
        if (xy.length!=2){
            throw new RuntimeException("couldn't convert string to Vector2D '" + s + "'");
        }
        x = Double.parseDouble(xy[0]);
        y = Double.parseDouble(xy[1]);
    }

    public Vector2D2 multiply(Vector2D2 v) {
        throw new RuntimeException("mult unsupported");
    }

    public Vector2D2 multiplyElementwise(Vector2D2 v) {
        throw new RuntimeException("mult unsupported");
    }

    public Vector2D2 scaleBy(double v) {
        scale(v);
        return this;
    }

    public Vector2D2 divideBy(double v) {
        divide2(v);
        return this;
    }

    /**
     * A zero vector divides by a length of 0, and both components become NaN.
     */
    public void normalize() {
        double len = length();
        x/=len;
        y/=len;
    }

    public double dot(Vector2D2 v) {
        return v.x * x + v.y * y;
    }

    /**
     * z component of the 3D cross product: (1,0) cross (0,1) is 1 and (0,1) cross (1,0) is -1.
     */
    public double cross(Vector2D2 v) {
        return x * v.y - y * v.x;
    }

}
