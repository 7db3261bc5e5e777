/*
 * Shows version records for PIM folders, PIM folder links and other PIMs as changelist rows, each
 * with a type label, a display name and an update time. Every per-record step resolves the
 * record's distinguished ID with MDUtil.queryDistingualish and branches on the first class name it
 * returns: folder, link, or anything else treated as a PIM. insertRow stores the VersionDataMO
 * itself in column 0. renderCell later reads that object back to choose an icon from the record's
 * modify type, so the two methods must keep the same column layout.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import modeldef.com.telrito.dfc.mda.PIMLink;

public class SvPIMChangeList extends SvChangelistPanel {
	static final int _type = 1;

	public SvPIMChangeList() {
		this(false);
	}

	/**
	 * The flag goes into the inherited _isSvn field; the no-argument constructor passes false.
	 */
	public SvPIMChangeList(boolean isSvn) {
		_isSvn = isSvn;
	}

	@Override
	public String[] getHeader() {
		// The column order matches the four values insertRow adds: the record object (shown only
		// as an icon), type label, name and formatted update time.
		String[] _header = { "", "Type", "Name", "Time" };
		return _header;
	}

	@Override
	public List<String> getMoClassNames() {
		// The literal "Model" is listed next to the two class names taken from MDUtil.
		List<String> lstClazz = new ArrayList<>();
		lstClazz.add(MDUtil.getClassNameForMo(PIMFolder.class));
		lstClazz.add(MDUtil.getClassNameForMo(PIMLink.class));
		lstClazz.add("Model");
		return lstClazz;
	}

	@Override
	public NameValuePair getFilter() {
		NameValuePair nv1 = new NameValuePair("BaseClass", MDUtil.getClassNameForMo(PIMLink.class));
		NameValuePair nv2 = new NameValuePair("BaseClass", MDUtil.getClassNameForMo(PIMFolder.class));
		// 查询出所有 类型为 PIMBase 的数据
		NameValuePair nv3 = new NameValuePair("BaseClass", MDUtil.getClassNameForMo(PIMBase.class));

		// The three BaseClass conditions are joined with OR, so a record matches when its base
		// class is the link, folder or PIMBase class name.
		return (NameValuePair) MDUtil.newOrNv(new NameValuePair[] { nv1, nv2, nv3 });
	}

	@Override
	public String getNameFromDistingualishID(String distID) throws Exception {
		System.out.println(distID);
		// Only the first element of the result is compared; an empty result throws here and the
		// exception leaves this method through its throws clause.
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMFolder.class), lstS.get(0))) {
			return PIMFolder.getNameFromDistingualishID(distID);
		}
		if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMLink.class), lstS.get(0))) {
			String sPim = PIMLink.getPimNameFromDistingualishID(distID);
			String sParent = PIMLink.getFolderFromDistingualishID(distID);
			// An empty parent means the link sits at the top level, so the localized "Root Folder"
			// text is shown instead.
			if (ToolUtilities.isStringEmpty(sParent)) {
				sParent = dfcutil.getString("Root Folder");
			}
			return "PIM(" + sPim + ") " + dfcutil.getString("move to folder") + " : " + sParent;
		}
		// Any class other than folder or link falls back to the PIM name lookup.
		return dfcutil.getPIMNameFromDistingualishID(distID);
	}

	@Override
	public void insertRow(VersionDataMO mo) {
		String sName = "";
		String sType = "";
		String distID = mo.getEnsureDistingualishName();
		// Any failure, including an empty query result, is caught below; the row is still added,
		// with whatever type label was already set and the name "UNKNOWN".
		try {
			ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
			if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMFolder.class), lstS.get(0))) {
				sType = dfcutil.getString("PIM Folder");
				sName = PIMFolder.getNameFromDistingualishID(distID);
			} else if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMLink.class), lstS.get(0))) {
				String sPim = PIMLink.getPimNameFromDistingualishID(distID);
				String sParent = PIMLink.getFolderFromDistingualishID(distID);
				if (ToolUtilities.isStringEmpty(sParent)) {
					sParent = dfcutil.getString("Root Folder");
				}
				sType = dfcutil.getString("Move PIM");
				// Modify type 3 reads as a move out of the folder; every other value reads as a
				// move into it.
				if (mo.getModifyType() == 3)
					sName = "PIM(" + sPim + ") " + dfcutil.getString("move out from folder") + " : " + sParent;
				else
					sName = "PIM(" + sPim + ") " + dfcutil.getString("move to folder") + " : " + sParent;
			} else {
				sType = dfcutil.getString("PIM");
				sName = dfcutil.getPIMNameFromDistingualishID(distID);
			}
		} catch (Throwable err) {
			err.printStackTrace();
			sName = dfcutil.getString("UNKNOWN");
		}

		// The update time is formatted outside the try block, so a failure there is not turned
		// into an "UNKNOWN" row.
		_model.addRow(new Object[] { mo, sType, sName, ToolUtilities.time2String(mo.getUpdateTime().getTime()) });
	}

	@Override
	public void renderCell(DefaultTableCellRenderer renderer, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The renderer is reused for every cell, so the icon is cleared first; otherwise other
		// columns would keep the last icon drawn.
		renderer.setIcon(null);
		if (column == 0) {
			// The text is blanked so column 0 shows only the icon and not the record object's
			// string form.
			renderer.setText("");
			VersionDataMO mo = (VersionDataMO) value;
			int iType = mo.getModifyType();
			String distID = mo.getEnsureDistingualishName();
			ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
			if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMFolder.class), lstS.get(0))) {
				if (iType == 1)
					renderer.setIcon(GuiResource.getIcon("new_folder.png"));
				else if (iType == 3)
					renderer.setIcon(GuiResource.getIcon("delete_folder.png"));

				// Modify types other than 1, 2 and 3 leave the cell without an icon.
				if (iType == 2)
					renderer.setIcon(GuiResource.getIcon("modify_folder.png"));
			} else if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMLink.class), lstS.get(0))) {
				// Links use the same rule as insertRow: type 3 shows the move-out icon and every
				// other type shows the move-in icon.
				if (iType == 3)
					renderer.setIcon(GuiResource.getIcon("dfc/move_out_folder.png"));
				else
					renderer.setIcon(GuiResource.getIcon("dfc/move_in_folder.png"));
			} else {
				if (iType == 1)
					renderer.setIcon(GuiResource.getIcon("dev/pim_new.png"));
				else if (iType == 3)
					renderer.setIcon(GuiResource.getIcon("dev/pim_offline.png"));

				if (iType == 2)
					renderer.setIcon(GuiResource.getIcon("dev/pim_edit.png"));
			}
		}
	}
}
