/*
 * Declares an empty public class with no fields or methods.
 */
package com.selverel.utils;

public class Placeholder {
}
