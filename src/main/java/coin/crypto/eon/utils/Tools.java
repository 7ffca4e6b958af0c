package coin.crypto.eon.utils;

import coin.crypto.eon.exceptions.DecodeException;

import org.bouncycastle.util.encoders.Hex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Ids are written as a prefix and 15 base32 characters in groups of five: 13 characters hold the
 * 64-bit id and the last 2 a 10-bit checksum, for example "EON-XXXXX-XXXXX-XXXXX".
 */
public class Tools {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final String ACCOUNT_PREFIX = "EON-";
	private static final String TRANSACTION_PREFIX = "EON-T-";
	private static final String BLOCK_PREFIX = "EON-B-";

	public static String convert(byte[] bytes) {
		return Hex.toHexString(bytes);
	}

	/**
	 * null gives null, as read from a NULL column.
	 */
	public static byte[] convert(String hex) {
		return hex == null ? null : Hex.decode(hex);
	}

	/**
	 * The first 8 bytes of the SHA-256 hash, read little-endian.
	 */
	public static long getId(byte[] bytes) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
		return ByteBuffer.wrap(hash, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
	}

	public static Date timestampToDate(int timestamp) {
		return new Date(timestamp * 1000L);
	}

	public static String AccountIdEncode(long id) {
		return IdEncode(ACCOUNT_PREFIX, id);
	}

	public static long AccountIdDecode(String id) throws DecodeException {
		return IdDecode(ACCOUNT_PREFIX, id);
	}

	public static String TransactionIdEncode(long id) {
		return IdEncode(TRANSACTION_PREFIX, id);
	}

	/**
	 * A missing reference (null or empty) decodes to 0.
	 */
	public static long TransactionIdDecode(String id) throws DecodeException {
		return id == null || id.isEmpty() ? 0 : IdDecode(TRANSACTION_PREFIX, id);
	}

	public static long BlockIdDecode(String id) throws DecodeException {
		return IdDecode(BLOCK_PREFIX, id);
	}

	private static String IdEncode(String prefix, long id) {
		long checksum = (id * 0x9E3779B97F4A7C15L) >>> 54;
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < 15; i++) {
			if (i > 0 && i % 5 == 0)
				sb.append('-');
			sb.append(ALPHABET.charAt((int) ((i < 13 ? id >>> (60 - 5 * i) : checksum >>> (70 - 5 * i)) & 31)));
		}
		return sb.toString();
	}

	/**
	 * Case-insensitive. Anything that does not encode back to the same text, such as a bad prefix,
	 * character, length or checksum, throws DecodeException.
	 */
	private static long IdDecode(String prefix, String text) throws DecodeException {
		String s = text.toUpperCase();
		String digits = s.substring(Math.min(prefix.length(), s.length())).replace("-", "");
		long id = 0;
		for (int i = 0; i < 13 && i < digits.length(); i++)
			id = (id << 5) | ALPHABET.indexOf(digits.charAt(i));
		if (!IdEncode(prefix, id).equals(s))
			throw new DecodeException();
		return id;
	}
}
