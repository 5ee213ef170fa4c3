/*
 * Holds a single int constant for other code to reference.
 */
package app.resources;

public final class LayoutIds {
    public static final int layoutId = 2131558760;
}
