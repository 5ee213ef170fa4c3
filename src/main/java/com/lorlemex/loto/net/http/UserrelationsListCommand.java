/*
 * Creates a POST without parameters to /api/userrelations/get, taking the base URL from
 * ServerChooseUtil when constructed.
 */
package com.lorlemex.loto.net.http;

import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.net.http.HttpBaseCommand;

public class UserrelationsListCommand extends HttpBaseCommand {
	public UserrelationsListCommand(AsyncResponse delegate) {
		super(ServerChooseUtil.getServerUrl() + "/api/userrelations/get", delegate, RequestType.POST);
	}

}
