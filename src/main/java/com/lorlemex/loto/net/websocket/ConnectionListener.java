/*
 * Notified when the socket connection opens and when it closes.
 */
package com.lorlemex.loto.net.websocket;

public interface ConnectionListener {
	void onConnected();
	void onDisconnected();
}
