/*
 * Callback for one request: receives its reply JSON or an error code.
 */
package com.lorlemex.loto.net.websocket;

import org.json.simple.JSONObject;

public interface AsyncResponse {
	void processFinish(JSONObject json);
	void processError(int errnoCode);
}
