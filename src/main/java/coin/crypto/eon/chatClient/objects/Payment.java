/*
 * Plain data holder for one payment entry and its confirmation state.
 */
package coin.crypto.eon.chatClient.objects;

public class Payment
{
	public long trId;
	public byte type;
	public long amount;
	public long fee;
	public String contragent;
	public int timestamp;
	public byte confirmationState;
	public boolean viewed;
}
