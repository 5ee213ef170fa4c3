/*
 * Receives a typed object dispatched by a type key to listeners.
 */
package com.lorlemex.loto.net.websocket;

public interface ObjectCommandListener<T> {
	void onCommand(T t);
}
