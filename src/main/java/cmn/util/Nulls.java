/*
 * Turns a null list or map into a new, empty, mutable one and returns any non-null one itself;
 * isNotEmpty accepts any non-null text of length one or more.
 */
package cmn.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Empty values in place of null. */
public class Nulls {

	public static <T> List<T> get(List<T> lst) {
		return lst == null ? new ArrayList<T>() : lst;
	}

	public static <K, V> Map<K, V> get(Map<K, V> map) {
		return map == null ? new HashMap<K, V>() : map;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
