/*
 * Encodes strings for use as a single URI component.
 */
package coin.crypto.eon.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodingUtil {

	/**
	 * Same result as JavaScript's encodeURIComponent.
	 */
	public static String encodeURIComponent(String s) throws UnsupportedEncodingException {
		// URLEncoder writes a space as + and escapes ! ' ( ) ~; an input + has already become %2B,
		// so these replaces touch only encoder output and "a b!" ends as "a%20b!".
		return URLEncoder.encode(s, "UTF-8")
				.replace("+", "%20")
				.replace("%21", "!")
				.replace("%27", "'")
				.replace("%28", "(")
				.replace("%29", ")")
				.replace("%7E", "~");
	}
}
