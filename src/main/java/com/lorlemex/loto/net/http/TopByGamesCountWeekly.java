/*
 * Request command for /api/top/week/games on the connector's HTTP origin; unlike the overall
 * variant, it is sent as GET.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.net.http.HttpBaseCommand;

public class TopByGamesCountWeekly extends HttpBaseCommand {
    public TopByGamesCountWeekly(AsyncResponse delegate) {
        super(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/top/week/games",
            delegate, RequestType.GET);
    }
}
