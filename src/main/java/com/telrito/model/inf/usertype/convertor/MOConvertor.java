package com.telrito.model.inf.usertype.convertor;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;

/**
 * Turns the XML of one object (as BackupUtil writes it, e.g. in a version) back into the object.
 */
public class MOConvertor {

	private MOConvertor() {
	}

	/** The object of the XML, or null for empty text. */
	public static ManagedData parseXML(MDMgrConn conn, String xml) throws McException {
		if (xml == null || xml.trim().isEmpty()) {
			return null;
		}
		String wrapped = "<" + BackupUtil.E_LIST + ">" + xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</"
				+ BackupUtil.E_LIST + ">";
		List<ManagedData> l = BackupUtil.restoreDatasFromString(conn, null, wrapped.getBytes(StandardCharsets.UTF_8),
				false);
		return l.isEmpty() ? null : l.get(0);
	}
}
