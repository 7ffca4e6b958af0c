/*
 * Event entry derived from a transaction, keeping its id, type, timestamp and encoded sender.
 */
package coin.crypto.eon.chatClient.objects;

import coin.crypto.eon.utils.Tools;

public class Event
{
	public long trId;
	public byte type;
	public String data;
	public int timestamp;
	public String sender;
	public boolean viewed;

	public Event (){}

	/**
	 * getId and getSender throw RuntimeException if the signature or sender key is null, so only
	 * signed transactions can become events. data starts null and viewed starts false.
	 */
	public Event(Transaction tr)
	{
		trId = tr.getId();
		type = tr.type;
		data = null;
		timestamp = tr.timestamp;
		sender = Tools.AccountIdEncode(tr.getSender());
		viewed = false;
	}

}
