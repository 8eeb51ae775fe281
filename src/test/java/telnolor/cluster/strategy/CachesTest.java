/*
 * Tests the two caches on their own, without nodes: CacheContener and ClusteringMetadata are fed
 * hand-built connection records for alice on two nodes and checked for counting, lookups and
 * removal.
 */
package telnolor.cluster.strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static telnolor.cluster.strategy.OnlineUsersCachingStrategyTest.bare;
import static telnolor.cluster.strategy.OnlineUsersCachingStrategyTest.jid;

import java.util.Arrays;

import org.junit.Test;

import telnolor.xmpp.JID;

public class CachesTest {
	/**
	 * Phone and tablet sit on node1, laptop on node2; all three belong to the same bare JID.
	 */
	private final ConnectionRecordExt phone = record("sm@node1", "alice@example.com/phone", "c2s@node1/1");
	private final ConnectionRecordExt laptop = record("sm@node2", "alice@example.com/laptop", "c2s@node2/1");
	private final ConnectionRecordExt tablet = record("sm@node1", "alice@example.com/tablet", "c2s@node1/2");

	/**
	 * Connecting a known record again, or disconnecting it twice, leaves the counts as they were:
	 * two connections under one user, then one.
	 */
	@Test
	public void repeatedConnectOrDisconnectKeepsTheCounters() {
		CacheContener cache = new CacheContener();
		cache.usersConnected(phone, laptop);
		cache.usersConnected(phone);
		assertEquals(2, cache.connectionsSize());
		assertEquals(1, cache.mapSize());
		cache.userDisconnected(phone);
		cache.userDisconnected(phone);
		assertEquals(1, cache.connectionsSize());
	}

	/**
	 * Four threads each connect 5000 distinct users and disconnect every even index, leaving 2500
	 * per thread, so 10000 in all for both caches if no update is lost.
	 */
	@Test
	public void concurrentConnectsAndDisconnectsOfDifferentUsersAreAllCounted() throws InterruptedException {
		final CacheContener cache = new CacheContener();
		final ClusteringMetadata metadata = new ClusteringMetadata();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final ConnectionRecordExt[] recs = new ConnectionRecordExt[5000];
			for (int i = 0; i < recs.length; i++) {
				recs[i] = record("sm@node1", "user" + t + "-" + i + "@example.com/r", "c2s@node1/" + t + "-" + i);
			}
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < recs.length; i++) {
						cache.usersConnected(recs[i]);
						metadata.usersConnected(null, recs[i]);
						if (i % 2 == 0) {
							cache.userDisconnected(recs[i]);
							metadata.userDisconnected(null, recs[i]);
						}
					}
				}
			});
		}
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(10000, cache.connectionsSize());
		assertEquals(10000, metadata.connectionsSize());
	}

	/**
	 * A user stays in the map after its last connection goes, yet lookups give null rather than an
	 * empty array.
	 */
	@Test
	public void unknownOrEmptiedUsersGiveNull() {
		CacheContener cache = new CacheContener();
		assertNull(cache.getConnectionIdsForJid(bare("alice@example.com")));
		assertNull(cache.getNodesForJid(jid("alice@example.com")));
		cache.usersConnected(phone);
		cache.userDisconnected(phone);
		assertTrue(cache.containsJid(bare("alice@example.com")));
		assertNull(cache.getConnectionIdsForJid(bare("alice@example.com")));
		assertNull(cache.getNodesForJid(jid("alice@example.com")));
	}

	/**
	 * Records are found by the full user JID only; a bare JID or a connection id gives null.
	 */
	@Test
	public void connectionRecordMatchesTheFullJid() {
		CacheContener cache = new CacheContener();
		cache.usersConnected(phone, laptop);
		assertSame(laptop, cache.getConnectionRecord(jid("alice@example.com/laptop")));
		assertNull(cache.getConnectionRecord(jid("alice@example.com")));
		assertNull(cache.getConnectionRecord(jid("c2s@node2/1")));
	}

	@Test
	public void nodesAreListedOnceInFirstSeenOrder() {
		CacheContener cache = new CacheContener();
		cache.usersConnected(phone, laptop, tablet);
		// Phone, laptop and tablet lie on node1, node2 and node1, so the list is node1 then node2;
		// the query's resource plays no part.
		assertEquals(Arrays.asList(jid("sm@node1"), jid("sm@node2")), cache.getNodesForJid(jid("alice@example.com/x")));
	}

	/**
	 * Checks ids in insertion order, then that after one disconnect and a node sweep nothing is
	 * left, giving an empty collection rather than null, and that fresh metadata claims no
	 * complete info.
	 */
	@Test
	public void clusteringMetadataWorksOnItsOwn() {
		ClusteringMetadata metadata = new ClusteringMetadata();
		metadata.usersConnected(null, phone, laptop, tablet);
		assertArrayEquals(new JID[] { jid("c2s@node1/1"), jid("c2s@node2/1"), jid("c2s@node1/2") },
				metadata.getConnectionIdsForJid(bare("alice@example.com")));
		assertSame(tablet, metadata.getConnectionRecord(jid("alice@example.com/tablet")));
		assertEquals(Arrays.asList(jid("sm@node1"), jid("sm@node2")), metadata.getNodesForJid(jid("alice@example.com")));
		metadata.userDisconnected(null, laptop);
		metadata.removeAllForNode(jid("sm@node1"));
		assertEquals(0, metadata.connectionsSize());
		assertEquals(0, metadata.getConnectionRecords(bare("alice@example.com")).size());
		assertFalse(metadata.hasCompleteJidsInfo());
	}

	private static ConnectionRecordExt record(String node, String user, String connId) {
		ConnectionRecordExt rec = new ConnectionRecordExt();
		// The two numbers are the creation and login times, which these tests never read.
		rec.setRecordFields(jid(node), jid(user), "sess", jid(connId), 1, 2);
		return rec;
	}
}
