/*
 * Turns the answer to a sync request back into cache entries: each child of the first queued
 * packet is read as connection data from the answering node, and the parsed records are cached in
 * one call before the completeness flag is set.
 */
package telnolor.cluster.strategy.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * Caches every online user that a node sent in answer to the sync request, then marks the cache
 * complete again.
 */
public class RespondSyncOnlineCmd extends StrategyCommandAbstract {

	public RespondSyncOnlineCmd(String name, OnlineUsersCachingStrategy strategy) {
		super(name, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets) {
		List<ConnectionRecordExt> recs = new ArrayList<ConnectionRecordExt>();

		for (Element session : packets.peek().getChildren()) {
			ConnectionRecordExt rec = connectionRecord(fromNode, session.getAttributes());
			if (rec != null) {
				recs.add(rec);
			}
		}
		strategy.usersConnected(recs.toArray(new ConnectionRecordExt[recs.size()]));
		// After this runs, a joining node reports complete JIDs info, as the sync test asserts.
		strategy.getCacheContener().setSync(true);
	}
}
