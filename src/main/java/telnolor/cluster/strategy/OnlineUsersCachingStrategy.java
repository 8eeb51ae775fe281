/*
 * Keeps on every cluster node a cache, held in a CacheContener, of which nodes hold each online
 * user's connections, and uses it to choose target nodes for forwarded packets. Local session
 * events (resource bind, logout, presence) are turned into parameter maps by
 * prepareConnectionParams and broadcast to other nodes as named cluster commands. usersConnected,
 * userDisconnected and presenceUpdate are the entry points that change the cache. When a node
 * joins, requestSync marks the cache incomplete and asks that node for its online users; when a
 * node leaves, every cached connection recorded on it is dropped.
 */
package telnolor.cluster.strategy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.cluster.strategy.cmd.RequestSyncOnlineCmd;
import telnolor.cluster.strategy.cmd.RespondSyncOnlineCmd;
import telnolor.cluster.strategy.cmd.TrafficStatisticsCmd;
import telnolor.cluster.strategy.cmd.UserConnectedCmd;
import telnolor.cluster.strategy.cmd.UserDisconnectedCmd;
import telnolor.cluster.strategy.cmd.UserPresenceCmd;
import telnolor.licence.LicenceChecker;
import telnolor.licence.LicenceCheckerUpdateCallbackImplACS;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPResourceConnection;

/**
 * Clustering strategy which caches on every node the cluster nodes holding
 * each online user's connections and, optionally, their last presence.
 */
