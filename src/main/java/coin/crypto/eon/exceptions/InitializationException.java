/*
 * Checked exception built only with a message passed to Exception.
 */
package coin.crypto.eon.exceptions;

public class InitializationException extends Exception{
	public InitializationException(String msg){
		super(msg);
	}
}
