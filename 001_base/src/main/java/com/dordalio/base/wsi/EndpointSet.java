package com.dordalio.base.wsi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.Endpoint;

/**
 * @see Endpoint
 * @see Authenticator
 */
public class EndpointSet {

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
