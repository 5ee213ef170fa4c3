/*
 * Configures a POST without parameters to /api/top/games on the HTTP server currently selected.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.net.http.HttpBaseCommand;

public class TopByGamesCount extends HttpBaseCommand {
	public TopByGamesCount(AsyncResponse delegate) {
		super(ServerChooseUtil.getServerUrl() + "/api/top/games", delegate, RequestType.POST);
	}
}
