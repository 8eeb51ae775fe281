/*
 * Stand-in for the server's exception for a session that has no connection id.
 */
package telnolor.xmpp;

public class NoConnectionIdException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoConnectionIdException(String message) {
		super(message);
	}
}
