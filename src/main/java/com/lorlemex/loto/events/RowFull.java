/*
 * Pairs a long user value with an int val in public fields.
 */
package com.lorlemex.loto.events;

public class RowFull {

    public long user;
    public int val;

    public RowFull(long user, int val) {
        this.user = user;
        this.val = val;
    }
}
