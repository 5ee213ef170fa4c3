/*
 * Wraps a PlayerInfo reference in the public field data.
 */
package com.lorlemex.loto.events;

import com.lorlemex.loto.util.beans.user.PlayerInfo;

public class UserDisconnected {
    public PlayerInfo data;

    public UserDisconnected(PlayerInfo data) {
        this.data = data;
    }
}
