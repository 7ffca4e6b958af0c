package coin.crypto.eon.peerClient;

/**
 * Answering peers sort before failed ones, then by ping time in milliseconds.
 */
public class PeerPingInfo implements Comparable<PeerPingInfo> {
	public String peer;
	public boolean hasError;
	public long ping;

	@Override
	public int compareTo(PeerPingInfo pi) {
		return hasError != pi.hasError ? (hasError ? 1 : -1) : Long.compare(ping, pi.ping);
	}
}
