/*
 * StasticManager passes implementations to StasticThread; Relay forwards to one only when it is
 * non-null.
 */
package com.mo8.stat;

import java.util.Map;

/** Receives a statistics request's reply map and the socket's state; called on worker threads. */
public interface SocketCallback {
	void socketReceive(Map<String, Object> result);

	void socketDisconnect();

	void socketConnected();
}
