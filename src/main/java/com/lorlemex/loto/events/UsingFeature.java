/*
 * Event carrying a feature type code, a status flag and an optional hint string.
 */
package com.lorlemex.loto.events;

public class UsingFeature {

    public int type;
    public boolean status;
    public String hint;

    /**
     * Leaves hint null; the three-argument constructor chains here, then sets it.
     */
    public UsingFeature(int type, boolean status) {
        this.type = type;
        this.status = status;
    }

    public UsingFeature(int type, boolean status, String hint) {
        this(type, status);
        this.hint = hint;
    }
}
