/*
 * Combines element-wise arithmetic with scaling by a double under one type.
 */
package com.selverel.libs.vector;

public interface VectorArithmetic<T extends VectorArithmetic> extends Arithmetic<T>, Scalable<T>{
}
