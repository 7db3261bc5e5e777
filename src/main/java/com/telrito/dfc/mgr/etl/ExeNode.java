/*
 * Value object pairing an ETL node name with its exe type, E, T or L, defaulting to T.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

/**
 * An ETL execution node: a name and its exe type (E, T or L).<br>
 * 
 */
public class ExeNode implements Serializable {
	private static final long serialVersionUID = 7886978973579155029L;
	public static final String EXE_TYPE_E = "E";
	public static final String EXE_TYPE_T = "T";
	public static final String EXE_TYPE_L = "L";

	public String m_sName = "";
	/**
	 * The one-argument constructor keeps this default of T.
	 */
	public String m_sType = EXE_TYPE_T;

	public ExeNode(String sName) {
		m_sName = sName;
	}

	/**
	 * ETL是E，L，T 中哪类节点
	 * 
	 * @param sName
	 * @param sExeType
	 */
	public ExeNode(String sName, String sExeType) {
		// Null or blank types become T before the check; any value other than E, T or L throws
		// ExtRuntimeException, and the name is set only after the check passes.
		if (sExeType == null || sExeType.trim().equals("")) {
			sExeType = EXE_TYPE_T;

		}
		if (ToolUtilities.compareString(sExeType, EXE_TYPE_E, true) != 0
				&& ToolUtilities.compareString(sExeType, EXE_TYPE_T, true) != 0
				&& ToolUtilities.compareString(sExeType, EXE_TYPE_L, true) != 0) {

			throw new ExtRuntimeException("Exe type must be one of E,T,L");
		}
		m_sName = sName;
		m_sType = sExeType;
	}

	public String toString() {
		return m_sName + "(exe_type=" + m_sType + ")";
	}
}
