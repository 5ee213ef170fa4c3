/*
 * Persists the current game room in device settings. Setting a room stores its id under room:id
 * and the game client's WebSocket URL under room:srv in the same call.
 */
package com.lorlemex.util.beans;

import net.garrobex.GameClient;

import settings.DeviceSettings;

public class GameRoomHolder {
    protected String LOG = getClass().getSimpleName();

    public Long getCurrentGameId() {
        DeviceSettings store = DeviceSettings.getInstance();
        return store.getLong( "room:id" );
    }

    public void setCurrentGameId( long id ) {
        DeviceSettings store = DeviceSettings.getInstance();
        store.putLong( "room:id", id );
        store.putString( "room:srv", GameClient.getInstance().getWsUrl() );
    }
}
