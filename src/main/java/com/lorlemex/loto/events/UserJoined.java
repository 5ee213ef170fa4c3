/*
 * Holds one PlayerInfo reference, publicly exposed as the field data.
 */
package com.lorlemex.loto.events;

import com.lorlemex.loto.util.beans.user.PlayerInfo;

public class UserJoined {
    public PlayerInfo data;
    public UserJoined(PlayerInfo data) {
        this.data = data;
    }
}
