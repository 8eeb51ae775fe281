/*
 * Stand-in for the server's interface of a clustered session manager.
 */
package telnolor.cluster.api;

import java.util.Collection;

import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public interface SessionManagerClusteredIfc {
	/**
	 * The session manager's id, also this node's name in the cluster.
	 */
	JID getComponentId();

	Collection<XMPPResourceConnection> getLocalSessions();
}
