/*
 * Carries one long user value in a public field.
 */
package com.lorlemex.loto.events.game;

public class FriendInvite {
    public long user;
    public FriendInvite(long user) {
        this.user = user;
    }
}
