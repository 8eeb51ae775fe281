/*
 * Adds two cluster figures to the licence checker's component data: the active user count, read
 * from the shared statistics registry, and the node count reported by the clustering strategy,
 * both as strings.
 */
package telnolor.licence;

import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.xml.Element;

public class LicenceCheckerUpdateCallbackImplACS
		extends LicenceCheckerUpdateCallbackImpl {
	private final ClusteringStrategyIfc<ConnectionRecordExt> clusteringStrategy;
	private static final Logger logger = Logger
			.getLogger(LicenceCheckerUpdateCallbackImplACS.class.getName());
	
	public LicenceCheckerUpdateCallbackImplACS(String cmpName,
			ClusteringStrategyIfc<ConnectionRecordExt> strategy) {
		super(cmpName);
		this.clusteringStrategy = strategy;
	}
	
	@Override
	public Element getComponentAdditionalData() {
		Element componentAdditionalData = super.getComponentAdditionalData();
		// A failure is logged and the element is returned as built so far; if the user lookup
		// throws, neither child is added.
		try {
			componentAdditionalData.addChild(
					new Element("activeUsers", getActiveUsers()));
			componentAdditionalData.addChild(
					new Element("clusterNodesCount", getClusterNodesCount()));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem creating StatisticsData", e);
		}
		return componentAdditionalData;
	}

	String getClusterNodesCount() {
		return String.valueOf(clusteringStrategy.getAllNodes().size());
	}

	String getActiveUsers() {
		// A non-String value here throws ClassCastException, which getComponentAdditionalData
		// catches and logs.
		return (String) LicenceCheckerUpdater.stats.getAllStats()
				.getValue("cl-caching-strat/Cached conns");
	}
}
