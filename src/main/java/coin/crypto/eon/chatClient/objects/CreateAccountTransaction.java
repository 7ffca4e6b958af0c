/*
 * Registration transaction whose attachment carries the chat public key under the "chatPublicKey"
 * key. The no-argument constructor starts an empty attachment for a new transaction. The copying
 * constructor wraps a received one and rejects it unless the type and the key are present.
 */
package coin.crypto.eon.chatClient.objects;

import com.google.gson.internal.LinkedTreeMap;

public class CreateAccountTransaction extends Transaction
{
	private static final String chatPublicKeyStr = "chatPublicKey";

	public CreateAccountTransaction()
	{
		type = TYPE_REGISTRATION;
		attachment = new LinkedTreeMap();
	}

	/**
	 * Copies first and then validates, so a failed check throws only after the copy exists;
	 * callers get an Exception for a wrong type, a missing attachment or a missing key.
	 */
	public CreateAccountTransaction(Transaction tr) throws Exception
	{
		super(tr);
		if (tr.type!=TYPE_REGISTRATION)
			throw new Exception("Invalid tr type");
		if (tr.attachment==null)
			throw new Exception("tr doesn't contains attachment");
		if (!tr.attachment.containsKey(chatPublicKeyStr))
			throw new Exception("tr attachment doesn't contains "+chatPublicKeyStr+" field");
	}

	/**
	 * Creates the attachment lazily in case it was cleared after construction.
	 */
	public void setChatPublicKey(String chatPublicKey)
	{
		if (attachment==null)
			attachment = new LinkedTreeMap();
		attachment.put(chatPublicKeyStr, chatPublicKey);
	}

	public String getChatPublicKey() throws Exception
	{
		return (String) attachment.get(chatPublicKeyStr);
	}

}
