/*
 * Request command for /api/top/reward on the connector's HTTP origin, sent as POST and answered
 * through the given delegate.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.net.http.HttpBaseCommand;

public class TopByRewardOverall extends HttpBaseCommand {
    public TopByRewardOverall(AsyncResponse delegate) {
        super(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/top/reward",
            delegate,
            RequestType.POST);
    }
}
