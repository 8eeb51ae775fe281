/*
 * Stand-in for the server's exception for a string that is no valid JID.
 */
package telnolor.util;

public class TelnolorStringprepException extends Exception {
	private static final long serialVersionUID = 1L;

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
