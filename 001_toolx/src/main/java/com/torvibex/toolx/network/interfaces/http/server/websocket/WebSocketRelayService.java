/*
 * Pairs WebSocket connections into relay sessions keyed by a session id taken from the connection
 * URI's query. Loading attaches this object as a WebSocket operation to each HTTP service named in
 * the comma-separated "http-service-name" start property (default "HttpsService"), and unloading
 * detaches it. A "RelayHostWS" connection creates a session, replacing any with the same id, and a
 * "RelayGuestWS" connection joins the session with that id. The session list is guarded by locking
 * on the list itself. Sessions leave it when replaced, when their host closes, or on load and
 * unload.
 */
package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.PropertyLine;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Websocket-Relay service, relaying messages between the 'host' connection of a session
 * 
 * and the 'guest' connection that joined the same session id.
 */

public final class WebSocketRelayService implements I_ServiceProvider, WSOperation {
	
	
	private I_ServiceContainer serviceContainer  = null;
	private ServiceDeclaration serviceDeclaration = null;
	
	private ArrayList<WebSocketRelaySession> sessions = null;
	

	public WebSocketRelayService() {
		
		this.serviceContainer   = null;
		this.serviceDeclaration = null;
		
		this.sessions           = new ArrayList<WebSocketRelaySession>();
		
	}
	
	
	
	@Override
	public final void load(I_ServiceContainer serviceContainer, ServiceDeclaration serviceDeclaration) throws Exception {
		
		Message.print("WebSocketRelayService", "Loading the websocket relay service");
		
		this.serviceContainer   = serviceContainer;
		this.serviceDeclaration = serviceDeclaration;
		
		
		
		String httpServiceNames = serviceDeclaration.getStartProperties().getProperty("http-service-name", "HttpsService");
		
		Message.print("WebSocketRelayService", "The websocket relay service configuration uses http service names '"+httpServiceNames+"'");
		
		if (httpServiceNames.length() > 0) {

			String[] networkServiceNames = Strings.split(httpServiceNames, ",");

			
			for (String networkServiceName : networkServiceNames) {
				
				// A service that cannot be found is logged and skipped, so the other named
				// services still get the relay.
				HTTPService httpService = (HTTPService)this.serviceContainer.find(networkServiceName);
				
				if (httpService == null) {
					
					Message.printError("WebSocketRelayService", "Failed to find the HTTP service '"+networkServiceName+"' to attach to");
					
					continue;
					
				}

				
				httpService.getProtocolHandler().getWebSocketOperations().add(this);
				
				Message.print("WebSocketRelayService", "Added websocket relay operations to HTTP service '"+networkServiceName+"'");

			}
			
		}
		
		
		
		// Each load starts with no sessions.
		synchronized(this.sessions) {
			
			this.sessions.clear();
			
		}
		
		
	}
	
	
	
	@Override
	public final void unload() throws Exception {
		
		Message.print("WebSocketRelayService", "Unloading the websocket relay service");

		if ((this.serviceContainer != null) && (this.serviceDeclaration != null)) {
			
			String httpServiceNames = this.serviceDeclaration.getStartProperties().getProperty("http-service-name", "HttpsService");
			
			if (httpServiceNames.length() > 0) {
				
				for (String networkServiceName : Strings.split(httpServiceNames, ",")) {
					
					HTTPService httpService = (HTTPService)this.serviceContainer.find(networkServiceName);
					
					if (httpService != null) {
						
						httpService.getProtocolHandler().getWebSocketOperations().remove(this);
						
					}
					
				}
				
			}
			
		}

		this.serviceContainer  = null;
		this.serviceDeclaration = null;
		
		
		synchronized(this.sessions) {
			
			this.sessions.clear();
			
		}
		
		
	}



