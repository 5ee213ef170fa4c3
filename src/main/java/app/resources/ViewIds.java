/*
 * Holds two int constants whose values differ by one.
 */
package app.resources;

public final class ViewIds {
    public static final int primaryId = 2131361924;
    public static final int secondaryId = 2131361925;
}
