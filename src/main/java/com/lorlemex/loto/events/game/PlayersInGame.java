/*
 * Wraps a list of PlayerInfo entries and stores the list reference exactly as given.
 */
package com.lorlemex.loto.events.game;

import com.lorlemex.loto.util.beans.user.PlayerInfo;

import java.util.ArrayList;

public class PlayersInGame {
    public ArrayList<PlayerInfo> players;

    public PlayersInGame(ArrayList<PlayerInfo> players){
        this.players = players;
    }
}
