package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * This class remembers which user and which resource has connected. Using this
 * information SessionManager is able to deliver packet directly to user
 * connection via some cluster node bypassing the sender node. This makes nodes
 * to communicate directly which is better in terms of cluster traffic graphs in
 * any larger cluster installation.
 */
public class CacheContener implements OnlineJidsReporter{

	private static final Logger log = Logger.getLogger(CacheContener.class.getName());
	/**
	 * Counts connection entries. It goes up only when a put adds a new connection id, and down
	 * once for each entry actually removed.
	 */
	private final AtomicInteger connectionCount = new AtomicInteger();
	/**
	 * Counts per-user maps created. Nothing in this class removes a bare JID entry, so this only
	 * grows. A user whose connections are all gone stays as an empty map, and containsJid still
	 * returns true for that user.
	 */
	private volatile int mapCount = 0;

	/**
	 * Variable <code>userConnections</code> keeps cluster nodes where a given
	 * user is connected. The map is thread safe so we have really low
	 * performance penalty if any. Changes in the map have to be synchronised as
	 * they may cause effect in both collections.
	 */
	private final Map<BareJID, Map<JID, ConnectionRecordExt>> userConnections =
					new ConcurrentSkipListMap<BareJID, Map<JID, ConnectionRecordExt>>();
	/**
	 * Starts true, so a fresh cache reports complete info until setSync(false) is called.
	 * needsSync returns this flag inverted and hasCompleteJidsInfo returns it as is.
	 */
	private boolean syncFlag = true;

	public CacheContener() {
	}
	
	public int connectionsSize() {
		return connectionCount.get();
	}
	
	@Override
	public boolean containsJid(BareJID jid) {
		return userConnections.containsKey(jid);
	}
	
	public int mapSize() {
		return mapCount;
	}
	
	public boolean needsSync() {
		return !syncFlag;
	}
	
	public void setSync(boolean syncFlag) {
		this.syncFlag = syncFlag;
		System.out.println(" == setting sync: " + this.syncFlag);
	}
	
	/**
	 * Drops every connection whose record names the given cluster node. Each per-user map is
	 * locked while its iterator removes entries. The outer values view is weakly consistent, so
	 * users added meanwhile may or may not be visited.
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
	 * Sets the presence on the cached record with the same connection id. If the user or
	 * connection is not cached, the presence is dropped and no entry is created.
	 */
	public void updatePresence(Element presence, ConnectionRecordExt rec) {
		Map<JID, ConnectionRecordExt> connections = userConnections.get( rec.getUserJid().getBareJID() );
		
		if (connections != null) {
			synchronized (connections) {
				ConnectionRecordExt value = connections.get( rec.getConnectionId() );
				if (value != null) {
					value.setLastPresence(presence);
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "Last presence set for: {0}", value);
					}					
				}
			}
		}		
	}
	
	/**
	 * The counter drops only if the connection id was present, so a repeated disconnect leaves it
	 * unchanged.
	 */
	public void userDisconnected(ConnectionRecordExt loginInfo) {
	
		Map<JID, ConnectionRecordExt> connections = userConnections.get( loginInfo.getUserJid().getBareJID() );
		
		if (connections != null) {
			synchronized (connections) {
				if (connections.remove( loginInfo.getConnectionId() ) != null) {
					connectionCount.decrementAndGet();
				}
			}
		}
	}
	
	public void usersConnected(ConnectionRecordExt... loginInfos) {
		
		for ( ConnectionRecordExt loginInfo : loginInfos ) {
			Map<JID, ConnectionRecordExt> connections;
			
			// The get-or-create runs under the outer lock. Two threads that both find no map for
			// the same user then cannot each install one and lose the other's connection.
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
			// A put with an existing connection id replaces the record without counting it twice.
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
	 * Returns the connection ids, which are the per-user map keys, in insertion order. Returns
	 * null when the user is unknown or has no connections left, never an empty array.
	 */
	@Override
	public JID[] getConnectionIdsForJid( BareJID jid ) {
		JID[] result = null;
		// Maybe we want a reverse map here? It would certainly speed up processing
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
	 * The argument is matched against each record's user JID, not against the connection id keys.
	 * Returns the first match or null.
	 */
	public ConnectionRecordExt getConnectionRecord( JID connId ) {
		ConnectionRecordExt result = null;
		// Maybe we want a reverse map here? It would certainly speed up processing		
		Map<JID, ConnectionRecordExt> connections = userConnections.get( connId.getBareJID() );
		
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
	 * Returns a copy taken under the lock, so callers can iterate it without locking. Null if the
	 * user was never cached, empty if all connections were removed.
	 */
	public Set<ConnectionRecordExt> getConnectionRecords(BareJID bareJID) {
		Set<ConnectionRecordExt> result = null;
		Map<JID, ConnectionRecordExt> connections = userConnections.get( bareJID );
		
		if ( connections != null ) {
			synchronized ( connections ) {
				result = new LinkedHashSet<ConnectionRecordExt>( connections.values() );
			}
		}		
		
		return result;
	}	
	
	/**
	 * Hands out the live map itself, so users of it must lock each per-user map the same way.
	 */
	public Object getInternalData() {
		return userConnections;
	}
	
	/**
	 * Lists the distinct cluster nodes holding this bare JID's connections, in first-seen order.
	 * For example, connections on n1, n2, n1 give [n1, n2]. Null when there are none.
	 */
	public List<JID> getNodesForJid(JID jid) {
		List<JID> result = null;
		Map<JID, ConnectionRecordExt> connections = userConnections.get(jid.getBareJID());

		if (connections != null) {
			synchronized (connections) {
				int size = connections.size();

				if (size > 0) {
					result = new ArrayList<JID>(size);
					for (ConnectionRecordExt connection : connections.values()) {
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
