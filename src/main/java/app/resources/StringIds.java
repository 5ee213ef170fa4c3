/*
 * Holds a single int constant for other code to reference.
 */
package app.resources;

public final class StringIds {
    public static final int stringId = 2131624226;
}
