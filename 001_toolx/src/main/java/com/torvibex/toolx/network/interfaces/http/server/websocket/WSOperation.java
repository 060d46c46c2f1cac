/*
 * Takes a new WebSocket connection for a resource by returning its handler, or declines with null.
 */
package com.torvibex.toolx.network.interfaces.http.server.websocket;

import java.util.Properties;

public interface WSOperation {

	public WSConnection acceptsConnection(String resource, Properties properties, byte[] data, WSConnectionContext connectionContext);
	
	
}
