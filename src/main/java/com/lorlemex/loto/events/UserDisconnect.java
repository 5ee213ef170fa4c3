/*
 * Carries a single long id in a public field.
 */
package com.lorlemex.loto.events;

public class UserDisconnect {

    public long id;

    public UserDisconnect(long id) {
        this.id = id;
    }
}
