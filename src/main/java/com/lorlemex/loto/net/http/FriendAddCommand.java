/*
 * Passes HttpBaseCommand a POST to /api/friends/add on the current server, with the pair id and
 * the id as decimal text.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.net.http.HttpBaseCommand;

public class FriendAddCommand extends HttpBaseCommand {

	public FriendAddCommand(AsyncResponse delegate, long id) {
		super(ServerChooseUtil.getServerUrl() + "/api/friends/add", delegate, RequestType.POST, "id", id+"");
	}
}
