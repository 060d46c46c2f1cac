/*
 * Upgrades an HTTP request to a WebSocket connection and then runs the frame protocol on it.
 * isWebSocket checks the request, picks the matching draft and offers the connection to the
 * registered WSOperations until one returns a WSConnection. processConnectionRequest writes the
 * draft's handshake response. Each call to processRequest decodes the complete frames the input
 * holds, joins fragments into whole messages, passes them to the WSConnection, and answers pings
 * and closes. The same object serves as the WSConnectionContext, so a connection can also send
 * frames or close on its own.
 */
package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.tool.Strings;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.websocket.CloseFrame;
import com.torvibex.tool.websocket.FrameData;
import com.torvibex.tool.websocket.WebSocketDraft;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class WebSocketProtocolHandler implements WSConnectionContext {
	
	
	private ProtocolHandlerContext context       = null;
	private SocketAddress          remoteAddress = null;
	
	private RequestHeaderReader requestReader = null;
	private String              version       = null;
	
	private WebSocketDraft draft = null;
	
	private WSConnection connection = null;
	
	/**
	 * Fragments of the data message being reassembled. The field outlives a single processRequest
	 * call because the fragments of one message may arrive over several calls.
	 */
	private ArrayList<FrameData> frames = null;
	
	
	
	/**
	 * Returns null, so the request is not treated as a WebSocket, when the version header or
	 * request URI is missing, no draft supports the version, or no operation accepts the resource.
	 * Operations are tried in list order and the first non-null answer wins.
	 */
	public static WebSocketProtocolHandler isWebSocket(ProtocolHandlerContext context, TransactionInfo transactionInfo, RequestHeaderReader requestReader, ArrayList<WSOperation> webSocketOperations) {
		
		String version = requestReader.getFieldValue("Sec-WebSocket-Version", null);
		
		if (version == null) {
			return null;
		}

		
		String resource = requestReader.getRequestURI();
		
		if (resource == null) {
			
			return null;
			
		}

		
		WebSocketDraft draft = WebSocketDraft.getInstance(version, requestReader);
		
		if (draft == null) {
			
			Message.print("WebSocketProtocolHandler", "Draft not found for websocket version '"+version+"'");
			
			return null;
		
		}
		

		// Built before the operations are asked, because it is passed to them as their connection
		// context; its connection field is set only once one accepts.
		WebSocketProtocolHandler webSocketHandler = new WebSocketProtocolHandler(context, transactionInfo, requestReader, version, draft);
		
		
		WSConnection connection = null;
		
		for (WSOperation webSocketOperation : webSocketOperations) {
			
			connection = webSocketOperation.acceptsConnection(resource, null, null, webSocketHandler);

			if ( connection != null) {
				
				break;
				
			}
			
		}
		
		
		if (connection == null) {
			
			Message.print("WebSocketProtocolHandler", "None of the "+webSocketOperations.size()+" websocket operations accepted resource '"+resource+"'");
			
			return null;
		
		}
		
		webSocketHandler.connection = connection;
		
		// Keeps the transport open after this request so that frames can follow the upgrade.
		transactionInfo.setKeepOpen(true);
		
		
		return webSocketHandler;
		
	}
	
	
	private WebSocketProtocolHandler(ProtocolHandlerContext context, TransactionInfo transactionInfo, RequestHeaderReader requestReader, String version, WebSocketDraft draft) {
		
		this.context       = context;
		this.requestReader = requestReader;
		this.version       = version;
		this.draft         = draft;
		
		this.remoteAddress = transactionInfo.getRemoteSocketAddress();

		this.frames        = new ArrayList<FrameData>();
		
	}

	
	
	public final void processConnectionRequest(OutputStream outputStream) throws Exception {
		
		ResponseHeaderWriter responseHeaderWriter = this.draft.processConnectionRequest(this.requestReader);

		
		responseHeaderWriter.write(outputStream);
		
	}

	
	
	
	/**
	 * Renders bytes for the error log: codes 32 to 127 as characters, all others as their unsigned
	 * value in brackets. For example, bytes 72, 10 and -1 give "H[10][255]".
	 */
	private static StringBuffer describeBytes(byte[] data) {
		
		StringBuffer description = new StringBuffer();
		
		for (int i = 0; i < data.length; i++) {
			
			int value = (data[i] & 0x00FF);
			
			if ((value >= 32) && (value < 128)) {
				
				description.append(""+ ((char)value));
				
			}
			else {
				
				description.append("["+value+"]");
				
			}
			
		}
		
		return description;
		
	}
	
	
	/**
	 * Joins fragment payloads in arrival order. A single frame's payload array is returned as is,
	 * without a copy. For example, payloads of 3 and 5 bytes give an 8-byte array with the second
	 * copied at offset 3. An empty list gives an empty array.
	 */
	private static byte[] concatPayloads(ArrayList<FrameData> frames) {
		
		if (frames.size() == 1) {
			
			return frames.get(0).payload;
			
		}
		
		int totalDataSize = 0;
		
		for (int iFrame = 0; iFrame < frames.size(); iFrame++) {
			
			totalDataSize += frames.get(iFrame).payload.length;
			
		}
		
		
		byte[] payload = new byte[totalDataSize];
		
		
		int offset = 0;
		
		for (int iFrame = 0; iFrame < frames.size(); iFrame++) {
			
			byte[] currentData = frames.get(iFrame).payload;
			
			System.arraycopy(currentData, 0, payload, offset, currentData.length);
			
			offset += currentData.length;
			
		}
		
		
		return payload;
		
	}
	
	
	/**
	 * Needs a stream that supports mark and reset, since a frame cut off at the end of the
	 * buffered input is rewound and left for the next call.
	 */
	public final void processRequest(TransactionInfo transactionInfo, InputStream inputStream, OutputStream outputStream) throws Exception {
	
		
		transactionInfo.setKeepOpen(true); // may be overwritten later for a close frame
		
		
		
		// Marking with the whole available count as read limit lets reset go back to the frame
		// start, however much of the buffered data decodeFrame consumed.
		while (inputStream.available() > 0) {
			
			// try to read the next frame fully
			
			inputStream.mark( inputStream.available() );
			
			FrameData frame = null;
			
			try {
				
				Message.print("WebSocketProtocolHandler", "Reading websocket frame with "+inputStream.available()+" available data bytes");
				
				frame = this.draft.decodeFrame(inputStream, false);
				
			}
			catch (WebSocketDraft.IncompleteException e) {

				Message.print("WebSocketProtocolHandler", "Incomplete websocket frame");
				
				// if incomplete frame, reset and return
				
				inputStream.reset();
				
				// Tells the caller to gather more bytes before calling again; the partial frame is
				// decoded from its start next time.
				transactionInfo.setNeedMoreInput(true);

				return;
				
			}

			
			// control frames may arrive between fragments of a message and are handled on their own
			
			ArrayList<FrameData> partial = null;
			
			// A control frame arriving in the middle of a fragmented message is handled alone. The
			// pending fragments are set aside in partial and restored at the end of the loop body,
			// so the data message resumes with its next fragment.
			boolean control = (frame.opcode == FrameData.Opcode.PING) || (frame.opcode == FrameData.Opcode.PONG) || (frame.opcode == FrameData.Opcode.CLOSING);
			
			if (control && !this.frames.isEmpty()) {
				
				partial     = this.frames;
				
				this.frames = new ArrayList<FrameData>();
				
			}
			
			this.frames.add(frame);
			
			// A non-final fragment only joins the list; nothing is dispatched until the frame with
			// fin set arrives.
			if (frame.fin == false) {
				
				Message.print("WebSocketProtocolHandler", "Got non-final websocket fragment, waiting for the final one");
				
				continue;
				
			}

			
			// Continuation fragments carry no type of their own, so the message type is taken from
			// the first fragment.
			FrameData.Opcode opcode = this.frames.get(0).opcode;

			
			if (opcode == FrameData.Opcode.BINARY) {

				byte[] binaryData = concatPayloads(this.frames);
				
				this.frames.clear();
				
				
				ByteBuffer binaryMessage = ByteBuffer.wrap(binaryData);

				
				Message.print("WebSocketProtocolHandler", "Processing binary frame of size "+binaryData.length);
				
				
				MBoolean mustClose = new MBoolean(false);
				
				// A fresh flag per message. If the connection sets it, keep-open is cleared, while
				// the loop still goes on with any further frames in the input.
				ArrayList<ByteBuffer> respBinaryMessages = this.connection.onBinaryMessage(binaryMessage, mustClose);
				
				if (respBinaryMessages != null) {
					
					for (ByteBuffer respBinaryMessage : respBinaryMessages) {
						
						this.draft.encodeFrame(2, FrameData.Opcode.BINARY, respBinaryMessage, outputStream);
						
						outputStream.flush();
						
					}
					
				}
				
				if (mustClose.get() == true) {
					
					transactionInfo.setKeepOpen(false);
					
				}
				
			}
			else if (opcode == FrameData.Opcode.TEXT) {

				byte[] binaryData = concatPayloads(this.frames);
				
				this.frames.clear();
				
				
				// The payload is decoded as UTF-8 only after all fragments are joined, so a
				// multi-byte character split across two fragments still decodes correctly.
				String textMessage = new String( binaryData, Strings.CHARSET_UTF8 );

				
				Message.print("WebSocketProtocolHandler", "Processing text frame of size "+binaryData.length);

				
				MBoolean mustClose = new MBoolean(false);
				
				ArrayList<ByteBuffer> respBinaryMessages = this.connection.onTextMessage(textMessage, mustClose);
				
				if (respBinaryMessages != null) {
					
					for (ByteBuffer respBinaryMessage : respBinaryMessages) {
						
						this.draft.encodeFrame(2, FrameData.Opcode.BINARY, respBinaryMessage, outputStream);
						
						outputStream.flush();
						
					}
					
				}
				
				if (mustClose.get() == true) {
					
					transactionInfo.setKeepOpen(false);
					
				}
				
			}
			else if (opcode == FrameData.Opcode.CLOSING) {
				
						
				this.frames.clear();



				// The close frame is answered with the same code and reason it carried, after the
				// connection has been told through onClose.
				Code    closeCode    = this.draft.readCloseMessage(frame);

				int     closeCodeInt = closeCode.getIdentifier();

				String  closeReason  = closeCode.getDescription();	
				
				Message.print("WebSocketProtocolHandler", "Received close frame from client, code "+closeCodeInt+" ("+CloseFrame.describe(closeCodeInt)+"), reason '"+closeReason+"'");
				
				this.connection.onClose(closeCodeInt, closeReason);
				
				
				ByteBuffer byteBuffer = this.draft.createCloseMessage(closeCodeInt, closeReason);
				
				if (byteBuffer != null) {
					
					this.draft.encodeFrame(2, FrameData.Opcode.CLOSING, byteBuffer, outputStream);
					
					outputStream.flush();
					
				}
				
				transactionInfo.setKeepOpen(false);

				return; // drop the remaining input data
				
			}
			else if (opcode == FrameData.Opcode.PONG) {
				
				Message.print("WebSocketProtocolHandler", "Ignoring pong frame");
				
				concatPayloads(this.frames); // should be empty
				
				// Ignore
				
				this.frames.clear();
			
			}
			else if (opcode == FrameData.Opcode.PING) {
				
				Message.print("WebSocketProtocolHandler", "Echo of ping frame");
				
				// The ping payload goes back unchanged as a pong, as the WebSocket protocol
				// requires.
				byte[] binaryData = concatPayloads(this.frames);
				
				this.frames.clear();
				
				// Echo ping as pong
				
				ByteBuffer payload = ByteBuffer.wrap(binaryData);
				
				this.draft.encodeFrame(2, FrameData.Opcode.PONG, payload, outputStream);

				outputStream.flush();
				
			}
			else {

				// unexpected opcode : drop the frames and log the frame content

				this.frames.clear();
				
				
				String vs  = "WEBSOCKET ERROR: Got invalid websocket frame opcode "+frame.opcode;
				
				String vs2 = "WEBSOCKET ERROR: The frame data is: " + describeBytes(frame.payload);

				
				Message.printError("WebSocketProtocolHandler", null, vs);
				
				Message.printError("WebSocketProtocolHandler", null, vs2);
			
			}
			
			if (partial != null) {
				
				this.frames = partial;
				
			}
			
		}
		
		
	}

	

	
	
	@Override
	public final PortServer getPortServer() {
		
		return this.context.getPortServer();
		
	}
	
	
	@Override
	public final SocketAddress getRemoteSocketAddress() {
		
		return this.remoteAddress;
		
	}
	
	
	@Override
	public final int getConnectionId() {
		
		return this.context.getConnectionId();
		
	}
	
	

	@Override
	public final void sendTextMessage(String message) throws Exception {
		
		ByteBuffer byteBuffer = ByteBuffer.wrap( message.getBytes(Strings.CHARSET_UTF8) );
		
		sendFrame(FrameData.Opcode.TEXT, byteBuffer);
		
	}
	
	@Override
	public final void sendBinaryMessage(ByteBuffer byteBuffer) throws Exception {
		
		sendFrame(FrameData.Opcode.BINARY, byteBuffer);
		
	}
	
	/**
	 * Encodes into a memory buffer and hands it to the connection context, so frames can be sent
	 * outside processRequest, where no output stream is at hand. Only the first size bytes of the
	 * buffer are written.
	 */
	private void sendFrame(FrameData.Opcode opcode, ByteBuffer byteBuffer) throws Exception {
		
		BufferOutputStream outputStream = new BufferOutputStream(1024); 
		
		this.draft.encodeFrame(2, opcode, byteBuffer, outputStream);
		
		byte[] buffer = outputStream.getBuffer();
		
		int    size   = outputStream.getSize();
		
		this.context.writeData(buffer, size);
		
	}
	
	
	
	
	/**
	 * Sends a close frame when the draft builds one, then shuts down only the output side of the
	 * connection.
	 */
	@Override
	public final void close(int closeCode, String closeReason) throws Exception {

		Message.print("WebSocketProtocolHandler", "Received server-side close, code "+closeCode+" ("+CloseFrame.describe(closeCode)+"), reason '"+closeReason+"'");

		ByteBuffer byteBuffer = this.draft.createCloseMessage(closeCode, closeReason);
		
		if (byteBuffer != null) {
			sendFrame(FrameData.Opcode.CLOSING, byteBuffer);
		}
	
		
		this.context.shutdownOutput();
		
	}
	
	
	@Override
	public final boolean isClosed() {
		
		return this.context.isClosed();
		
	}
	
	
	



	
}