public class OnlineUsersCachingStrategy
		extends DefaultClusteringStrategyAbstract<ConnectionRecordExt> {

	/**
	 * Property key whose value, parsed as a boolean in setProperties, turns presence caching on;
	 * caching starts off.
	 */
	public static final String ONLINE_PRESENCE_CACHE_PROP_KEY =
			"cluster-strategy-presence-cache";

	/**
	 * These command names are used both as listener names in the constructor and as the command
	 * passed to sendToNodes, so every node must use the same strings.
	 */
	public static final String REQUEST_SYNCONLINE_CMD = "req-sync-online-sm-cmd";

	public static final String RESPOND_SYNCONLINE_CMD = "resp-sync-online-sm-cmd";

	public static final String STRATEGY_STATS_CMD = "strategy-statistics";

	public static final String USER_CONNECTED_CMD = "user-connected-sm-cmd";

	public static final String USER_DISCONNECTED_CMD = "user-disconnected-sm-cmd";

	public static final String USER_PRESENCE_CMD = "user-presence-sm-cmd";

	private static final String AUTH_TIME_KEY = "auth-time";
	
	/**
	 * Session data key whose presence marks that the session has already broadcast its initial
	 * presence.
	 */
	private static final String INITIAL_PRESENCE_KEY = "cluster-initial-presence";
	
	private static final String UPDATE_PRES_TYPE = "update";
	private static final String ACS_LICENCE_NAME = "acs";
	private static final Logger log =
			Logger.getLogger(OnlineUsersCachingStrategy.class.getName());

	protected static LicenceChecker licenceChecker;
	
	/**
	 * When true, received presences are stored on cached records and presence broadcasts go to
	 * every node instead of only the nodes holding the sender's connections.
	 */
	private boolean presenceCaching = false;

	/**
	 * Holds all cached connection state; each cache read and update in this class delegates to it.
	 */
	private CacheContener cacheContener = new CacheContener();

	public OnlineUsersCachingStrategy() {
		// Each handler is registered under the same name that sendToNodes uses, which is how an
		// incoming command reaches its handler.
		addCommandListener(new RequestSyncOnlineCmd(REQUEST_SYNCONLINE_CMD, this));
		addCommandListener(new RespondSyncOnlineCmd(RESPOND_SYNCONLINE_CMD, this));
		addCommandListener(new UserConnectedCmd(USER_CONNECTED_CMD, this));
		addCommandListener(new UserDisconnectedCmd(USER_DISCONNECTED_CMD, this));
		addCommandListener(new UserPresenceCmd(USER_PRESENCE_CMD, this));
		addCommandListener(new TrafficStatisticsCmd(STRATEGY_STATS_CMD, this));
		licenceChecker = LicenceChecker.getLicenceChecker(ACS_LICENCE_NAME, new LicenceCheckerUpdateCallbackImplACS(ACS_LICENCE_NAME, this));
	}

	public boolean containsJid( BareJID jid ) {
		return cacheContener.containsJid(jid);
	}

	@Override
	public void handleLocalPacket( Packet packet, XMPPResourceConnection conn ) {
		if ( packet.getElemName() == "presence" ) {
			try {
				// The first presence of a session finds no marker and is tagged initial, then
				// stores the marker; the second and later presences of that session find it and
				// are tagged update.
				boolean initial = conn.getSessionData( INITIAL_PRESENCE_KEY ) == null;


				Map<String, String> params = prepareConnectionParams( conn );

				if ( initial ) {
					conn.putSessionData( INITIAL_PRESENCE_KEY, INITIAL_PRESENCE_KEY );
					params.put( "pres-type", "initial" );
				} else {
					params.put("pres-type", UPDATE_PRES_TYPE);
				}

				// The session's stored presence is preferred; the packet's own element is used
				// only when the session has none.
				Element pres = conn.getPresence();

				if ( pres == null ) {
					pres = packet.getElement();
				}
  			// With visitedNodes null, routing follows the presence and suitability rules in
  			// getNodesForPacketForward; a null or empty result means nothing is sent.
  			List<JID> cluster_nodes = getNodesForPacketForward(sm.getComponentId(), null, Packet.packetInstance(pres));

        if (cluster_nodes != null && cluster_nodes.size() > 0) {
          cluster.sendToNodes(USER_PRESENCE_CMD, params, pres, sm.getComponentId(), null,
							cluster_nodes.toArray(new JID[cluster_nodes.size()]));
        }
			} catch (NotAuthorizedException ex) {
				log.log( Level.WARNING, "Problem with broadcast user presence for: " +
						conn, ex );
			} catch (NoConnectionIdException ex) {
				log.log( Level.WARNING, "Problem with broadcast user presence for: " +
						conn, ex );
			} catch (TelnolorStringprepException ex) {
				log.log( Level.WARNING, "Problem with broadcast user presence for: " +
						conn, ex );
			}
		}
	}

	@Override
	public void handleLocalUserLogout( BareJID userId,
			XMPPResourceConnection conn ) {

		try {
			Map<String, String> params = prepareConnectionParams( conn );
			// Disconnects are announced to every known node, since any node may have cached this
			// connection.
			List<JID> cluster_nodes = getNodesForUserDisconnect( conn.getJID() );
			cluster.sendToNodes( USER_DISCONNECTED_CMD, params, sm.getComponentId(),
					cluster_nodes.toArray(new JID[cluster_nodes.size()]) );
		} catch ( NotAuthorizedException ex ) {
			log.log( Level.INFO,
					"NotAuthorizedException: This should really not happen as it is called for authenticated users, maybe the session was removed in the meantime. BareJID: {0}, conn: {1}",
					new Object[] { userId,
					conn } );
		} catch ( NoConnectionIdException ex ) {
		log.log( Level.INFO,
				"NoConnectionIdException: This really should not happen. BareJID: {0}, conn: {1}",
				new Object[] { userId,
				conn } );
		}
	}

	@Override
	public void handleLocalResourceBind( XMPPResourceConnection conn ) {
		try {
			Map<String, String> params = prepareConnectionParams( conn );
			// Connects are announced to every known node so each cache learns of the new resource.
			List<JID> cluster_nodes = getNodesForUserConnect( conn.getJID() );

			cluster.sendToNodes( USER_CONNECTED_CMD, params, sm.getComponentId(),
					cluster_nodes.toArray(new JID[cluster_nodes.size()]) );
		} catch ( NotAuthorizedException ex ) {
			log.log( Level.WARNING, "Problem with broadcast user presence for: " +
					conn, ex );
		} catch ( NoConnectionIdException ex ) {
			log.log( Level.WARNING, "Problem with broadcast user presence for: " +
					conn, ex );
		}
	}

	@Override
	public void nodeConnected( JID node ) {
		super.nodeConnected( node );
		// A newly joined node's users are unknown here, so a sync request is sent to it right
		// away.
		requestSync(node);
	}

	@Override
	public void nodeDisconnected( JID node ) {
		super.nodeDisconnected( node );
		// Removes every cached connection whose record names this node, across all users.
		cacheContener.removeAllForNode(node);
	}

	public void presenceUpdate(Element presence, ConnectionRecordExt loginInfo) {
		// With caching off, received presences are ignored; with it on, only an already cached
		// connection record gets the presence.
		if (presenceCaching) {
			cacheContener.updatePresence( presence, loginInfo );
		}
	}

	@Override
	public String toString() {
		return getInfo();
	}

	public void userDisconnected(ConnectionRecordExt loginInfo) {
		cacheContener.userDisconnected( loginInfo );
	}

	public void usersConnected(ConnectionRecordExt... loginInfos) {
		cacheContener.usersConnected( loginInfos );
	}

	@Override
	public List<JID> getAllNodes() {
		return super.getAllNodes();
	}

	public ClusterControllerIfc getCluster() {
		return cluster;
	}
		
	@Override
	public JID[] getConnectionIdsForJid( BareJID jid ) {
		return cacheContener.getConnectionIdsForJid(jid);
	}

	
	@Override
	public ConnectionRecordExt getConnectionRecord( JID connId ) {
		return cacheContener.getConnectionRecord(connId);
	}		

	@Override
	public ConnectionRecordExt getConnectionRecordInstance() {
		return new ConnectionRecordExt();
	}
	
	public Set<ConnectionRecordExt> getConnectionRecords(BareJID bareJID) {
		return cacheContener.getConnectionRecords(bareJID);
	}
	
	@Override
	public Map<String, Object> getDefaults( Map<String, Object> params ) {
		return super.getDefaults( params );
	}

	@Override
	public String getInfo() {
		return "acs-online-cache strategy";
	}

	@Deprecated
	public Object getInternalCacheData() {
		return cacheContener.getInternalData();		
	}
	
	public CacheContener getCacheContener() {
		return cacheContener;
	}

	public List<JID> getNodesForPacketForward( JID fromNode, Set<JID> visitedNodes,
			Packet packet) {
		List<JID> result = null;
		
		// A non-null visitedNodes means the packet has already been forwarded once, so it is never
		// forwarded further.
		if (visitedNodes != null) {
			return null;
		}
		
		JID jidTo = packet.getStanzaTo();
		boolean isPresenceForward = false;
		
		// A presence broadcast is routed by its sender rather than its addressee
		if (packet.getElemName()=="presence"
				&& packet.getType() != StanzaType.error
				&& packet.getStanzaFrom() != null
				&& packet.getStanzaTo() == null ) {
			isPresenceForward = true;
			jidTo = packet.getStanzaFrom();
		}
		
		// Presence broadcasts skip the suitability check; every other packet must pass
		// isSuitableForForward.
		if ( !isPresenceForward && !isSuitableForForward(packet) ) {
			if ( log.isLoggable( Level.FINEST ) ) {
				log.log( Level.FINEST, "Packet not suitable for forwarding: {0}",
						new Object[] {packet} );
			}
			return null;
		}

		// With presence caching on, every node needs each presence to keep its cache current, so
		// all nodes are chosen.
		if (isPresenceForward && presenceCaching) {
			result = getAllNodes();
			if ( log.isLoggable( Level.FINEST ) ) {
				log.log( Level.FINEST, "Presence update and cachePresences on, selecting all nodes: {0}, for packet: {1}",
						new Object[] {result, packet} );
			}
		} else {
			// Nodes are found by the target's bare JID and each listed once; two resources on node
			// A and one on node B give [A, B]; an uncached user gives null.
			result = cacheContener.getNodesForJid(jidTo);
			if ( log.isLoggable( Level.FINEST ) ) {
				log.log( Level.FINEST, "Selected nodes: {0}, for packet: {1}",
						new Object[] {result, packet} );
			}

		}
		
		return result;
		
	}
	
	@Override
	public List<JID> getNodesForUserConnect(
			JID connectionId) {
		// Returns every known node regardless of the connection.
		return getAllNodes();
	}

	@Override
	public List<JID> getNodesForUserDisconnect(
			JID connectionId) {
		return getAllNodes();
	}
	
	public SessionManagerClusteredIfc getSM() {
		return sm;
	}

	@Override
	public void getStatistics( StatisticsList list ) {
		super.getStatistics( list );
		// connectionsSize counts individual resource connections, while mapSize counts bare JIDs
		// that got a map and is never decremented on removal.
		list.add( "cl-caching-strat", "Cached JIDs", cacheContener.connectionsSize(),
				Level.INFO );
		list.add( "cl-caching-strat", "Cached conns", cacheContener.mapSize(),
				Level.INFO );
	}

	@Override
	public boolean hasCompleteJidsInfo() {
		return cacheContener.hasCompleteJidsInfo();
	}

	@Override
	public void setProperties( Map<String, Object> props ) {
		super.setProperties( props );

		// Without the key the previous value stays; parseBoolean gives true only for "true" in any
		// letter case, so any other text turns caching off.
		String tmp = (String) props.get( ONLINE_PRESENCE_CACHE_PROP_KEY );

		if ( tmp != null ) {
			presenceCaching = Boolean.parseBoolean( tmp );
		}
		log.log( Level.CONFIG, "Presence caching is set to: {0}",
				presenceCaching );
	}

	public Map<String, String> prepareConnectionParams( XMPPResourceConnection conn )
			throws NotAuthorizedException, NoConnectionIdException {
		// A LinkedHashMap keeps the keys in insertion order; "auth-time" and "login_t" both carry
		// the session's authentication time.
		Map<String, String> params = new LinkedHashMap<String, String>();

		params.put( "userId", conn.getBareJID().toString() );
		params.put( "resource", conn.getResource() );
		params.put( "connId", conn.getConnectionId().toString() );
		params.put("xmppSessId", conn.getSessionId());
		params.put( AUTH_TIME_KEY, "" + conn.getAuthTime() );
		params.put( "creation-t", "" + conn.getCreationTime() );
		params.put( "login_t", "" + conn.getAuthTime() );
		if ( log.isLoggable( Level.FINEST ) ) {
			log.log( Level.FINEST, "Called for conn: {0}, result: {1}",
					new Object[] { conn, params } );
		}
		return params;
	}

	protected boolean presenceStatusUpdate( Packet packet ) {
		// Same test that getNodesForPacketForward uses to spot a presence broadcast: a non-error
		// presence with a sender and no addressee.
		return ( ( packet.getElemName() == "presence" )
				&& ( packet.getType() != StanzaType.error ) && ( packet.getStanzaFrom() != null )
				&& ( packet.getStanzaTo() == null ) );
	}

	protected void requestSync(JID node) {
		// The sync flag is cleared before the request goes out, so hasCompleteJidsInfo reports
		// false until the flag is set true again.
		cacheContener.setSync(false);
		cluster.sendToNodes( REQUEST_SYNCONLINE_CMD, sm.getComponentId(), node );
	}
	
}
