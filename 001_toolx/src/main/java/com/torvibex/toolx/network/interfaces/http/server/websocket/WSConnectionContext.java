package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.toolx.network.server.PortServer;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Context that give access to the underlying connection and protocol handler.
 * 
 * Used by a WSOperation implementation to allow its WSConnection implementations to perform
 * 
 * a programmatically decided number of machine-to-machine message exchanges in addition
 * 
 * to the input-driven ones.
 * 
 */
public interface WSConnectionContext {

	public PortServer getPortServer();
	
	public SocketAddress getRemoteSocketAddress();
	
	public int getConnectionId();
	

	public void sendTextMessage(String message) throws Exception;
	
	public void sendBinaryMessage(ByteBuffer byteBuffer) throws Exception;
	
	
	public void close(int code, String reason) throws Exception;
	
	
	public boolean isClosed();
	
	
}
