package coin.crypto.eon.peerClient.responses;

import coin.crypto.eon.chatClient.objects.TransactionRcv;

/**
 * transaction is the one that created the account: a registration (type 1) or a group chat
 * (type 9).
 */
public class GetAccountResponse extends PeerResponse {
	public TransactionRcv transaction;
}
