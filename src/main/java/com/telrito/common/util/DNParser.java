package com.telrito.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of model objects. An RDN is {@code table=ID} (the table of the object's model and its
 * ID); a model's RDN is {@code Model=table}. A DN is the RDNs from the top ancestor down to the
 * object, joined by ';' (the root is left out); the PDN of an object is the DN of its parent: for a
 * top object the root's RDN (RootMD.ROOT_RDN), "" for the framework's own objects.
 */
public class DNParser {
	public static final String DN_SEPARATOR = ";";
	public static final String RDN_SEPARATOR = "=";
	/** Table of the models themselves. */
	public static final String MODEL_TABLE = "Model";

	private DNParser() {
	}

	public static String makeRDN(String table, long id) {
		return table + RDN_SEPARATOR + id;
	}

	/**
	 * The DN of an object under the parent DN {@code pdn} (empty, null or the root's RDN: a top
	 * object, whose DN is its RDN).
	 */
	public static String makeDN(String pdn, String rdn) {
		if (pdn == null || pdn.isEmpty() || com.telrito.model.inf.RootMD.ROOT_RDN.equals(pdn)) {
			return rdn;
		}
		return pdn + DN_SEPARATOR + rdn;
	}

	/** The last RDN of a DN (an RDN stays as it is); null for null. */
	public static String getRDN(String dn) {
		if (dn == null) {
			return null;
		}
		int i = dn.lastIndexOf(DN_SEPARATOR);
		return i < 0 ? dn : dn.substring(i + 1);
	}

	/** The DN without its last RDN; "" for an RDN, null for null. */
	public static String getPDN(String dn) {
		if (dn == null) {
			return null;
		}
		int i = dn.lastIndexOf(DN_SEPARATOR);
		return i < 0 ? "" : dn.substring(0, i);
	}

	/** The first RDN of a DN. */
	public static String getRootRDN(String dn) {
		if (dn == null) {
			return null;
		}
		int i = dn.indexOf(DN_SEPARATOR);
		return i < 0 ? dn : dn.substring(0, i);
	}

	/** The RDNs of a DN, top first. */
	public static List<String> getRdnList(String dn) {
		return getSplitedString(dn, DN_SEPARATOR);
	}

	/** The non-empty parts of {@code s} split at {@code sep}; an empty list for null. */
	public static List<String> getSplitedString(String s, String sep) {
		List<String> l = new ArrayList<String>();
		if (s == null || s.isEmpty()) {
			return l;
		}
		int from = 0;
		while (true) {
			int i = s.indexOf(sep, from);
			String part = i < 0 ? s.substring(from) : s.substring(from, i);
			if (!part.isEmpty()) {
				l.add(part);
			}
			if (i < 0) {
				break;
			}
			from = i + sep.length();
		}
		return l;
	}

	/** The table part of the (last) RDN; null when the text is no RDN. */
	public static String getTableName(String rdn) {
		rdn = getRDN(rdn);
		if (rdn == null) {
			return null;
		}
		int i = rdn.lastIndexOf(RDN_SEPARATOR);
		return i < 0 ? null : rdn.substring(0, i);
	}

	/** Same as {@link #getTableName(String)}: the RDN names the object's table. */
	public static String getClassName(String rdn) {
		return getTableName(rdn);
	}

	/** The ID of the (last) RDN; 0 when it has none. */
	public static long getID(String rdn) {
		rdn = getRDN(rdn);
		if (rdn == null) {
			return 0;
		}
		int i = rdn.lastIndexOf(RDN_SEPARATOR);
		try {
			return Long.parseLong(rdn.substring(i + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** IDs above 0 belong to saved objects. */
	public static boolean isIDValid(long id) {
		return id > 0;
	}

	public static boolean isModelRDN(String rdn) {
		return MODEL_TABLE.equals(getTableName(rdn)) && getID(rdn) == 0;
	}

	/** The RDN of the model whose objects are kept in {@code table}. */
	public static String getModelRDNByTable(String table) {
		return MODEL_TABLE + RDN_SEPARATOR + table;
	}

	/** The RDN of the model of the object with this RDN. */
	public static String getModelRDN(String rdn) {
		String table = getTableName(rdn);
		return table == null ? null : getModelRDNByTable(table);
	}

	/** The table named by a model RDN. */
	public static String getTableByModelRDN(String modelRdn) {
		modelRdn = getRDN(modelRdn);
		if (modelRdn == null) {
			return null;
		}
		int i = modelRdn.indexOf(RDN_SEPARATOR);
		return i < 0 ? modelRdn : modelRdn.substring(i + 1);
	}

	/** The start every RDN of the model's objects has. */
	public static String getRDNPrefixByModel(String modelRdn) {
		return getTableByModelRDN(modelRdn) + RDN_SEPARATOR;
	}
}
