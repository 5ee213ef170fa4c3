/*
 * Pairs a long id with an int item value, both given to the constructor.
 */
package com.lorlemex.loto.util.beans.user;

public class Asset {
    public long id;
    public int item;

    public Asset(long id, int item) {
        this.id = id;
        this.item = item;
    }
}
