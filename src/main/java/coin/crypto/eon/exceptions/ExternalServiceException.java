/*
 * Checked exception; its only constructor passes a message to Exception.
 */
package coin.crypto.eon.exceptions;

public class ExternalServiceException extends Exception {
	public ExternalServiceException(String msg){
		super(msg);
	}
}
