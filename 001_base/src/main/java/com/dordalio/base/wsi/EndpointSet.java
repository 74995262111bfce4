/*
 * Collects named web service endpoints, each with an optional authenticator, and publishes them
 * all on one HTTP server. Endpoints are added first, and then publish gives each name its own
 * context path.
 */
package com.dordalio.base.wsi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

/**
 * @see Endpoint
 * @see Authenticator
 */
public class EndpointSet {

	/**
	 * Keyed by name, so adding a name twice replaces the earlier endpoint and authenticator.
	 */
	private final Map<String, Entry> entryMap;

	public EndpointSet() {
		entryMap = new HashMap<String, Entry>();
	}

	/**
	 * Add endpoint to the entry set
	 */
	public final void add(String name, Endpoint endpoint, Authenticator authenticator) {
		entryMap.put(name, new Entry(endpoint, authenticator));
	}

	/**
	 * Publish each endpoint on the context "/" + name of the given server, behind its authenticator if any
	 */
	public void publish(HttpServer server) {
		for (Map.Entry<String, Entry> entry : getEntrySet()) {
			// For example, the name "user" is published at "/user".
			HttpContext context = server.createContext("/" + entry.getKey());
			// A null authenticator leaves the context without authentication.
			if (entry.getValue().getAuthenticator() != null) {
				context.setAuthenticator(entry.getValue().getAuthenticator());
			}
			entry.getValue().getEndpoint().publish(context);
		}
	}

	Set<Map.Entry<String, Entry>> getEntrySet() {
		return entryMap.entrySet();
	}

	class Entry {

		private final Endpoint endpoint;
		private final Authenticator authenticator;

		private Entry(Endpoint endpoint, Authenticator authenticator) {
			this.endpoint = endpoint;
			this.authenticator = authenticator;
		}

		Endpoint getEndpoint() {
			return endpoint;
		}

		Authenticator getAuthenticator() {
			return authenticator;
		}
	}
}
