/*
 * Serializable invitation event with the room, bet, game options, sender id, name and avatar, a
 * connection URL and a currency type.
 */
package com.lorlemex.loto.events.game;

import com.lorlemex.loto.util.beans.GameOptions;

import java.io.Serializable;

public class IamInvited implements Serializable {

    public long room;
    public long bet;
    public GameOptions options;
    public long srcId;
    public String srcName;
    public String connUrl;
    public String srcAvatar;
    public int currencyType;

    /**
     * The parameter order puts srcAvatar before connUrl, the reverse of the field order, so these
     * two String arguments are easy to swap.
     */
    public IamInvited(long room, long bet, GameOptions options, long srcId, String srcName, String srcAvatar, String connUrl, int currencyType) {
        this.room = room;
        this.bet = bet;
        this.options = options;
        this.srcId = srcId;
        this.srcName = srcName;
        this.srcAvatar = srcAvatar;
        this.connUrl = connUrl;
        this.currencyType = currencyType;
    }
}
