/*
 * Pairs an int type with a long val, both read outside the package through getters.
 */
package com.lorlemex.loto.events.billing;

public class AdSeenResponse {

    int type;
    long val;

    public int getType() {
        return type;
    }

    public long getVal() {
        return val;
    }

    public AdSeenResponse(int type, long val) {

        this.type = type;
        this.val = val;
    }
}
