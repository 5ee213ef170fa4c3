/*
 * Serializable game settings: speed, number of users and three flags, all of which default to
 * false.
 */
package com.lorlemex.loto.util.beans;

import java.io.Serializable;

public class GameOptions implements Serializable {
    public long speed;
    public long users;

    public boolean winner_take_all = false;
    public boolean isShort = false;
    public boolean isPrivate = false;

    public GameOptions(){}

    /**
     * The int speed is widened to long. isPrivate is not set by this constructor, so it stays
     * false.
     */
    public GameOptions(int speed, long users, boolean winner_take_all, boolean isShort) {
        this.speed = speed;
        this.users = users;
        this.winner_take_all = winner_take_all;
        this.isShort = isShort;
    }
}
