/*
 * Group-chat creation transaction with three subtypes in the range 1 to 3. Only public chats
 * (subtype 1) store an invite, which is the group secret phrase as UTF-8 bytes Base64-encoded with
 * ChatConstants.base64Flags. createAndSign builds a signed transaction from that phrase: the chat
 * key, derived from the phrase, is the sender and signer. The current account is the recipient.
 */
package coin.crypto.eon.chatClient.objects;

import android.util.Base64;

import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.peerClient.PeerClient;

import com.google.gson.internal.LinkedTreeMap;

public class CreateChatAccountTransaction extends Transaction
{
	public static final byte SUBTYPE_PUBLIC = 1;
	public static final byte SUBTYPE_PRIVATE =2;
	public static final byte SUBTYPE_PROTECTED =3;
	private static final String inviteStr = "invite";

	/**
	 * Unlike the other subclasses, no attachment is created here; setPublicInvite creates it on
	 * demand.
	 */
	public CreateChatAccountTransaction()
	{
		type = TYPE_GROUP_CHAT;
	}

	/**
	 * Subtypes outside 1 to 3 are rejected. The invite field is required only for the public
	 * subtype.
	 */
	public CreateChatAccountTransaction(Transaction tr) throws Exception
	{
		super(tr);
		if (tr.type!=TYPE_GROUP_CHAT)
			throw new Exception("Invalid tr type");
		if (tr.subtype <SUBTYPE_PUBLIC || tr.subtype > SUBTYPE_PROTECTED)
			throw new Exception("Invalid tr subtype");
		if (tr.subtype == SUBTYPE_PUBLIC)
		{
			if (tr.attachment == null)
				throw new Exception("tr doesn't contains attachment");
			if (!tr.attachment.containsKey(inviteStr))
				throw new Exception("tr attachment doesn't contains " + inviteStr + " field");
		}
	}

	/**
	 * Rejects any subtype other than public, so subtype must be set before calling this.
	 */
	public void setPublicInvite(String invite) throws Exception
	{
		if (subtype!=SUBTYPE_PUBLIC)
			throw new Exception("Operation is not allowed for not public chat");
		if (attachment==null)
			attachment = new LinkedTreeMap();
		attachment.put(inviteStr, Base64.encodeToString(invite.getBytes("UTF-8"), ChatConstants.base64Flags));
	}

	/**
	 * Assumes the invite is present; the copying constructor guarantees it for public subtypes,
	 * and setPublicInvite for built ones.
	 */
	public String getPublicInvite() throws Exception
	{
		if (subtype!=SUBTYPE_PUBLIC)
			throw new Exception("Operation is not allowed for not public chat");
		return new String(Base64.decode((String) attachment.get(inviteStr), ChatConstants.base64Flags), "UTF-8");
	}

	/**
	 * Subtype is checked before anything is built. Fields are filled in before signing because
	 * getBytes, and so getId, include every header field and the attachment. Changing any of them
	 * after signing changes the id.
	 */
	public static CreateChatAccountTransaction createAndSign(byte subtype, String groupchatSecretPhrase) throws Exception
	{
		if (subtype < SUBTYPE_PUBLIC || subtype > SUBTYPE_PROTECTED) {
			throw new Exception("Invalid subtype");
		}
		CreateChatAccountTransaction tr = new CreateChatAccountTransaction();
		tr.subtype = subtype;

		// The sender key comes from the group phrase's Cryptor, not the current account, so the
		// chat account itself is the sender.
		tr.senderPublicKey = Cryptor.Instance(groupchatSecretPhrase).getAccountPk();
		tr.recipient = Cryptor.Instance().getMyAccountIdLong();
		tr.deadline = 60;
		tr.timestamp = PeerClient.Instance().okGetTime();
		if (subtype == SUBTYPE_PUBLIC)
			tr.setPublicInvite(groupchatSecretPhrase);

		Cryptor.Instance(groupchatSecretPhrase).signTransaction(tr);

		return tr;
	}

}
