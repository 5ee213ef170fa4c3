/*
 * Request command for /api/top/games on the connector's HTTP origin, sent as POST and answered
 * through the given delegate.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.net.http.HttpBaseCommand;

public class TopByGamesCountOverall extends HttpBaseCommand {
    public TopByGamesCountOverall(AsyncResponse delegate) {
        super(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/top/games",
            delegate, RequestType.POST);
    }
}
