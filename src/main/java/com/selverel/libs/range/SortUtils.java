package com.selverel.libs.range;

import com.selverel.libs.vector.VectorArithmetic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SortUtils {
	
	/**
	 * average of all objects in a collection, accumulated into sum
	 */
	public static <T extends VectorArithmetic<T>> T mergeAll(List<T> rosette, T sum) {
		int n = 0;
		for (T v : rosette) {
			sum.add(v);
			n++;
		}
		sum.divide(n);
		return sum;
	}
	
	static class Pair2<X, Y> {
		public Pair2(X first, Y second) {
			this.first = first;
			this.second = second;
		}
		
		X first;
		Y second;
	}
	/**
	 * Sorts pairs of objects so pairs[n] <= pairs[n+1]
	 */
	public static <X,Y> void sortPairs(final List<X> keys, final List<Y> values, final Comparator<X> comparator) {
		Pair2<X, Y> pairs[] = new Pair2[keys.size()]; // can't create typed generic array in java :_(
		for (int i = 0; i < pairs.length; ++i) {
			pairs[i] = new Pair2<X, Y>(keys.get(i), values.get(i)); 
		}
		Arrays.sort(pairs, new Comparator<Object>() {

			@Override
			public int compare(Object arg0, Object arg1) {
				Pair2<X, Y> a = (Pair2<X, Y>)arg0;
				Pair2<X, Y> b = (Pair2<X, Y>)arg1;
				return comparator.compare(a.first, b.first);
			}
			
		});
		keys.clear();
		values.clear();
		for (int i = 0; i < pairs.length; ++i) {
			Pair2<X, Y> p = pairs[i];
			keys.add(p.first);
			values.add(p.second);
		}
	}
	
	/**
	 * Groups pairs of objects so that consecutive pairs that have equal keys are merged (averaged). keys and values should have the same size
	 */
	public static <X extends VectorArithmetic<X>, Y extends VectorArithmetic<Y>> 
	void groupPairs(final List<X> keys, final List<Y> values, Comparator<X> comparator, List<X> outKeys, List<Y> outValues) {
		final int n = keys.size();
		if (n > 0) {
			
			int sampleSum;
			
			X aKey = keys.get(0).copy();
			Y valueSum = values.get(0).copy(); // value average
			// The cast is redundant, since copy already returns X.
			X keySum = (X)aKey.copy(); // key average
			
			sampleSum = 1;
			for (int i = 1; i < n; ++i) {
				if (comparator.compare(keys.get(i), aKey) == 0) {
					keySum.add(keys.get(i));
					valueSum.add(values.get(i));
					++sampleSum;
				}
				else {
					keySum.divide(sampleSum);
					valueSum.divide(sampleSum);
					// Copies are added because keySum and valueSum are reused for the next group.
					outKeys.add((X)keySum.copy());
					outValues.add((Y)valueSum.copy());
					
					// start a new one
					aKey.set(keys.get(i));
					keySum.set(aKey);
				
					valueSum.set(values.get(i));
					
					sampleSum = 1;
				}
			}
			
			keySum.divide(sampleSum);
			valueSum.divide(sampleSum);
			outKeys.add((X)keySum.copy());
			outValues.add((Y)valueSum.copy());
		}
	}
	
	/**
	 * Groups pairs of objects so that consecutive pairs that have equal keys are merged, using the keys' natural ordering. keys and values should have the same size
	 */
	public static <X extends VectorArithmetic<X> & Comparable<X>, Y extends VectorArithmetic<Y>> void groupPairsNatural(List<X> keys, List<Y> values, List<X> okeys, List<Y> ovalues) {
		groupPairs(keys, values, new Comparator<X>() {

			@Override
			public int compare(X lhs, X rhs) {
				return lhs.compareTo(rhs);
			}
			
		}, okeys, ovalues);
	}

	/**
	 * Groups pairs of objects in place, merging consecutive pairs whose keys are equal by natural ordering
	 */
	public static <X extends VectorArithmetic<X> & Comparable<X>, Y extends VectorArithmetic<Y>> void sortPairsNatural(final List<X> keys, final List<Y> values) {
		List<X> okeys = new ArrayList<X>();
		List<Y> ovalues = new ArrayList<Y>();
		groupPairs(keys, values, new Comparator<X>() {

			@Override
			public int compare(X lhs, X rhs) {
				return lhs.compareTo(rhs);
			}
			
		}, okeys, ovalues);
		keys.clear();
		values.clear();
		keys.addAll(okeys);
		values.addAll(ovalues);
	}
	
	public static <X extends VectorArithmetic<X> & Comparable<X>, Y extends VectorArithmetic<Y>> void groupPairsInPlace(final List<X> keys, final List<Y> values, Comparator<X> comparator) {
		List<X> okeys = new ArrayList<X>();
		List<Y> ovalues = new ArrayList<Y>();
		groupPairs(keys, values, comparator, okeys, ovalues);
		keys.clear();
		values.clear();
		keys.addAll(okeys);
		values.addAll(ovalues);
	}
	
}
