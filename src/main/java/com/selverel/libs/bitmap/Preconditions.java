/*
 * checkArgument throws IllegalArgumentException, and checkState throws IllegalStateException, each
 * with the message unchanged, when the condition is false; check behaves exactly like checkState.
 */
package com.selverel.libs.bitmap;

/**
 * Argument and state checks that throw with the given message when the condition is false.
 */
public class Preconditions {

	public static void checkArgument(boolean condition, String message) {
		if (!condition)
			throw new IllegalArgumentException(message);
	}

	public static void checkState(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	public static void check(boolean condition, String message) {
		checkState(condition, message);
	}
}
