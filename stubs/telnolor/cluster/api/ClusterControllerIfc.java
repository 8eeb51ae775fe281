/*
 * Stand-in for the server's cluster controller interface: sends commands to cluster nodes and
 * registers the listeners that run them.
 */
package telnolor.cluster.api;

import java.util.Map;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public interface ClusterControllerIfc {
	void sendToNodes(String command, JID fromNode, JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes);

	void setCommandListener(CommandListener listener);
}
