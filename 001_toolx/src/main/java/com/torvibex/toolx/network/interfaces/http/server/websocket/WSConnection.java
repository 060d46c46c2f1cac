/*
 * Callbacks for one accepted WebSocket connection. Each message or error handler returns buffers
 * to send back, or null, and may set closeFlag to end the connection.
 */
package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.tool.mutable.MBoolean;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface WSConnection {

	public ArrayList<ByteBuffer> onTextMessage(String message, MBoolean closeFlag);
	
	public ArrayList<ByteBuffer> onBinaryMessage(ByteBuffer binaryMessage, MBoolean closeFlag);
	
	public ArrayList<ByteBuffer> onError(Exception exception, MBoolean closeFlag);
	
	public void onClose(int code, String reason);
	
	
}
