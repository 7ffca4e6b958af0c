/*
 * Checked exception; its only constructor requires a message for Exception.
 */
package coin.crypto.eon.exceptions;

public class ExpectedException extends Exception {
	public ExpectedException(String msg){
		super(msg);
	}
}
