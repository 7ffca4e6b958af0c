/*
 * Chat-message transaction whose text lives in the attachment under "message". The copying
 * constructor rejects transactions of another type or without that field.
 */
package coin.crypto.eon.chatClient.objects;

import com.google.gson.internal.LinkedTreeMap;

public class MessageTransaction extends Transaction
{
	public MessageTransaction()
	{
		type = TYPE_CHAT_MESSAGE;
		attachment = new LinkedTreeMap();
	}

	public MessageTransaction(Transaction tr) throws Exception
	{
		super(tr);
		if (tr.type!=TYPE_CHAT_MESSAGE)
			throw new Exception("Invalid tr type");
		if (tr.attachment==null)
			throw new Exception("tr doesn't contains attachment");
		if (!tr.attachment.containsKey("message"))
			throw new Exception("tr attachment doesn't contains message field");
	}

	/**
	 * Needs a non-null attachment, which both constructors provide.
	 */
	public void setMessage(String message)
	{
		attachment.put("message", message);
	}

	public String getMessage()
	{
		return (String) attachment.get("message");
	}

}
