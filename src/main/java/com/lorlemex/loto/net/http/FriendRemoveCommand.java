/*
 * Sets up a POST to /api/userrelations/remove on the server chosen at construction, with target
 * set to the id as decimal text.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.net.http.HttpBaseCommand;

public class FriendRemoveCommand extends HttpBaseCommand {

	public FriendRemoveCommand(AsyncResponse delegate, long id) {
		super(ServerChooseUtil.getServerUrl() + "/api/userrelations/remove", delegate, RequestType.POST, "target", id+"");
	}

}
