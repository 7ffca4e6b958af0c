/*
 * Comparator that calls compareTo, with one shared raw instance handed out for every type
 * parameter.
 */
package coin.crypto.eon.utils;

import java.util.Comparator;

/**
 * Natural ordering, shared by every caller.
 */
public class DefaultComparator<T extends Comparable<T>> implements Comparator<T> {

	private static final DefaultComparator instance = new DefaultComparator();

	/**
	 * The cast is unchecked, but compare only calls compareTo, so one instance serves every T.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Comparable<T>> DefaultComparator<T> getInstance() {
		return instance;
	}

	@Override
	public int compare(T o1, T o2) {
		return o1.compareTo(o2);
	}
}
