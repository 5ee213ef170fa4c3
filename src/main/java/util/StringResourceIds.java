/*
 * Holds two fixed string resource ids as compile-time constants.
 */
package util;

public final class StringResourceIds {
	public static final int firstStringId = 2131034174;
	public static final int secondStringId = 2131034259;
}
