package telnolor.cluster.strategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.sys.OnlineJidsReporter;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

/**
 * What the session manager calls on a clustering strategy: it reports local events, hands in the
 * cluster controller and itself, and asks which cluster nodes a packet or connection concerns.
 */
public interface ClusteringStrategyIfc<E extends ConnectionRecord> extends OnlineJidsReporter {

	void handleLocalPacket(Packet packet, XMPPResourceConnection conn);

	void handleLocalResourceBind(XMPPResourceConnection conn);

	void handleLocalUserLogout(BareJID userId, XMPPResourceConnection conn);

	void nodeConnected(JID node);

	void nodeDisconnected(JID node);

	List<JID> getAllNodes();

	E getConnectionRecord(JID connId);

	E getConnectionRecordInstance();

	Map<String, Object> getDefaults(Map<String, Object> params);

	String getInfo();

	/**
	 * Null when the packet is not to be forwarded.
	 */
	List<JID> getNodesForPacketForward(JID fromNode, Set<JID> visitedNodes, Packet packet);

	List<JID> getNodesForUserConnect(JID connectionId);

	List<JID> getNodesForUserDisconnect(JID connectionId);

	void getStatistics(StatisticsList list);

	void setClusterController(ClusterControllerIfc cl_controller);

	void setProperties(Map<String, Object> props);

	void setSessionManagerHandler(SessionManagerClusteredIfc sm);
}
