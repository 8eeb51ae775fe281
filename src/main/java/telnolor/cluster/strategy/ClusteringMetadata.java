package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.server.Packet;
import telnolor.sys.OnlineJidsReporter;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * This class remembers which user and which resource has connected. Using this
 * information SessionManager is able to deliver packet directly to user
 * connection via some cluster node bypassing the sender node. This makes nodes
 * to communicate directly which is better in terms of cluster traffic graphs in
 * any larger cluster installation.
 */
public class ClusteringMetadata implements OnlineJidsReporter {

	private static final Logger log = Logger.getLogger(ClusteringMetadata.class
			.getName());
	/**
	 * Goes up only for a new connection id and down once for each entry actually removed.
	 */
	private final AtomicInteger connectionCount = new AtomicInteger();
	/**
	 * Counts per-user maps created. No bare JID entry is removed in this class, so this only
	 * grows.
	 */
	private volatile int mapCount = 0;

	/**
	 * Variable <code>userConnections</code> keeps cluster nodes where a given
	 * user is connected. The map is thread safe so we have really low
	 * performance penalty if any. Changes in the map have to be synchronised as
	 * they may cause effect in both collections.
	 */
	protected final Map<BareJID, Map<JID, ConnectionRecordExt>> userConnections =
					new ConcurrentSkipListMap<BareJID, Map<JID, ConnectionRecordExt>>();
	/**
	 * Starts false and nothing in this class sets it, so needsSync always returns true and
	 * hasCompleteJidsInfo always false.
	 */
	private boolean syncFlag = false;

	public ClusteringMetadata() {
	}
	
	public long connectionsSize() {
		return connectionCount.get();
	}
	
	@Override
	public boolean containsJid(BareJID jid) {
		return userConnections.containsKey(jid);
	}
	
	public long mapSize() {
		return mapCount;
	}
	
	public boolean needsSync() {
		return !syncFlag;
	}
	
	/**
	 * Removes every connection whose record names the given node. Each per-user map is locked
	 * while its iterator removes entries. Emptied user maps stay in place.
	 */
	public void removeAllForNode(JID node) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Removing connections from cache for node: {0}", node);
		}
		for (Map<JID, ConnectionRecordExt> connections : userConnections.values()) {
			synchronized (connections) {
				Iterator<Map.Entry<JID, ConnectionRecordExt>> iter = connections.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<JID, ConnectionRecordExt> item = iter.next();
					if (node.equals(item.getValue().getNode())) {
						iter.remove();
						connectionCount.decrementAndGet();
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Removed connection: {0}", item.getValue());
						}
					} else {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Different node: {0}", item.getValue());
						}
					}
				}
			}
			
		}		
	}

	/**
	 * The counter drops only when the connection id was present. An unknown user or id changes
	 * nothing.
	 */
	public void userDisconnected( Queue<Packet> results, ConnectionRecordExt loginInfo ) {
	
		Map<JID, ConnectionRecordExt> connections = userConnections.get( loginInfo.getUserJid().getBareJID() );
		
		if (connections != null) {
			synchronized (connections) {
				if (connections.remove( loginInfo.getConnectionId() ) != null) {
					connectionCount.decrementAndGet();
				}
			}
		}
	}
	
	public void usersConnected( Queue<Packet> results, ConnectionRecordExt... loginInfos ) {
		
		for ( ConnectionRecordExt loginInfo : loginInfos ) {
			Map<JID, ConnectionRecordExt> connections;
			
			// Get-or-create under the outer lock, so concurrent first logins of one user share a
			// single map.
			synchronized (userConnections) {
				connections = userConnections.get( loginInfo.getUserJid().getBareJID() );
				if ( connections == null ) {
					// There might be several concurrent threads checking for
					// it.
					// Let's do it properly...
					connections = new LinkedHashMap<JID, ConnectionRecordExt>( 2 );
					userConnections.put( loginInfo.getUserJid().getBareJID(), connections );
					++mapCount;
				}
			}
			// Re-adding an existing connection id replaces the record without counting it again.
			synchronized (connections) {
				// Once again, there might be several concurrent threads. Let's
				// synchronise on the user connections map.
				if ( connections.put( loginInfo.getConnectionId(),
						loginInfo) == null ) {
					connectionCount.incrementAndGet();
				}
			}
		}
	}
		
	/**
	 * Returns null, never an empty array, when the user is unknown or has no connections.
	 */
	@Override
	public JID[] getConnectionIdsForJid( BareJID jid ) {
		JID[] result = null;
		Map<JID, ConnectionRecordExt> connections = userConnections.get( jid );
		
		if ( connections != null ) {
			synchronized ( connections ) {
				int size = connections.size();
				
				if ( size > 0 ) {
					result = new JID[size];
					result = connections.keySet().toArray( result );    // Now the keySet is a mirror of cluster connections
				}
			}
		}
		return result;
	}

	/**
	 * Compares the argument with each record's user JID, not with the connection id keys.
	 */
	public ConnectionRecordExt getConnectionRecord( JID connId ) {
		ConnectionRecordExt result = null;
		Map<JID, ConnectionRecordExt> connections = userConnections.get( connId.getBareJID());
		
		if ( connections != null ) {
			synchronized ( connections ) {
				for ( ConnectionRecordExt loginInfo : connections.values() ) {
					if ( connId.equals( loginInfo.getUserJid() ) ) {
						result = loginInfo;

						break;
					}
				}
			}
		}
		
		return result;
	}		
	
	
	/**
	 * A copy made under the lock. Null if never cached, empty if all connections were removed.
	 */
	public Set<ConnectionRecordExt> getConnectionRecords(BareJID bareJID) {
		Set<ConnectionRecordExt> result = null;
		Map<JID, ConnectionRecordExt> connections = userConnections.get( bareJID);
		
		if ( connections != null ) {
			synchronized ( connections ) {
				result = new LinkedHashSet<ConnectionRecordExt>( connections.values() );
			}
		}		
		
		return result;
	}		
	
	public Object getInternalData() {
		return userConnections;
	}
	
	/**
	 * Distinct nodes in first-seen order, or null when the user has no connections.
	 */
	public List<JID> getNodesForJid(JID jid) {
		List<JID> result = null;
		Map<JID, ConnectionRecordExt> connections = userConnections.get(jid.getBareJID());

		if (connections != null) {
			synchronized (connections) {
				int size = connections.size();

				if (size > 0) {
					result = new ArrayList<JID>(size);
					for (ConnectionRecord connection : connections.values()) {
						if (!result.contains(connection.getNode())) {
							result.add( connection.getNode() );
						}
					}
				}
			}
		}
		return result;
	}	
	
	
		
	@Override
	public boolean hasCompleteJidsInfo() {
		return syncFlag;
	}
	
}
