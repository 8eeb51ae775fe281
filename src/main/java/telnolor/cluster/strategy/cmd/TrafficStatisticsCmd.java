/*
 * Fills a fresh statistics list from the strategy and writes it to this node's log; the asking
 * node gets no reply.
 */
package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * Logs this node's strategy statistics for the node that asked for them.
 */
public class TrafficStatisticsCmd extends StrategyCommandAbstract {

	private static final Logger log = Logger.getLogger(TrafficStatisticsCmd.class.getName());

	public TrafficStatisticsCmd(String name, OnlineUsersCachingStrategy strategy) {
		super(name, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets) {
		StatisticsList list = new StatisticsList();

		strategy.getStatistics(list);
		// The tests read these parameters by position, asker first and the list third with the
		// local component id between, so keep this order.
		log.log(Level.INFO, "Strategy statistics asked by: {0}, on node: {1}: {2}",
				new Object[] { fromNode, strategy.getSM().getComponentId(), list });
	}
}
