/*
 * Request command for /api/top/week/reward on the connector's HTTP origin; unlike the overall
 * variant, it is sent as GET.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.net.http.HttpBaseCommand;

public class TopByRewardWeekly extends HttpBaseCommand {
    public TopByRewardWeekly(AsyncResponse delegate) {
        super(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/top/week/reward",
            delegate,
            RequestType.GET);
    }
}
