/*
 * Answer to putTransaction, carrying the transaction object the peer sends back.
 */
package coin.crypto.eon.peerClient.responses;

import coin.crypto.eon.chatClient.objects.TransactionRcv;

public class PutTransactionResponse extends PeerResponse {
	public TransactionRcv transaction;
}
