/*
 * Core transaction model. It converts the string-encoded TransactionRcv to binary fields (parse)
 * and serializes those fields into a fixed little-endian byte layout (getBytes). The transaction
 * id comes from hashing that layout (getId), and the sender comes from hashing the public key
 * (getSender). create fills in sender key, deadline and peer time for new transactions. The
 * subclasses add typed attachment access and validate copies made with the copying constructor.
 */
package coin.crypto.eon.chatClient.objects;

import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.exceptions.DecodeException;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.utils.Tools;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Transaction
{
	public static final byte CONF_STATE_AUTH_PENDING = -1;
	public static final byte CONF_STATE_UNCONFIRMED = 0;
	public static final byte CONF_STATE_CONFIRMED = 1;

	public byte type;
	public byte subtype;
	public int timestamp;
	public short deadline;
	public byte[] senderPublicKey;
	public long recipient;
	public long amount;
	public long fee;
	public long referencedTransaction;
	public LinkedTreeMap attachment;
	public byte[] signature;

	/**
	 * Confirmation-related fields are not part of getBytes and so do not affect the id.
	 */
	public volatile long block;
	public byte confirmationState;
	public boolean viewed;

	/**
	 * Compares by id and confirmation state. Any exception, such as from a missing signature,
	 * counts as "not the same".
	 */
	public boolean sameAs(Transaction tr)
	{
		try {return tr!=null && getId()==tr.getId() && confirmationState == tr.confirmationState;}
		catch (Exception ex) {return false;}
	}

	/**
	 * The id covers the signature and the attachment, so it is only defined once signed.
	 */
	public long getId()
	{
		if (signature == null)
			throw new RuntimeException("getId() is unavailable: signature is null.");
		try
		{
			return Tools.getId(getBytes());
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public long getSender()
	{
		if (senderPublicKey == null)
			throw new RuntimeException("getSender() is unavailable: senderPublicKey is null.");
		try
		{
			return Tools.getId(senderPublicKey);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public Transaction(){}

	/**
	 * Deep copy: both arrays are copied, and the attachment is rebuilt through a JSON round trip
	 * so the two share no maps. viewed is not copied and starts false.
	 */
	public Transaction(Transaction tr)
	{
		this.type = tr.type;
		this.subtype = tr.subtype;
		this.timestamp = tr.timestamp;
		this.deadline = tr.deadline;
		this.senderPublicKey = tr.senderPublicKey==null? null : Arrays.copyOf(tr.senderPublicKey, tr.senderPublicKey.length);
		this.recipient = tr.recipient;
		this.amount = tr.amount;
		this.fee = tr.fee;
		this.referencedTransaction = tr.referencedTransaction;
		this.attachment = tr.attachment==null? null : gson.fromJson(gson.toJson(tr.attachment), LinkedTreeMap.class);
		this.signature = tr.signature != null ? Arrays.copyOf(tr.signature, tr.signature.length) : null;
		this.block = tr.block;
		this.confirmationState = tr.confirmationState;
	}


	/**
	 * Layout is type, subtype, timestamp, deadline, sender key, recipient, amount, fee, referenced
	 * id, signature, then the attachment JSON. The buffer assumes a 32-byte key and a 64-byte
	 * signature: 1+1+4+2+32+4·8 = 72 = HEAD_LEN. Other lengths overflow the buffer or leave
	 * trailing zeros. A null signature is replaced by 64 zero bytes so the length stays fixed.
	 */
	public byte[] getBytes()
	{
		byte[] signatureBytes = signature==null? new byte[SIGNATURE_LEN] : signature;
		byte[] attachmentBytes = getAttachmentBytes();

		ByteBuffer bytebuffer = ByteBuffer.allocate(HEAD_LEN_SIGN + attachmentBytes.length);
		bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
		bytebuffer.put(type);
		bytebuffer.put(subtype);
		bytebuffer.putInt(timestamp);
		bytebuffer.putShort(deadline);
		bytebuffer.put(senderPublicKey);
		bytebuffer.putLong(recipient);
		bytebuffer.putLong(amount);
		bytebuffer.putLong(fee);
		bytebuffer.putLong(referencedTransaction);
		bytebuffer.put(signatureBytes);
		bytebuffer.put(attachmentBytes);
		return bytebuffer.array();
	}

	/**
	 * A null attachment adds no bytes, but an empty map serializes to "{}". String.getBytes() here
	 * uses the platform default charset.
	 */
	private byte[] getAttachmentBytes()
	{
		String attachmentStr = "";
		byte[] bytes;
		if (attachment==null)
		{
			bytes = new byte[0];
		}
		else
		{
			attachmentStr = gson.toJson(attachment);
			ByteBuffer attachmentBB=ByteBuffer.allocate(attachmentStr.getBytes().length);
			attachmentBB.order(ByteOrder.LITTLE_ENDIAN);
			attachmentBB.put(attachmentStr.getBytes());
			bytes = attachmentBB.array();
		}
		return bytes;
	}

	/**
	 * getId throws for unsigned transactions, so this needs a signature. The attachment is emitted
	 * as a JSON string, not a nested object.
	 */
	public LinkedTreeMap getJSONObject() throws Exception
	{
		LinkedTreeMap transaction = new LinkedTreeMap();
		transaction.put("id", Tools.TransactionIdEncode(getId()));
		transaction.put("type", type);
		transaction.put("subtype", subtype);
		transaction.put("timestamp", timestamp);
		transaction.put("deadline", deadline);
		transaction.put("senderPublicKey", Tools.convert(senderPublicKey));
		transaction.put("recipient", Tools.AccountIdEncode(recipient));
		transaction.put("amount", amount);
		transaction.put("fee", fee);
		transaction.put("referencedTransaction", Tools.TransactionIdEncode(referencedTransaction));
		transaction.put("signature", Tools.convert(signature));
		if (attachment!=null)
			transaction.put("attachment", getAttachmentString());
		return transaction;
	}

	/**
	 * 72 header bytes plus a 64-byte signature give 136 bytes before the attachment.
	 */
	public static final int HEAD_LEN = 72;
	public static final int SIGNATURE_LEN = 64;
	public static final int HEAD_LEN_SIGN = HEAD_LEN + SIGNATURE_LEN;

	public static final byte TYPE_PAYMENT = 0;
	public static final byte TYPE_REGISTRATION = 1;
	public static final byte TYPE_PEER_FEE = 2;
	public static final byte TYPE_EMISSION = 3;
	public static final byte TYPE_TWO_FACTOR_AUTH_ON = 4;
	public static final byte TYPE_TWO_FACTOR_AUTH_OFF = 5;
	public static final byte TYPE_CHAT_MESSAGE = 6;
	public static final byte TYPE_CONTACT_LIST = 7;
	public static final byte TYPE_ACCOUNT_ALIAS = 8;
	public static final byte TYPE_GROUP_CHAT = 9;
	public static final byte TYPE_INVITE = 10;
	public static final byte TYPE_HIDE_MESSAGE = 11;

	private static final Gson gson = new Gson();

	/**
	 * String fields are decoded through Tools; decode errors propagate as DecodeException. The
	 * attachment is never left null.
	 */
	public static Transaction parse(TransactionRcv trRcv) throws DecodeException {
		Transaction tr = new Transaction();
		tr.type = trRcv.type;
		tr.subtype = trRcv.subtype;
		tr.timestamp = trRcv.timestamp;
		tr.deadline = trRcv.deadline;
		tr.senderPublicKey = Tools.convert(trRcv.senderPublicKey);
		tr.recipient = Tools.AccountIdDecode(trRcv.recipient);
		tr.amount = trRcv.amount;
		tr.fee = trRcv.fee;
		tr.referencedTransaction = Tools.TransactionIdDecode(trRcv.referencedTransaction);
		tr.signature = Tools.convert(trRcv.signature);
		tr.setAttachmentString(trRcv.attachment);

		return tr;
	}

	/**
	 * Stops at the first element that fails to decode; no partial array is returned.
	 */
	public static Transaction[] parse(TransactionRcv[] trsRcv) throws Exception
	{
		Transaction[] trs = new Transaction[trsRcv.length];
		for (int i=0; i<trs.length; i++)
			trs[i] = Transaction.parse(trsRcv[i]);
		return trs;
	}

	public String getAttachmentString()
	{
		return gson.toJson(attachment);
	}

	/**
	 * Null or empty input leaves an empty map, not null, so getBytes then appends "{}".
	 */
	public void setAttachmentString(String attachmentStr)
	{
		attachment = new LinkedTreeMap();
		if (attachmentStr!=null && attachmentStr.length()>0)
			attachment = gson.fromJson(attachmentStr, LinkedTreeMap.class);
	}

	/**
	 * Only payment, registration, chat message, invite and hide-message are supported; any other
	 * type throws. Group-chat creation is built by CreateChatAccountTransaction.createAndSign
	 * instead. The current account's key is the sender.
	 */
	public static Transaction create(int type) throws Exception
	{
		Transaction tr;
		switch (type)
		{
			case Transaction.TYPE_PAYMENT:
				tr = new Transaction(); tr.type = Transaction.TYPE_PAYMENT;
				break;
			case Transaction.TYPE_REGISTRATION:
				tr = new CreateAccountTransaction();
				break;
			case Transaction.TYPE_CHAT_MESSAGE:
				tr = new MessageTransaction();
				break;
			case Transaction.TYPE_INVITE:
				tr = new InviteTransaction();
				break;
			case Transaction.TYPE_HIDE_MESSAGE:
				tr = new HideMessageTransaction();
				break;
			default:
				throw new Exception("type "+type+" is not supported");
		}
		tr.senderPublicKey = Cryptor.Instance().getAccountPk();
		tr.deadline = 60;
		tr.timestamp = PeerClient.Instance().okGetTime();
		return tr;
	}

}
