/*
 * Stand-in for the server's full JID: a bare JID and an optional resource, local@domain/resource.
 */
package telnolor.xmpp;

import telnolor.util.TelnolorStringprepException;

public class JID {
	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	public static JID jidInstance(String jid) throws TelnolorStringprepException {
		int slash = jid == null ? -1 : jid.indexOf('/');
		return slash < 0 ? jidInstance(jid, null)
				: jidInstance(jid.substring(0, slash), jid.substring(slash + 1));
	}

	/**
	 * A null resource makes a JID without one; an empty resource is no JID.
	 */
	public static JID jidInstance(String bareJid, String resource) throws TelnolorStringprepException {
		if (resource != null && resource.isEmpty()) {
			throw new TelnolorStringprepException("Empty resource for: " + bareJid);
		}
		return new JID(BareJID.bareJIDInstance(bareJid), resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getResource() {
		return resource;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}
}
