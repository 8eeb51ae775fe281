/*
 * Stand-in for the server's interface of whatever reports the online users it knows of.
 */
package telnolor.sys;

import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public interface OnlineJidsReporter {
	boolean containsJid(BareJID jid);

	JID[] getConnectionIdsForJid(BareJID jid);

	boolean hasCompleteJidsInfo();
}
