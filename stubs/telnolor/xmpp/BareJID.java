/*
 * Stand-in for the server's bare JID, local@domain, parsed and compared case-insensitively.
 */
package telnolor.xmpp;

import java.util.Locale;
import java.util.regex.Pattern;

import telnolor.util.TelnolorStringprepException;

public class BareJID implements Comparable<BareJID> {
	private static final Pattern PART = Pattern.compile("[^\\s@/\"&'<>]+");
	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	/**
	 * Parses local@domain or a plain domain; throws for null, an empty part or a forbidden
	 * character.
	 */
	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		if (jid == null) {
			throw new TelnolorStringprepException("No JID given");
		}
		int at = jid.indexOf('@');
		String local = at < 0 ? null : jid.substring(0, at);
		String domain = jid.substring(at + 1);
		if ((local != null && !PART.matcher(local).matches()) || !PART.matcher(domain).matches()) {
			throw new TelnolorStringprepException("Not a valid JID: " + jid);
		}
		return new BareJID(local == null ? null : local.toLowerCase(Locale.ROOT), domain.toLowerCase(Locale.ROOT));
	}

	@Override
	public int compareTo(BareJID other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BareJID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
