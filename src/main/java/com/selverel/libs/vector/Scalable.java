package com.selverel.libs.vector;

/**
 * Scaling by a scalar; like Arithmetic, the result is written into this object and returned.
 */
public interface Scalable<T extends Scalable>{
	/**
	 * Divides this object by d. Overrides this[i] = this[i] / d. Returns this.
	 */

	T divide(double d);
	/**
	 * Multiplies this object with d. Overrides this[i] = this[i] * d. Returns
	 * this.
	 */

	T multiply(double d);
}
