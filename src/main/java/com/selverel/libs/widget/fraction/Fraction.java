/*
 * Stores a numerator and a denominator as doubles, and getValue divides them. A denominator of
 * zero gives infinity or NaN rather than an exception.
 */
package com.selverel.libs.widget.fraction;

/**
 * A simple fraction class.
 */
public class Fraction {
	double denominator = 1;
	double numerator = 0;
	
	public Fraction(double numerator, double denominator ) {
		this.numerator = numerator;
		this.denominator = denominator; 
	}

	/**
	 * Returns the numerator/denominator as a fraction (rational) value.
	 */
	public double getValue(){
		return numerator / denominator;
	}
	
	public double getDenominator() {
		return denominator;
	}
	
	public double getNumerator() {
		return numerator;
	}
	
	public void set(Fraction position) {
		this.denominator = position.denominator;
		this.numerator = position.numerator;
	}
}
