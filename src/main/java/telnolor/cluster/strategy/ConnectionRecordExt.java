/*
 * Extends the base connection record with the session's creation and login timestamps and the last
 * presence stanza seen for it. setRecordFields fills the base fields and both timestamps in one
 * call; the presence is set separately, by the cache when presence caching is on.
 */
package telnolor.cluster.strategy;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class ConnectionRecordExt extends ConnectionRecord {
	private long creationTime;
	private long loginTime;
	private Element lastPresence;
	
	public ConnectionRecordExt() {
		
	}
		
	public long getCreationTime() {
		return creationTime;
	}

	public Element getLastPresence() {
		return lastPresence;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLastPresence(Element lastPresence) {
		this.lastPresence = lastPresence;
	}
	
	public void setRecordFields(JID clusterNode, JID userJid, String user_session_id, JID connectionId, long creation,
			long login) {
		super.setRecordFields(clusterNode, userJid, user_session_id, connectionId);
		this.creationTime = creation;
		this.loginTime = login;		
	}
	
	
	@Override
	public String toString() {
		return super.toString() + ", creationTime=" + creationTime + " loginTime=" + loginTime; 
	}
}
