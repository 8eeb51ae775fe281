/*
 * Stand-in for the server's packet: a stanza element with its addresses and type read once.
 */
package telnolor.server;

import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class Packet {
	private final Element elem;
	private final JID stanzaFrom;
	private final JID stanzaTo;
	private final StanzaType type;

	private Packet(Element elem, JID stanzaFrom, JID stanzaTo, StanzaType type) {
		this.elem = elem;
		this.stanzaFrom = stanzaFrom;
		this.stanzaTo = stanzaTo;
		this.type = type;
	}

	/**
	 * Throws when the from or to attribute holds no valid JID.
	 */
	public static Packet packetInstance(Element elem) throws TelnolorStringprepException {
		String from = elem.getAttribute("from");
		String to = elem.getAttribute("to");
		String type = elem.getAttribute("type");
		return new Packet(elem, from == null ? null : JID.jidInstance(from),
				to == null ? null : JID.jidInstance(to), type == null ? null : StanzaType.valueOf(type));
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	public JID getStanzaFrom() {
		return stanzaFrom;
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public StanzaType getType() {
		return type;
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