	/**
	 * Takes no direct messages: null gives null, and any other object is refused with an
	 * exception.
	 */
	@Override
	public final Object process(Object message) throws Exception {
		
		if (message == null) {
			
			return null;
			
		}
		
		
		throw new RuntimeException("WebSocketRelayService : Illegal request (class is '"+message.getClass().getName()+"')");
		
	}

	
	
	/**
	 * Copies the list under its lock so callers can iterate while sessions are added or removed,
	 * including removal from the live list inside the host loop of acceptsConnection.
	 */
	private WebSocketRelaySession[] snapshotSessions() {
		
		synchronized(this.sessions) {
			
			WebSocketRelaySession[] webSocketRelaySessions = this.sessions.toArray(new WebSocketRelaySession[0]);
			
			return webSocketRelaySessions;
			
		}

	}

	
	final void removeSession(WebSocketRelaySession session) {
		
		synchronized(this.sessions) {
			
			this.sessions.remove(session);
			
		}
		
	}

	
	
	@Override 
	public final WSConnection acceptsConnection(String resource, Properties startProperties, byte[] startData, WSConnectionContext connectionContext) {

		// Only a URI with a query can name a service and session. For example,
		// "/relay?Service=RelayGuestWS&SessionId=abc&Label=pc1" yields the query
		// "Service=RelayGuestWS&SessionId=abc&Label=pc1".
		if (resource.contains("?") == false) {
			
			return null;
		
		}
		
		
		String query = resource.substring( resource.indexOf("?")+1 );


		Properties properties = PropertyLine.read(query, "=", "&");


		// Missing parameters default to "?", which matches neither service name, so a URI without
		// Service is declined; a missing SessionId gives the session id "?".
		String serviceId  = properties.getProperty("Service",   "?");

		String sessionId = properties.getProperty("SessionId", "?");

		String clientLabel = properties.getProperty("Label", "?");
		
		
		if (serviceId.equals("RelayHostWS")) {
			
			// A host always gets a new session. Any existing session with the same id is dropped
			// from the list, while its connections keep their reference to that old session
			// object, so they no longer meet newcomers.
			WebSocketRelaySession session = new WebSocketRelaySession(this, sessionId);

			synchronized(this.sessions) {

				for (WebSocketRelaySession existingSession : this.snapshotSessions()) {

					if (existingSession.getId().equals(sessionId) == true) {

						Message.print("WebSocketRelayService", "Replacing websocket relay session '"+sessionId+"'");

						this.sessions.remove(existingSession);

					}

				}

				this.sessions.add(session);

			}

			WebSocketRelayConnection webSocketRelayConnection = new WebSocketRelayConnection(session, true, connectionContext, clientLabel);
			
			session.setHostConnection(webSocketRelayConnection);
			
			Message.print("WebSocketRelayService", "Created websocket relay session '"+session.getId()+"' for client '"+clientLabel+"'");

			
			return webSocketRelayConnection;
			
		}
		else if (serviceId.equals("RelayGuestWS")) {
		
			WebSocketRelaySession session = null;

			// A guest joins the first session with a matching id. In a session that already has a
			// guest, this one takes its place; an unknown id declines the connection.
			for (WebSocketRelaySession candidateSession : this.snapshotSessions()) {

				String id = candidateSession.getId();

				if (id.equals(sessionId) == true) {

					session = candidateSession;

					break;

				}

			}


			if (session == null) {

				Message.print("WebSocketRelayService", "Failed to find websocket relay session '"+sessionId+"'");

				return null;

			}

			
			
			WebSocketRelayConnection webSocketRelayConnection = new WebSocketRelayConnection(session, false, connectionContext, clientLabel);
			
			session.setGuestConnection(webSocketRelayConnection);
			

			Message.print("WebSocketRelayService", "Connected to websocket relay session '"+session.getId()+"' for client '"+clientLabel+"'");

			
			return webSocketRelayConnection;

		}
		else {
			
			return null;
			
		}

		
	}

	
	
	

	
	
}
