/*
 * Stand-in for the server's cluster command listener: called when its named command arrives.
 */
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public abstract class CommandListener {
	private final String name;

	public CommandListener(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets);
}
