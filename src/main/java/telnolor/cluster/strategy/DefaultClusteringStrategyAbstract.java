package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.JID;

/**
 * Keeps what every strategy needs: the cluster controller and session manager handed in by the
 * host, the known cluster nodes and the strategy's command listeners.
 */
public abstract class DefaultClusteringStrategyAbstract<E extends ConnectionRecord>
		implements ClusteringStrategyIfc<E> {

	private static final Logger log =
			Logger.getLogger(DefaultClusteringStrategyAbstract.class.getName());

	protected ClusterControllerIfc cluster = null;

	protected SessionManagerClusteredIfc sm = null;

	private final CopyOnWriteArrayList<JID> cl_nodes_list = new CopyOnWriteArrayList<JID>();

	/**
	 * Kept so that listeners added before the cluster controller is set are registered with it
	 * then.
	 */
	private final List<CommandListener> commands = new ArrayList<CommandListener>();

	public void addCommandListener( CommandListener listener ) {
		commands.add( listener );
		if ( cluster != null ) {
			cluster.setCommandListener( listener );
		}
	}

	/**
	 * A packet with no addressee cannot be routed to a user's node.
	 */
	public boolean isSuitableForForward( Packet packet ) {
		return packet.getStanzaTo() != null;
	}

	@Override
	public void nodeConnected( JID node ) {
		// Added once, however often the node is reported.
		cl_nodes_list.addIfAbsent( node );
		if ( log.isLoggable( Level.FINEST ) ) {
			log.log( Level.FINEST, "Node connected: {0}, all nodes: {1}",
					new Object[] { node, cl_nodes_list } );
		}
	}

	@Override
	public void nodeDisconnected( JID node ) {
		cl_nodes_list.remove( node );
		if ( log.isLoggable( Level.FINEST ) ) {
			log.log( Level.FINEST, "Node disconnected: {0}, all nodes: {1}",
					new Object[] { node, cl_nodes_list } );
		}
	}

	@Override
	public List<JID> getAllNodes() {
		return cl_nodes_list;
	}

	@Override
	public Map<String, Object> getDefaults( Map<String, Object> params ) {
		return new LinkedHashMap<String, Object>();
	}

	@Override
	public void getStatistics( StatisticsList list ) {
	}

	@Override
	public void setClusterController( ClusterControllerIfc cl_controller ) {
		cluster = cl_controller;
		for ( CommandListener listener : commands ) {
			cluster.setCommandListener( listener );
		}
	}

	@Override
	public void setProperties( Map<String, Object> props ) {
	}

	@Override
	public void setSessionManagerHandler( SessionManagerClusteredIfc sm ) {
		this.sm = sm;
	}
}
