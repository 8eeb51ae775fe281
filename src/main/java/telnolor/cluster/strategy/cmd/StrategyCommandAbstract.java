package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.CommandListener;
import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.util.TelnolorStringprepException;
import telnolor.xmpp.JID;

/**
 * A command of the caching strategy, and the one place where a connection record is made back from
 * the data that OnlineUsersCachingStrategy.prepareConnectionParams wrote on the sending node.
 */
public abstract class StrategyCommandAbstract extends CommandListener {

	private static final Logger log = Logger.getLogger(StrategyCommandAbstract.class.getName());

	protected final OnlineUsersCachingStrategy strategy;

	public StrategyCommandAbstract(String name, OnlineUsersCachingStrategy strategy) {
		super(name);
		this.strategy = strategy;
	}

	/**
	 * The record of the connection the data describes, held by the given node, or null when the
	 * data does not parse; that is logged and the command drops it.
	 */
	protected ConnectionRecordExt connectionRecord(JID node, Map<String, String> data) {
		try {
			ConnectionRecordExt rec = strategy.getConnectionRecordInstance();
			rec.setRecordFields(node, JID.jidInstance(data.get("userId"), data.get("resource")),
					data.get("xmppSessId"), JID.jidInstance(data.get("connId")),
					Long.parseLong(data.get("creation-t")), Long.parseLong(data.get("login_t")));
			return rec;
		} catch (TelnolorStringprepException ex) {
			log.log(Level.WARNING, "Command: {0} from: {1}, invalid JID in data: {2}",
					new Object[] { getName(), node, data });
		} catch (NumberFormatException ex) {
			log.log(Level.WARNING, "Command: {0} from: {1}, invalid time in data: {2}",
					new Object[] { getName(), node, data });
		}
		return null;
	}
}
