/*
 * Transaction as received from a peer, with keys, ids and the attachment as strings.
 * Transaction.parse converts it; confirmations, height and id are not read there.
 */
package coin.crypto.eon.chatClient.objects;

public class TransactionRcv {

	public String senderPublicKey;
	public int timestamp;
	public long confirmations;

	public long amount;
	public long height;
	public byte type;
	public short deadline;
	public String id;
	public byte subtype;
	public long fee;
	public String recipient;
	public String referencedTransaction;
	public String signature;

	public String attachment;
}
