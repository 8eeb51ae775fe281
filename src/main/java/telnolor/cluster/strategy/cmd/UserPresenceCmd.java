/*
 * Rebuilds the connection record from the command data, and passes it with the first queued
 * packet, the presence itself, to the strategy.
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
 * Hands a user's presence, the command's packet, to the strategy for the cached connection.
 */
public class UserPresenceCmd extends StrategyCommandAbstract {

	public UserPresenceCmd(String name, OnlineUsersCachingStrategy strategy) {
		super(name, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets) {
		ConnectionRecordExt rec = connectionRecord(fromNode, data);

		if (rec != null) {
			// Whether the presence is kept depends on the receiving strategy's presence-caching
			// setting, as the tests show.
			strategy.presenceUpdate(packets.peek(), rec);
		}
	}
}
