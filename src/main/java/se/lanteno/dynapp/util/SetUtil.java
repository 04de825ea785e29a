/*
 * Builds a mutable HashSet from its arguments, which drops duplicates; iteration order need not
 * match argument order.
 */
package se.lanteno.dynapp.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtil {
	public static <E> Set<E> with(E... arr) {
		Set<E> ret = new HashSet<E>();
		for (E e : arr) {
			ret.add(e);
		}

		return ret;
	}
}
