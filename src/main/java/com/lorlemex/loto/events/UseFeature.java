/*
 * Stores the constructor's code argument in the public field type.
 */
package com.lorlemex.loto.events;

public class UseFeature {
    public int type;

    public UseFeature(int code) {
        this.type = code;
    }
}
