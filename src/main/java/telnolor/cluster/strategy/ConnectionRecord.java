package telnolor.cluster.strategy;

import telnolor.xmpp.JID;

/**
 * One user connection as the cluster knows it: the cluster node holding it, the user's full JID,
 * the XMPP session id and the connection id.
 */
public class ConnectionRecord {
	private JID node;
	private JID userJid;
	private String sessionId;
	private JID connectionId;

	public ConnectionRecord() {

	}

	public JID getConnectionId() {
		return connectionId;
	}

	public JID getNode() {
		return node;
	}

	public JID getUserJid() {
		return userJid;
	}

	public void setRecordFields(JID clusterNode, JID userJid, String userSessionId, JID connectionId) {
		this.node = clusterNode;
		this.userJid = userJid;
		this.sessionId = userSessionId;
		this.connectionId = connectionId;
	}

	@Override
	public String toString() {
		return "node=" + node + ", userJid=" + userJid + ", sessionId=" + sessionId + ", connectionId="
				+ connectionId;
	}
}
