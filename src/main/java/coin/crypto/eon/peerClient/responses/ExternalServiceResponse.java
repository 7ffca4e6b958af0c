/*
 * Response whose result carries a single data string from the peer.
 */
package coin.crypto.eon.peerClient.responses;

public class ExternalServiceResponse extends PeerResponse {
	public String data;
}
