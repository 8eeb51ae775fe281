/*
 * Tests the caching strategy end to end through in-process nodes: each test acts on nodes by
 * login, presence, logout, forwarding or direct commands, then reads the strategies to see what
 * the cluster commands left in each cache. All three nodes are meshed before any test body runs,
 * and the third strategy has presence caching off so tests can compare it with the others.
 */
package telnolor.cluster.strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import telnolor.cluster.api.CommandListener;
import telnolor.cluster.strategy.cmd.TrafficStatisticsCmd;
import telnolor.cluster.strategy.cmd.UserPresenceCmd;
import telnolor.licence.LicenceCheckerUpdater;
import telnolor.server.InProcessClusterNode;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public class OnlineUsersCachingStrategyTest {
	/**
	 * s1 and s2 cache presences, s3 does not.
	 */
	private OnlineUsersCachingStrategy s1, s2, s3;
	private InProcessClusterNode n1, n2, n3;
	private final BareJID alice = bare("alice@example.com");

	@Before
	public void setUp() throws Exception {
		s1 = strategy(true);
		s2 = strategy(true);
		s3 = strategy(false);
		n1 = new InProcessClusterNode("sm@node1", s1);
		n2 = new InProcessClusterNode("sm@node2", s2);
		n3 = new InProcessClusterNode("sm@node3", s3);
		// Linked pairwise before any login, so every bind below reaches both other nodes as it
		// happens.
		n1.connect(n2);
		n1.connect(n3);
		n2.connect(n3);
	}

	/**
	 * The bind shows up on node2 and node3 with node1 as holder, while node1 keeps no entry for
	 * its own session.
	 */
	@Test
	public void bindIsCachedOnEveryOtherNode() throws Exception {
		XMPPResourceConnection phone = session("c2s@node1/1", "alice@example.com/phone");
		n1.login(phone);
		for (OnlineUsersCachingStrategy s : Arrays.asList(s2, s3)) {
			assertTrue(s.containsJid(alice));
			assertArrayEquals(new JID[] { jid("c2s@node1/1") }, s.getConnectionIdsForJid(alice));
			assertEquals(n1.getComponentId(), s.getConnectionRecord(phone.getJID()).getNode());
			assertEquals(1, s.getConnectionRecords(alice).size());
		}
		assertFalse(s1.containsJid(alice));
	}

	/**
	 * After the phone logs out node3 still has the laptop; node2 gives null because the laptop is
	 * its own session and was never cached there.
	 */
	@Test
	public void logoutLeavesTheUsersOtherConnections() throws Exception {
		XMPPResourceConnection phone = session("c2s@node1/1", "alice@example.com/phone");
		n1.login(phone);
		n2.login(session("c2s@node2/1", "alice@example.com/laptop"));
		n1.logout(alice, phone);
		assertArrayEquals(new JID[] { jid("c2s@node2/1") }, s3.getConnectionIdsForJid(alice));
		assertNull(s2.getConnectionIdsForJid(alice));
	}

	/**
	 * The wrapped command on node3 records each pres-type before the normal handling, so the first
	 * presence is seen as initial and the second as update; node2 keeps the last element, while
	 * node3 has the record but no presence.
	 */
	@Test
	public void presenceIsStoredOnlyWhereCachingIsOn() throws Exception {
		final List<String> types = new ArrayList<String>();
		n3.setCommandListener(new UserPresenceCmd(OnlineUsersCachingStrategy.USER_PRESENCE_CMD, s3) {
			@Override
			public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
					Queue<Element> packets) {
				types.add(data.get("pres-type"));
				super.executeCommand(fromNode, visitedNodes, data, packets);
			}
		});
		XMPPResourceConnection phone = session("c2s@node1/1", "alice@example.com/phone");
		n1.login(phone);
		n1.presence(phone, presence("alice@example.com/phone"));
		Element update = presence("alice@example.com/phone");
		n1.presence(phone, update);
		assertEquals(Arrays.asList("initial", "update"), types);
		assertEquals(update, s2.getConnectionRecord(phone.getJID()).getLastPresence());
		assertNull(s3.getConnectionRecord(phone.getJID()).getLastPresence());
	}

	/**
	 * Alice has two sessions on node2 and one on node3, and from node1 each holding node is named
	 * once. An unknown addressee, any visited set or a missing to attribute each give null. From
	 * node2, with caching on, the answer is all of node2's known nodes.
	 */
	@Test
	public void forwardingNamesTheNodesHoldingTheAddressee() throws Exception {
		n2.login(session("c2s@node2/1", "alice@example.com/laptop"));
		n3.login(session("c2s@node3/1", "alice@example.com/phone"));
		n2.login(session("c2s@node2/2", "alice@example.com/tablet"));
		assertEquals(Arrays.asList(n2.getComponentId(), n3.getComponentId()), n1.forwardTo(message("alice@example.com"), null));
		assertNull(n1.forwardTo(message("bob@example.com"), null));
		assertNull(n1.forwardTo(message("alice@example.com"), Collections.<JID>emptySet()));
		assertNull(n1.forwardTo(message(null), null));
		// A broadcast goes by its sender: to all nodes with caching on, else to the sender's nodes.
		assertEquals(s2.getAllNodes(), n2.forwardTo(presence("alice@example.com/laptop"), null));
		// Node3 has caching off, and alice's only other sessions are on node2, hence node2 alone.
		assertEquals(Arrays.asList(n2.getComponentId()), n3.forwardTo(presence("alice@example.com/phone"), null));
	}

	/**
	 * Node4 joins by linking to node1 alone and gets node1's online users through the sync; the
	 * never-authorized session is left out, so one connection is cached.
	 */
	@Test
	public void joiningNodeSyncsTheOnlineUsers() throws Exception {
		OnlineUsersCachingStrategy s4 = strategy(false);
		InProcessClusterNode n4 = new InProcessClusterNode("sm@node4", s4);
		n1.login(session("c2s@node1/1", "alice@example.com/phone"));
		n1.login(new XMPPResourceConnection(jid("c2s@node1/2"), "never-authorized"));
		n4.connect(n1);
		assertTrue(s4.hasCompleteJidsInfo());
		assertArrayEquals(new JID[] { jid("c2s@node1/1") }, s4.getConnectionIdsForJid(alice));
		assertEquals(1, s4.getCacheContener().connectionsSize());
		// A node that does not answer leaves the cache marked incomplete.
		s4.nodeConnected(jid("sm@gone"));
		assertFalse(s4.hasCompleteJidsInfo());
	}

	/**
	 * Node3 drops node1's phone and node1 itself from its node list, keeping only node2's data.
	 */
	@Test
	public void leavingNodesConnectionsAreDropped() throws Exception {
		n1.login(session("c2s@node1/1", "alice@example.com/phone"));
		n2.login(session("c2s@node2/1", "alice@example.com/laptop"));
		n3.disconnect(n1);
		assertArrayEquals(new JID[] { jid("c2s@node2/1") }, s3.getConnectionIdsForJid(alice));
		assertEquals(Arrays.asList(n2.getComponentId()), s3.getAllNodes());
	}

	/**
	 * The handler catches what TrafficStatisticsCmd logs while node1 asks node3 for statistics; it
	 * is removed in finally so later tests see the logger unchanged. The logged list must print
	 * the same as the one read directly from s3.
	 */
	@Test
	public void statisticsAreGivenAndLoggedWhereAsked() throws Exception {
		n1.login(session("c2s@node1/1", "alice@example.com/phone"));
		n1.login(session("c2s@node1/2", "alice@example.com/laptop"));
		StatisticsList list = new StatisticsList();
		s3.getStatistics(list);
		assertEquals("2", list.getValue("cl-caching-strat/Cached JIDs"));
		assertEquals("1", list.getValue("cl-caching-strat/Cached conns"));
		final List<LogRecord> logged = new ArrayList<LogRecord>();
		Logger log = Logger.getLogger(TrafficStatisticsCmd.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		log.addHandler(handler);
		try {
			n1.sendToNodes(OnlineUsersCachingStrategy.STRATEGY_STATS_CMD, n1.getComponentId(), n3.getComponentId());
		} finally {
			log.removeHandler(handler);
		}
		assertEquals(1, logged.size());
		assertEquals(n1.getComponentId(), logged.get(0).getParameters()[0]);
		assertEquals(list.toString(), logged.get(0).getParameters()[2].toString());
	}

	/**
	 * The report names the component, the active users and the node count; once the updater's
	 * statistics are null, only the component is left.
	 */
	@Test
	public void licenceIsRefusedWithTheReport() throws Exception {
		n1.login(session("c2s@node1/1", "alice@example.com/phone"));
		assertFalse(OnlineUsersCachingStrategy.licenceChecker.checkLicence());
		assertEquals("<additionalData><component>acs</component><activeUsers>1</activeUsers>"
				+ "<clusterNodesCount>2</clusterNodesCount></additionalData>",
				OnlineUsersCachingStrategy.licenceChecker.getLastReport().toString());
		LicenceCheckerUpdater.stats = null;
		assertFalse(OnlineUsersCachingStrategy.licenceChecker.checkLicence());
		assertEquals("<additionalData><component>acs</component></additionalData>",
				OnlineUsersCachingStrategy.licenceChecker.getLastReport().toString());
	}

	/**
	 * Listeners on node2 record any of the three commands; neither a session without a connection
	 * id nor one never authorized may cause one.
	 */
	@Test
	public void sessionWithoutAuthorizationOrConnectionIdSendsNothing() throws Exception {
		final List<String> received = new ArrayList<String>();
		for (String cmd : Arrays.asList(OnlineUsersCachingStrategy.USER_CONNECTED_CMD,
				OnlineUsersCachingStrategy.USER_PRESENCE_CMD, OnlineUsersCachingStrategy.USER_DISCONNECTED_CMD)) {
			n2.setCommandListener(new CommandListener(cmd) {
				public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
						Queue<Element> packets) {
					received.add(getName());
				}
			});
		}
		XMPPResourceConnection noConnId = new XMPPResourceConnection(null, "no-conn-id");
		noConnId.authorize(jid("alice@example.com/phone"));
		for (XMPPResourceConnection conn : Arrays.asList(noConnId,
				new XMPPResourceConnection(jid("c2s@node1/1"), "never-authorized"))) {
			n1.login(conn);
			n1.presence(conn, presence("alice@example.com/phone"));
			n1.logout(alice, conn);
		}
		assertEquals(Collections.emptyList(), received);
	}

	/**
	 * Both sends should fail to parse, the first on the user JID and the second on the login time,
	 * so node2 caches nothing.
	 */
	@Test
	public void commandWithInvalidDataChangesNoCache() throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		data.put("userId", "not a jid@example.com");
		data.put("resource", "phone");
		data.put("connId", "c2s@node1/1");
		data.put("creation-t", "1");
		data.put("login_t", "1");
		n1.sendToNodes(OnlineUsersCachingStrategy.USER_CONNECTED_CMD, data, n1.getComponentId(), n2.getComponentId());
		data.put("userId", "alice@example.com");
		data.put("login_t", "yesterday");
		n1.sendToNodes(OnlineUsersCachingStrategy.USER_CONNECTED_CMD, data, n1.getComponentId(), n2.getComponentId());
		assertEquals(0, s2.getCacheContener().mapSize());
	}

	/**
	 * Only the presence-caching key differs from the strategy defaults.
	 */
	private static OnlineUsersCachingStrategy strategy(boolean presenceCaching) {
		OnlineUsersCachingStrategy strategy = new OnlineUsersCachingStrategy();
		Map<String, Object> props = strategy.getDefaults(null);
		props.put(OnlineUsersCachingStrategy.ONLINE_PRESENCE_CACHE_PROP_KEY, String.valueOf(presenceCaching));
		strategy.setProperties(props);
		return strategy;
	}

	/**
	 * Authorized at once, since unauthorized sessions reach no other node.
	 */
	private static XMPPResourceConnection session(String connId, String user) {
		XMPPResourceConnection conn = new XMPPResourceConnection(jid(connId), "sess-" + connId);
		conn.authorize(jid(user));
		return conn;
	}

	private static Element presence(String from) {
		Element presence = new Element("presence");
		presence.setAttribute("from", from);
		return presence;
	}

	/**
	 * A null addressee leaves no to attribute, which the forwarding test uses for a packet that
	 * cannot be routed.
	 */
	private static Element message(String to) {
		Element message = new Element("message");
		if (to != null) {
			message.setAttribute("to", to);
		}
		return message;
	}

	/**
	 * Wraps the checked JID exception so field initializers here and in CachesTest can call it.
	 */
	static JID jid(String jid) {
		try {
			return JID.jidInstance(jid);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Drops the resource of the parsed JID.
	 */
	static BareJID bare(String jid) {
		return jid(jid).getBareJID();
	}
}
