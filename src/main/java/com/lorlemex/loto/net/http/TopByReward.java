/*
 * Configures a parameterless POST to /api/top/reward, prefixed by ServerChooseUtil's currently
 * selected HTTP server URL.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.net.http.HttpBaseCommand;

public class TopByReward extends HttpBaseCommand {
	public TopByReward(AsyncResponse delegate) {
		super(ServerChooseUtil.getServerUrl() + "/api/top/reward", delegate, RequestType.POST);
	}
}
