/*
 * Runs one scripted scenario across three in-process cluster nodes, each built around its own
 * caching strategy with presence caching switched on, and prints what the strategies answer after
 * each step. Node1 and node2 are linked first and take the logins, so their binds reach each
 * other's caches; node3 joins only afterwards and learns the online users from the sync done on
 * joining. Later steps log a user out, drop node2, ask for statistics, run the licence check and
 * try a session that was never authorized. Every printed value is read from a strategy, not from a
 * node.
 */
package telnolor.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.licence.LicenceChecker;
import telnolor.server.InProcessClusterNode;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

/**
 * Plays the host's part: three in-process cluster nodes, each with its own caching strategy, and
 * prints what the strategies answer at each step.
 */
public class ClusterExample {

	public static void main(String[] args) throws Exception {
		OnlineUsersCachingStrategy s1 = strategy(), s2 = strategy(), s3 = strategy();
		InProcessClusterNode n1 = new InProcessClusterNode("sess-man@node1", s1);
		InProcessClusterNode n2 = new InProcessClusterNode("sess-man@node2", s2);
		InProcessClusterNode n3 = new InProcessClusterNode("sess-man@node3", s3);
		BareJID alice = BareJID.bareJIDInstance("alice@example.com");
		BareJID bob = BareJID.bareJIDInstance("bob@example.com");

		// Node3 stays apart until the logins and the forwarding checks are done.
		n1.connect(n2);
		XMPPResourceConnection alicePhone = session("c2s@node1/1", "alice@example.com/phone");
		XMPPResourceConnection aliceLaptop = session("c2s@node2/1", "alice@example.com/laptop");
		XMPPResourceConnection bobDesk = session("c2s@node2/2", "bob@example.com/desk");
		n1.login(alicePhone);
		n2.login(aliceLaptop);
		n2.login(bobDesk);
		// A node keeps no records of its own sessions, as the tests assert, so each line lists
		// only alice's connection held by the other node.
		System.out.println("node1 caches alice: " + s1.getConnectionRecords(alice));
		System.out.println("node2 caches alice: " + s2.getConnectionRecords(alice));
		System.out.println("node1 connection ids of bob: " + ids(s1, bob));

		n1.presence(alicePhone, presence("alice@example.com/phone", "away"));
		n1.presence(alicePhone, presence("alice@example.com/phone", "chat"));
		System.out.println("node2 last presence of alice/phone: "
				+ s2.getConnectionRecord(alicePhone.getJID()).getLastPresence());

		// With a null visited set the answer is the nodes the cache shows holding the addressee.
		System.out.println("node1 sends a message to alice to: " + n1.forwardTo(message("alice@example.com"), null));
		System.out.println("node1 sends a message to bob to: " + n1.forwardTo(message("bob@example.com/desk"), null));
		// An addressee no cache knows gives null.
		System.out.println("node1 sends a message to carol to: " + n1.forwardTo(message("carol@example.com"), null));
		// In the tests any visited set, even an empty one, makes forwardTo return null.
		System.out.println("node1 forwards a message that visited node2 to: "
				+ n1.forwardTo(message("bob@example.com"), new HashSet<JID>(Collections.singleton(n2.getComponentId()))));
		// A presence has no addressee, so the sender decides: with presence caching on, the tests
		// expect every node the sending strategy knows.
		System.out.println("node1 broadcasts alice's presence to: "
				+ n1.forwardTo(presence("alice@example.com/phone", "dnd"), null));

		n3.connect(n1);
		n3.connect(n2);
		// True only once the sync answers from node1 and node2 have both been cached.
		System.out.println("node3 joined, complete info: " + s3.hasCompleteJidsInfo()
				+ ", alice: " + ids(s3, alice) + ", bob: " + ids(s3, bob));

		// Bob's only connection goes, so both caches give null and ids prints none.
		n2.logout(bob, bobDesk);
		System.out.println("bob logged out, node1: " + ids(s1, bob) + ", node3: " + ids(s3, bob));

		n1.disconnect(n2);
		n3.disconnect(n2);
		// Leaving drops node2's connections and node2 itself from node1's lists; alice's remaining
		// session is node1's own, so nothing is cached for her.
		System.out.println("node2 left, node1 caches alice: " + ids(s1, alice) + ", nodes: " + s1.getAllNodes());

		StatisticsList stats = new StatisticsList();
		s3.getStatistics(stats);
		System.out.println("node3 statistics: " + stats);
		// Node3 only logs its statistics for node1; nothing comes back here.
		n1.sendToNodes(OnlineUsersCachingStrategy.STRATEGY_STATS_CMD, n1.getComponentId(), n3.getComponentId());

		LicenceChecker checker = LicenceChecker.getLicenceChecker("acs");
		System.out.println("licence valid: " + checker.checkLicence() + ", reported: " + checker.getLastReport());

		// Never authorized, so per the tests no command is sent for it, and node3 answers false
		// for mallory despite the from attribute.
		XMPPResourceConnection stranger = new XMPPResourceConnection(JID.jidInstance("c2s@node1/9"), "sess-9");
		n1.login(stranger);
		n1.presence(stranger, presence("mallory@example.com/x", "chat"));
		n1.logout(BareJID.bareJIDInstance("mallory@example.com"), stranger);
		System.out.println("unauthorized session, node3 knows mallory: "
				+ s3.containsJid(BareJID.bareJIDInstance("mallory@example.com")));
	}

	private static OnlineUsersCachingStrategy strategy() {
		OnlineUsersCachingStrategy strategy = new OnlineUsersCachingStrategy();
		// The defaults go back through setProperties with only the presence-caching key changed.
		Map<String, Object> props = strategy.getDefaults(null);
		props.put(OnlineUsersCachingStrategy.ONLINE_PRESENCE_CACHE_PROP_KEY, "true");
		strategy.setProperties(props);
		return strategy;
	}

	private static XMPPResourceConnection session(String connId, String user) throws Exception {
		XMPPResourceConnection conn = new XMPPResourceConnection(JID.jidInstance(connId), "sess-" + connId);
		// Without authorize the session has no user JID and the strategies leave it out.
		conn.authorize(JID.jidInstance(user));
		return conn;
	}

	private static Element presence(String from, String show) {
		Element presence = new Element("presence");
		presence.setAttribute("from", from);
		presence.addChild(new Element("show", show));
		return presence;
	}

	private static Element message(String to) {
		Element message = new Element("message");
		message.setAttribute("to", to);
		return message;
	}

	/**
	 * Null, for unknown users and for users whose connections are all gone, prints as none.
	 */
	private static String ids(OnlineUsersCachingStrategy strategy, BareJID user) {
		JID[] ids = strategy.getConnectionIdsForJid(user);
		return ids == null ? "none" : Arrays.toString(ids);
	}
}
