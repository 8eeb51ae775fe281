/*
 * Stand-in for the server's user session: one client connection, authorized once its user's full
 * JID is bound, with session data and the user's last broadcast presence.
 */
package telnolor.xmpp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xml.Element;

public class XMPPResourceConnection {
	private final JID connectionId;
	private final String sessionId;
	private final long creationTime = System.currentTimeMillis();
	private final Map<String, Object> sessionData = new ConcurrentHashMap<String, Object>();
	private volatile JID userJid;
	private volatile long authTime;
	private volatile Element presence;

	/**
	 * A null connection id makes a session that has none.
	 */
	public XMPPResourceConnection(JID connectionId, String sessionId) {
		this.connectionId = connectionId;
		this.sessionId = sessionId;
	}

	/**
	 * Authorizes the session for the user's full JID, resource bound.
	 */
	public void authorize(JID userJid) {
		this.userJid = userJid;
		this.authTime = System.currentTimeMillis();
	}

	public long getAuthTime() {
		return authTime;
	}

	public BareJID getBareJID() throws NotAuthorizedException {
		return getJID().getBareJID();
	}

	public JID getConnectionId() throws NoConnectionIdException {
		if (connectionId == null) {
			throw new NoConnectionIdException("No connection id for session: " + sessionId);
		}
		return connectionId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public JID getJID() throws NotAuthorizedException {
		if (userJid == null) {
			throw new NotAuthorizedException("Session not authorized: " + sessionId);
		}
		return userJid;
	}

	public Element getPresence() {
		return presence;
	}

	public String getResource() {
		return userJid == null ? null : userJid.getResource();
	}

	public Object getSessionData(String key) {
		return sessionData.get(key);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void putSessionData(String key, Object value) {
		sessionData.put(key, value);
	}

	public void setPresence(Element presence) {
		this.presence = presence;
	}

	@Override
	public String toString() {
		return "session=" + sessionId + ", connectionId=" + connectionId + ", user=" + userJid;
	}
}
