package com.lorlemex.loto.net.util;

import static org.junit.Assert.assertEquals;

import com.lorlemex.util.beans.BaseGameBean;
import com.lorlemex.util.storage.BaseBeanStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import settings.DeviceSettings;

/** The oldest screens' choice of server, from the stored lists. */
@RunWith(RobolectricTestRunner.class)
public class ServerChooseUtilTest {
    /**
     * The same store that start hands to ServerChooseUtil.
     */
    private final DeviceSettings settings = BaseBeanStorage.getPmanager();

    @Before
    public void threeServers() {
        // Stored as sets, so the choice can't rest on the order given here.
        settings.putStringArray("net:WsUrls", new ArrayList<>(List.of("ws://a/", "ws://b/", "ws://c/")));
        settings.putStringArray("net:HttpUrls", new ArrayList<>(List.of("http://a", "http://b", "http://c")));
    }

    private static void start() {
        // Runs the choice again from the stored lists, as each start does; the message check
        // always answers true.
        ServerChooseUtil.init(BaseBeanStorage.getPmanager(), msgId -> true, new BaseGameBean());
    }

    /** A stored game brings each later start back to the game's server, not to a random one. */
    @Test
    public void theStoredGamesServerIsChosenAgain() {
        start();
        String gameServer = ServerChooseUtil.getCurrentWsUri();
        // Storing a game ties later starts to the server in use now.
        ServerChooseUtil.storeCurrentGameAddress(42);
        // Ten starts, so a random pick among three servers would almost surely differ at least
        // once.
        for (int i = 0; i < 10; i++) {
            start();
            assertEquals(gameServer, ServerChooseUtil.getCurrentWsUri());
        }
    }

    /** Empty new lists, as a facade_list may bring, leave the server there is. */
    @Test
    public void emptyNewListsKeepTheServer() {
        start();
        String server = ServerChooseUtil.getCurrentWsUri();
        ServerChooseUtil.setNewServersLists(new ArrayList<>(), new ArrayList<>());
        assertEquals(server, ServerChooseUtil.getCurrentWsUri());
    }

    /** New lists that come while there are none (the first start's fetch still out) are taken. */
    @Test
    public void newListsAreTakenWhileThereAreNone() {
        settings.putStringArray("net:WsUrls", new ArrayList<>());
        settings.putStringArray("net:HttpUrls", new ArrayList<>());
        start();
        ServerChooseUtil.setNewServersLists(new ArrayList<>(List.of("ws://d/")), new ArrayList<>(List.of("http://d/")));
        assertEquals("ws://d/", ServerChooseUtil.getCurrentWsUri());
        assertEquals("http://d", ServerChooseUtil.getServerUrl());
    }
}
