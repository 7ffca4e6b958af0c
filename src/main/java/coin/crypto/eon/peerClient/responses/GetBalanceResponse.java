/*
 * Balance figures of one account, filled by field name from getBalance.
 */
package coin.crypto.eon.peerClient.responses;

public class GetBalanceResponse extends PeerResponse {
	public long balance;
	public long unconfirmedBalance;
	public long authPendingBalance;
}
