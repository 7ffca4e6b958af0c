/*
 * Invite transaction carrying an encrypted group secret under the "invite" attachment key.
 * getSelfInvite builds one addressed to the current account and ties it to a chat-creation
 * transaction through referencedTransaction.
 */
package coin.crypto.eon.chatClient.objects;

import coin.crypto.eon.chatClient.Cryptor;

import com.google.gson.internal.LinkedTreeMap;

public class InviteTransaction extends Transaction
{
	private static final String inviteStr = "invite";

	public InviteTransaction()
	{
		type = TYPE_INVITE;
		attachment = new LinkedTreeMap();
	}

	public InviteTransaction(Transaction tr) throws Exception
	{
		super(tr);
		if (tr.type!=TYPE_INVITE)
			throw new Exception("Invalid tr type");
		if (tr.attachment==null)
			throw new Exception("tr doesn't contains attachment");
		if (!tr.attachment.containsKey(inviteStr))
			throw new Exception("tr attachment doesn't contains "+inviteStr+" field");
	}

	/**
	 * Relies on a non-null attachment, which both constructors guarantee.
	 */
	public void setInvite(String invite)
	{
		attachment.put(inviteStr, invite);
	}

	public String getInvite()
	{
		return (String) attachment.get(inviteStr);
	}

	/**
	 * The phrase is encrypted with the user's own chat public key, so the invite is addressed to
	 * oneself. The cast holds because Transaction.create returns an InviteTransaction for
	 * TYPE_INVITE. All fields are set before signing, since they feed getBytes.
	 */
	public static InviteTransaction getSelfInvite(long createTrId, String groupchatSecretPhrase) throws Exception
	{
		String myChatPkBase64 = Cryptor.Instance().getChatPkBase64();
		String invite = Cryptor.Instance().encrypt(groupchatSecretPhrase, myChatPkBase64);
		InviteTransaction tr = (InviteTransaction) Transaction.create(Transaction.TYPE_INVITE);
		tr.recipient = Cryptor.Instance().getMyAccountIdLong();
		tr.referencedTransaction = createTrId;
		tr.setInvite(invite);

		Cryptor.Instance().signTransaction(tr);

		return tr;
	}
}
