/*
 * Forwards each message received on one side of a relay session to the other side: host messages
 * go to the guest and guest messages to the host. Forwarding goes through the other side's
 * WSConnectionContext rather than being returned as a reply. When the host closes, the guest is
 * closed with the same code and reason and the session is released. When a guest closes, only its
 * link in the session is cleared.
 */
package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;

import java.nio.ByteBuffer;
import java.util.ArrayList;

final class WebSocketRelayConnection implements WSConnection {

	private WebSocketRelaySession session = null;
	/**
	 * True for the connection that created the session and false for one that joined it; it sets
	 * the direction of forwarding and the close behavior.
	 */
	private boolean               host    = true;
	
	private WSConnectionContext context     = null;
	@SuppressWarnings("unused")
	private String              clientLabel = null;

	
	WebSocketRelayConnection(WebSocketRelaySession session, boolean host, WSConnectionContext connectionContext, String clientLabel) {
		
		this.session     = session;
		this.host        = host;
		this.context     = connectionContext;
		this.clientLabel = clientLabel;

	}
	

	
	@Override 
	public final ArrayList<ByteBuffer> onBinaryMessage(ByteBuffer binaryMessage, MBoolean closeFlag) {

		Message.print("WebSocketRelayConnection", "Received binary message (size "+binaryMessage.remaining()+") for session '"+this.session.getId()+"' (host:"+this.host+")");
		
		// Never asks for the sender's connection to be closed, even when there is no peer or the
		// send fails; those cases are only logged.
		closeFlag.set(false);
		
		
		// The peer is looked up on every message, so a guest that joins later, or replaces an
		// earlier one, receives the messages that follow.
		WebSocketRelayConnection otherConnection = this.host ? this.session.getGuestConnection() : this.session.getHostConnection();
		
		if (otherConnection != null) {
			
			Message.print("WebSocketRelayConnection", "Sending binary message (size "+binaryMessage.remaining()+") for session '"+otherConnection.session.getId()+"' (host:"+otherConnection.host+")");

			try {
				
				otherConnection.context.sendBinaryMessage(binaryMessage);
				
			} catch (Exception e) {
				
				Message.printError("WebSocketRelayConnection", e, "Error while sending binary message from session '"+otherConnection.session.getId()+"' (host:"+otherConnection.host+")");
				
			}
			
		}
		else {
			
			Message.printError("WebSocketRelayConnection", null, "No other connection for session '"+this.session.getId()+"' (host:"+this.host+")");
			
		}

		
		// Returns null because nothing is sent back to the sender.
		return null;
		
	}

	
	
	@Override 
	public final ArrayList<ByteBuffer> onTextMessage(String textMessage, MBoolean closeFlag) {

		Message.print( "WebSocketRelayConnection", "Received text message (size "+textMessage.length()+") for session '"+this.session.getId()+"' (host:"+this.host+")");

		closeFlag.set(false);


		WebSocketRelayConnection otherConnection = this.host ? this.session.getGuestConnection() : this.session.getHostConnection();

		if (otherConnection != null) {
			
			Message.print("WebSocketRelayConnection", "Sending text message (size "+textMessage.length()+") for session '"+otherConnection.session.getId()+"' (host:"+otherConnection.host+")");

			try {
				
				otherConnection.context.sendTextMessage(textMessage);
				
			} catch (Exception e) {
				
				Message.printError("WebSocketRelayConnection", e, "Error while sending binary message from session '"+otherConnection.session.getId()+"' (host:"+otherConnection.host+")");
				
			}
			
		}
		else {
		
			Message.printError("WebSocketRelayConnection", null, "No other connection for session '"+this.session.getId()+"' (host:"+this.host+")");
			
		}
			
		
		return null;
		
	}

	
	
	@Override
	public final void onClose(int closeCode, String reasonString) {

		if (this.host) {

			Message.print("WebSocketRelayConnection", "Closing session host connection (code "+closeCode+",reason '"+reasonString+"') of session '"+this.session.getId()+"'");

			WebSocketRelayConnection otherConnection = this.session.getGuestConnection();

			if (otherConnection != null) {

				Message.print("WebSocketRelayConnection", "Closing connection of session '"+otherConnection.session.getId()+"' (host:"+otherConnection.host+")");

				try {
					
					otherConnection.context.close(closeCode, reasonString);
					
				} catch (Exception e) {

					Message.printError("WebSocketRelayConnection", e, "Error while closing connection of session '"+otherConnection.session.getId()+"' (host:"+otherConnection.host+")");
					
				}

			}



			// Releasing after the guest is closed removes the session from the service and clears
			// both links, so a late message from either side finds no peer.
			this.session.release(); // can no longer use that session

		}
		else { // guest closed

			Message.print("WebSocketRelayConnection", "Closing session guest connection (code "+closeCode+",reason '"+reasonString+"') of session '"+this.session.getId()+"'");

			// Cleared only if this is still the session's guest, since a newer guest may have
			// replaced it and must keep receiving.
			if (this.session.getGuestConnection() == this) this.session.setGuestConnection(null);

		}
		
	}
	
	

	@Override
	public final ArrayList<ByteBuffer> onError(Exception exception, MBoolean closeFlag) {

		// Errors are only logged; closeFlag is left untouched and nothing is returned.
		Message.print("WebSocketRelayConnection", "Websocket error '"+exception.getMessage()+"' on session '"+this.session.getId()+"' (host:"+this.host+")");
		
		return null;

	}

	
}
