/*
 * Rebuilds the connection record from the command data, attributed to the sending node, and adds
 * it to the cache.
 */
package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * Caches a connection that a user bound on the sending node.
 */
public class UserConnectedCmd extends StrategyCommandAbstract {

	public UserConnectedCmd(String name, OnlineUsersCachingStrategy strategy) {
		super(name, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets) {
		ConnectionRecordExt rec = connectionRecord(fromNode, data);

		// A null record means the data did not parse; the cache is left as it was.
		if (rec != null) {
			strategy.usersConnected(rec);
		}
	}
}
