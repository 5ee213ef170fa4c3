/*
 * Sets up a parameterless POST to /api/friends/unconfirmed, resolving the server URL from
 * ServerChooseUtil at construction time.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.net.http.HttpBaseCommand;

public class FriendReqsListCommand extends HttpBaseCommand {

	public FriendReqsListCommand(AsyncResponse delegate) {
		super(ServerChooseUtil.getServerUrl() + "/api/friends/unconfirmed", delegate, RequestType.POST);
	}

}
