package com.cdao.mgr;

import org.nutz.dao.FieldMatcher;

/**
 * Helpers for the Nutz DAO calls of the CDao layer.
 */
public class CDaoUtil {

	/** A matcher that takes exactly the named fields (null values included). */
	public static FieldMatcher createFieldMatcher(String... fields) {
		StringBuilder sb = new StringBuilder("^(");
		for (int i = 0; i < fields.length; i++)
			sb.append(i > 0 ? "|" : "").append(java.util.regex.Pattern.quote(fields[i]));
		return FieldMatcher.make(sb.append(")$").toString(), null, false);
	}
}
