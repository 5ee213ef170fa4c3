/*
 * Holds an int type, readable outside the package through getType.
 */
package com.lorlemex.loto.events.billing;

public class AdSeenRequest {
    int type;

    public int getType() {
        return type;
    }

    public AdSeenRequest(int type) {
        this.type = type;
    }
}
