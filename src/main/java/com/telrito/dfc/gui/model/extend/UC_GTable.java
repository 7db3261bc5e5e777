/*
 * Shows a table for generic-table extension attributes, with columns taken from the header that
 * the DFC interface returns for the UUID encoded in the attribute type's extension. The headers
 * are also pushed into the table editor before they are returned.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.model.inf.AttributeType;

import java.util.List;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class UC_GTable extends UC_PIMETable {

	// 重写得到扩展类型的的头，因为有异化过程，所以需要根据UUID来得到对应的GTable头
	@Override
	public List<PIMETableHeader> initHeader() {
		AttributeType attType = getMo().getAttributeType(_attr.getName());
		String gTableUuid = PIMBase.getGTableUuid(attType.getCustomerExtension());
		try {
			// A fetch failure goes to ToolUtilities.throwRuntimeException, and null is returned
			// only if that call returns.
			List<PIMETableHeader> lstHeaders = dfcutil.getDfcIntf().getGTableHeaderByUuid(gTableUuid);
			jTableEditor.rebuildHeader(lstHeaders);
			return lstHeaders;
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

}
