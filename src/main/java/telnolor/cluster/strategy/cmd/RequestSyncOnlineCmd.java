package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.JID;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.XMPPResourceConnection;

/**
 * Answers a node that asks for this node's online users with one response holding a child element
 * for each authorized local session, its attributes the session's connection data.
 */
public class RequestSyncOnlineCmd extends StrategyCommandAbstract {

	private static final Logger log = Logger.getLogger(RequestSyncOnlineCmd.class.getName());

	public RequestSyncOnlineCmd(String name, OnlineUsersCachingStrategy strategy) {
		super(name, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets) {
		Element sessions = new Element("sessions");

		for (XMPPResourceConnection conn : strategy.getSM().getLocalSessions()) {
			try {
				Element session = new Element("session");
				session.getAttributes().putAll(strategy.prepareConnectionParams(conn));
				sessions.addChild(session);
			} catch (NotAuthorizedException ex) {
				// Not yet authorized sessions are not online users.
			} catch (NoConnectionIdException ex) {
				log.log(Level.INFO, "Session without connection id left out of sync: {0}", conn);
			}
		}
		strategy.getCluster().sendToNodes(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD, null,
				sessions, strategy.getSM().getComponentId(), null, fromNode);
	}
}
