/*
 * Couples a long user value and an int val, both public fields.
 */
package com.lorlemex.loto.events;

public class RowPart {

    public long user;
    public int val;

    public RowPart(long user, int val) {
        this.user = user;
        this.val = val;
    }
}
