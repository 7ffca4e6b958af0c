/*
 * Plain data holder for one chat message as the client stores it.
 */
package coin.crypto.eon.chatClient.objects;

public class Message
{
	public long trId;
	public byte type;
	public String content;
	public String sender;
	public String recipient;
	public boolean confirmed;
	public boolean viewed;
	public int timestamp;
	public long talkId;
	public boolean hided;
}
