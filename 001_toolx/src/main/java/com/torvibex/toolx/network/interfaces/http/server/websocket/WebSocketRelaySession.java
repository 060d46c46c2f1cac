/*
 * Links one host connection and at most one guest connection under a session id, and belongs to
 * the service whose list holds it. release removes the session from that list and drops both
 * links, which stops the relay between the two connections.
 */
package com.torvibex.toolx.network.interfaces.http.server.websocket;

final class WebSocketRelaySession {

	private WebSocketRelayService service = null;
	
	private String id = null;
	
	private WebSocketRelayConnection hostConnection  = null;
	private WebSocketRelayConnection guestConnection = null;

	
	
	WebSocketRelaySession(WebSocketRelayService service, String id) {
	
		this.service = service;
		
		this.id        = id;
		
		this.hostConnection  = null;
		this.guestConnection = null;
		
	}
	
	
	final void release() {
		
		this.service.removeSession(this);
		
		this.hostConnection  = null;
		this.guestConnection = null;

	}
	
	
	
	final String getId() {
		
		return this.id;
		
	}
	
	final WebSocketRelayConnection getHostConnection() {
		
		return this.hostConnection;
		
	}
	
	final void setHostConnection(WebSocketRelayConnection connection) {
		
		this.hostConnection = connection;
		
	}
	
	
	final WebSocketRelayConnection getGuestConnection() {
		
		return this.guestConnection;
		
	}
	
	final void setGuestConnection(WebSocketRelayConnection connection) {
		
		this.guestConnection = connection;
		
	}
	
	
	
}
