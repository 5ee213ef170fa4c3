/*
 * Receives a parsed JSON command dispatched by its command name.
 */
package com.lorlemex.loto.net.websocket;

import org.json.simple.JSONObject;

public interface JsonCommandListener {
	void onCommand(JSONObject obj);
}
