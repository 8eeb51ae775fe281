/*
 * Stand-in for one cluster node of the server: its session manager and cluster controller, in
 * process. Nodes in one JVM find each other by name; a command is handed at once to the named
 * nodes' listeners.
 */
package telnolor.server;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.licence.LicenceCheckerUpdater;
import telnolor.stats.StatisticsList;
import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public class InProcessClusterNode
		implements ClusterControllerIfc, SessionManagerClusteredIfc, LicenceCheckerUpdater.StatisticsHolder {
	private static final Logger log = Logger.getLogger(InProcessClusterNode.class.getName());
	private static final Map<JID, InProcessClusterNode> nodes = new ConcurrentHashMap<JID, InProcessClusterNode>();
	private final JID componentId;
	private final ClusteringStrategyIfc<?> strategy;
	private final Map<String, CommandListener> listeners = new ConcurrentHashMap<String, CommandListener>();
	private final Collection<XMPPResourceConnection> sessions = new CopyOnWriteArrayList<XMPPResourceConnection>();

	/**
	 * Hands this node's parts to the strategy and makes this node's statistics the ones the
	 * licence service reads.
	 */
	public InProcessClusterNode(String name, ClusteringStrategyIfc<?> strategy) throws TelnolorStringprepException {
		this.componentId = JID.jidInstance(name);
		this.strategy = strategy;
		strategy.setSessionManagerHandler(this);
		strategy.setClusterController(this);
		nodes.put(componentId, this);
		LicenceCheckerUpdater.stats = this;
	}

	public void connect(InProcessClusterNode other) {
		strategy.nodeConnected(other.componentId);
		other.strategy.nodeConnected(componentId);
	}

	public void disconnect(InProcessClusterNode other) {
		strategy.nodeDisconnected(other.componentId);
		other.strategy.nodeDisconnected(componentId);
	}

	public List<JID> forwardTo(Element stanza, Set<JID> visitedNodes) throws TelnolorStringprepException {
		return strategy.getNodesForPacketForward(componentId, visitedNodes, Packet.packetInstance(stanza));
	}

	public void login(XMPPResourceConnection conn) {
		sessions.add(conn);
		strategy.handleLocalResourceBind(conn);
	}

	public void logout(BareJID userId, XMPPResourceConnection conn) {
		sessions.remove(conn);
		strategy.handleLocalUserLogout(userId, conn);
	}

	/**
	 * A presence with no addressee is the user's broadcast presence and is kept on the session.
	 */
	public void presence(XMPPResourceConnection conn, Element presence) throws TelnolorStringprepException {
		Packet packet = Packet.packetInstance(presence);
		if (packet.getStanzaTo() == null) {
			conn.setPresence(presence);
		}
		strategy.handleLocalPacket(packet, conn);
	}

	@Override
	public StatisticsList getAllStats() {
		StatisticsList list = new StatisticsList();
		strategy.getStatistics(list);
		return list;
	}

	@Override
	public JID getComponentId() {
		return componentId;
	}

	@Override
	public Collection<XMPPResourceConnection> getLocalSessions() {
		return sessions;
	}

	@Override
	public void sendToNodes(String command, JID fromNode, JID... toNodes) {
		sendToNodes(command, null, null, fromNode, null, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes) {
		sendToNodes(command, data, null, fromNode, null, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes) {
		for (JID to : toNodes) {
			InProcessClusterNode node = nodes.get(to);
			CommandListener listener = node == null ? null : node.listeners.get(command);
			if (listener == null) {
				log.log(Level.WARNING, "No listener for command: {0} on node: {1}", new Object[] { command, to });
				continue;
			}
			Queue<Element> packets = new ArrayDeque<Element>();
			if (packet != null) {
				packets.add(packet);
			}
			listener.executeCommand(fromNode, visitedNodes, data, packets);
		}
	}

	@Override
	public void setCommandListener(CommandListener listener) {
		listeners.put(listener.getName(), listener);
	}
}
