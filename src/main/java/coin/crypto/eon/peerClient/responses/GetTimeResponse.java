/*
 * Peer time from getTime, which also serves as the ping request.
 */
package coin.crypto.eon.peerClient.responses;

public class GetTimeResponse extends PeerResponse {
	public int time;
}
