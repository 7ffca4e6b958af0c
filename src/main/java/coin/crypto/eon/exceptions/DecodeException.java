/*
 * Checked exception with no message and a fixed serialization version.
 */
package coin.crypto.eon.exceptions;

public class DecodeException extends Exception {
	private static final long serialVersionUID = 1L;

}
