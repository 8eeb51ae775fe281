/*
 * Stand-in for the server's exception for a session that is not authorized yet.
 */
package telnolor.xmpp;

public class NotAuthorizedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
