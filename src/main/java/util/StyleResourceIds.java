/*
 * Holds two fixed style resource ids as compile-time constants.
 */
package util;

public final class StyleResourceIds {
	public static final int firstStyleId = 2130968579;
	public static final int secondStyleId = 2130968580;
}
