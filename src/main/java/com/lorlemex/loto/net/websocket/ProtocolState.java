/*
 * Possible connection states, held in the public WebsocketConnector.state field.
 */
package com.lorlemex.loto.net.websocket;

public enum ProtocolState {
	NO_SERVERSLIST,
	CONNECTED,
	DISCONNECTED,
	DISCONNECTED_TIMEOUT,
    NO_INET,
	READY
}
