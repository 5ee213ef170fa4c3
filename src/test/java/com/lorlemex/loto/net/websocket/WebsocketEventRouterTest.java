package com.lorlemex.loto.net.websocket;

import static org.junit.Assert.assertEquals;
import static standin.StandIn.waitFor;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.util.beans.BaseGameBean;
import com.lorlemex.util.storage.BaseBeanStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import settings.DeviceSettings;
import standin.StandIn;

/** The oldest client's way through its server list. */
@RunWith(RobolectricTestRunner.class)
public class WebsocketEventRouterTest {

    private static String deadServer() throws Exception {
        // Port 0 binds a free port; closing the socket leaves that port free with nothing
        // listening, so connections there are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "ws://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** A server that refuses the connection is left for the next one in the list, none skipped. */
    @Test
    public void aRefusedConnectionMovesToTheNextServer() throws Exception {
        String live = StandIn.server().wsUrl();
        DeviceSettings settings = BaseBeanStorage.getPmanager();
        settings.putStringArray("net:WsUrls", new ArrayList<>(List.of(deadServer(), deadServer(), live)));
        List<String> servers = settings.getStringArray("net:WsUrls");
        // The entry just before live, wrapping round: with live at index 2 this is (2 + 2) % 3 =
        // 1. It is computed on the list read back from the settings.
        String before = servers.get((servers.indexOf(live) + 2) % 3);
        // The last game was on the server before the live one: the client starts there.
        settings.putLong("room:id", 7);
        settings.putString("room:srv", before);
        ServerChooseUtil.init(settings, msgId -> true, new BaseGameBean());
        // Clears earlier entries so only the attempts made from here on are counted.
        ShadowLog.clear();

        Protocol protocol = new Protocol(msgId -> true);
        protocol.startListening();
        waitFor(() -> protocol.ws.isConnected());
        protocol.stopListening();
        // Drops the first ten characters, "reconnect " with its space, leaving the address tried.
        List<String> tried = ShadowLog.getLogsForTag("WebsocketEventRouter").stream()
                .filter(log -> log.msg.startsWith("reconnect ws")).map(log -> log.msg.substring(10))
                .collect(Collectors.toList());
        // Exactly two attempts, in order: the refused server, then live.
        assertEquals(List.of(before, live), tried);
    }
}
