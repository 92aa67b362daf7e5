package com.selverel.libs.vector;

/**
 * Implementations mutate and return this, so calls can be chained; use copy() first to keep the
 * original.
 */
public interface Arithmetic<T extends Arithmetic>{
	/**
	 * Returns a copy of this object.
	 */

	T copy();

	/**
	 * Adds v to this object. Overrides this[i] = this[i] + v. Returns this.
	 */

	T add(T v);
	/**
	 * Multiplies v with this object. Overrides this[i] = this[i] * v. Returns
	 * this.
	 */

	T multiply(T v);

	/**
	 * Subtracts v from this object. Overrides this[i] = this[i] - v. Returns
	 * this.
	 */
	T subtract(T v);

	/**
	 * Divides v from this object. Overrides this[i] = this[i] / v. Returns
	 * this.
	 */
	T divide(T v);

	/**
	 * Copies the value of v into this object. Returns this.
	 */
	T set(T v);
}
