/*
 * Holds the result of looking up an account: its id, nickname, the transaction that created it,
 * and contact-list flags. Whether the account exists and whether it is a group chat are both read
 * from that creation transaction.
 */
package coin.crypto.eon.chatClient.objects;

public class AccountSearchResult
{
	public String accountId;
	public String nickname;
	public Transaction creteTr;
	public boolean isAdded;
	public boolean isAlreadyInContactList;
	public String info;

	/**
	 * An account counts as existing exactly when its creation transaction was found.
	 */
	public boolean isAccountExists()
	{
		return creteTr!=null;
	}

	/**
	 * Dereferences creteTr, so callers must check isAccountExists() first; a null creteTr throws
	 * NullPointerException.
	 */
	public boolean isGroupChat()
	{
		return creteTr.type== Transaction.TYPE_GROUP_CHAT;
	}

	/**
	 * Returns the decoded public invite only for public group chats and null for every other type
	 * or subtype. Wrapping creteTr validates it and throws if the attachment lacks the invite
	 * field.
	 */
	public String getChatSecretPhrase() throws Exception
	{
		String secretPhrase = null;
		if (creteTr.type== Transaction.TYPE_GROUP_CHAT
				&& creteTr.subtype==CreateChatAccountTransaction.SUBTYPE_PUBLIC)
		{
			CreateChatAccountTransaction chatCreateTr = new CreateChatAccountTransaction(creteTr);
			secretPhrase = chatCreateTr.getPublicInvite();
		}
		return secretPhrase;
	}
}
