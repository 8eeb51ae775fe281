/*
 * Stand-in for the server's stanza types, the values of a stanza's type attribute.
 */
package telnolor.xmpp;

public enum StanzaType {
	available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, probe, error,
	get, set, result, chat, normal, groupchat, headline
}
