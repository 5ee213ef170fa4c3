/*
 * Plain mutable event pairing a user id with an int value.
 */
package com.lorlemex.loto.events;

public class UserCollectedRow {

    public long user;
    public int val;

    public UserCollectedRow(long user, int val) {
        this.user = user;
        this.val  = val;
    }
}
