/*
 * Base bean that stores and reads the current game room id in the shared device settings from
 * BaseBeanStorage. Saving an id also records the game connector's current WebSocket URI under
 * room:srv, so the stored room and server stay paired.
 */
package com.lorlemex.util.beans;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.util.storage.BaseBeanStorage;
import settings.DeviceSettings;

public class BaseGameBean {
    protected String LOG = getClass().getSimpleName();

    public BaseGameBean() {

    }

    public Long getCurrentGameId(){
        return BaseBeanStorage.getPmanager().getLong("room:id");
    }

    public void setCurrentGameId(long value){
        DeviceSettings pmanager = BaseBeanStorage.getPmanager();
        pmanager.putLong("room:id", value);
        pmanager.putString("room:srv", LotoGameConnector.getDefault().getCurrentWsUri());
    }

    /** The shared lobby room, or a game room. */
    public enum RoomType {
        SHARED,
        GAME
    }
}
