/*
 * Holds one fixed drawable resource id as a compile-time constant.
 */
package util;

public final class DrawableResourceIds {
	public static final int drawableId = 2131099736;
}
