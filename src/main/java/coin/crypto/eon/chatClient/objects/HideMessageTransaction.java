/*
 * Hide-message transaction; only the type is checked, and no attachment field is required.
 */
package coin.crypto.eon.chatClient.objects;

public class HideMessageTransaction extends Transaction
{
	public HideMessageTransaction()
	{
		type = TYPE_HIDE_MESSAGE;
	}

	public HideMessageTransaction(Transaction tr) throws Exception
	{
		super(tr);
		if (tr.type!=TYPE_HIDE_MESSAGE)
			throw new Exception("Invalid tr type");
	}

}
