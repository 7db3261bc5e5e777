/*
 * Adds a "Compare old version" action to the changelist panel, reachable from a toolbar button and
 * from a left double-click on the table. Both routes call OnBtnCompare. For a selected record with
 * modify type 2, it parses the original and new versions from the record's RDN and walks the
 * original's attributes. It builds a numbered text report of the differences and shows it in a
 * detail dialog. jbInit must run before createToolBar, because only jbInit creates the button that
 * the toolbar places.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.versave.VersionDataMO;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class SvPsmChangelistPanel extends SvChangelistPanel {
	/**
	 * The field stays null until jbInit assigns it.
	 */
	JButton jBtn_Compare;

	public SvPsmChangelistPanel() {
	}

	public SvPsmChangelistPanel(boolean isSvn) {
		super(isSvn);
	}

	public JComponent createToolBar() {
		// The compare button comes first, then a separator and a strut, and then the parent's
		// whole toolbar nested as a single component.
		return MBox.createToolBar(22, new Component[] { jBtn_Compare, MBox.HSeperator(), MBox.HStrut(50), super.createToolBar() });
	}

	public void jbInit() {
		jBtn_Compare = new JButton(dfcutil.getString("Compare old version"), GuiResource.getIcon("dev/compare_16.png"));
		jBtn_Compare.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnCompare();
			}
		});

		// The parent's initialization runs after the button exists; the double-click listener is
		// then attached to jTable.
		super.jbInit();

		// 双击事件
		jTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The count check is at least 2, so a triple click also triggers the compare.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
					OnBtnCompare();
				}
			}
		});
	}

	public void OnBtnCompare() {
		VersionDataMO mo = getSelectMO();
		// Only modify type 2 has both an old and a new version to compare; with no selection or
		// any other type, the method returns without a message.
		if (mo == null || mo.getModifyType() != 2)
			return;

		try {
			// true parses the original version and false the new one, both from the same RDN.
			ManagedData orgMo = dfcutil.getDfcIntf().parseVersionXML(mo.getRDN(), true);
			ManagedData newMo = dfcutil.getDfcIntf().parseVersionXML(mo.getRDN(), false);
			String sDiff = "";
			int iDiffCnt = 0;
			// Only attribute names from the original version's type map are compared.
			Map<String, AttributeType> mapAttTypes = orgMo.getAttributeNameTypes();
			for (Map.Entry<String, AttributeType> entry : mapAttTypes.entrySet()) {
				String sAttr = entry.getKey();
				AttributeType attrType = entry.getValue();

				MOFMOAttribute attr = orgMo.getAttribute(sAttr);
				MOFMOAttribute newAttr = newMo.getAttribute(sAttr);
				if (attr == null && newAttr == null)
					continue;
				// Attributes that are missing or invalid on both sides, or equal, produce no
				// entry.
				if ((attr == null || !attr.isValid()) && (newAttr == null || !newAttr.isValid()))
					continue;
				if (attr != null && attr.equals(newAttr))
					continue;

				// 以下属性不参与比较
				if ("ID".equals(sAttr))
					continue;
				if ("CLASS".equals(sAttr))
					continue;
				if ("PDN".equals(sAttr))
					continue;

				String sAttLabel = sAttr;
				// The label is added in parentheses only when it is non-empty and differs from the
				// name, for example "Timeout(Wait time)".
				if (!ToolUtilities.isStringEmpty(attrType.getLable())) {
					if (!ToolUtilities.isStringEqual(sAttr, attrType.getLable()))
						sAttLabel += "(" + attrType.getLable() + ")";
				}

				// A null original counts as a created value and a null new value as a deleted one.
				// This branch adds its own newline and skips the shared one at the end of the
				// loop.
				if (attr == null || newAttr == null) {
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString(attr == null ? "Create Value" : "Delete Value") + " : " + sAttLabel + "\n";
					continue;
				}

				// The start condition is reported whenever the two maps are not both empty, with
				// no further comparison of their contents.
				if ("StartCondition".equals(sAttr)) {
					Map mapOrg = PIMBase.getAllStartCondition(orgMo);
					Map mapNew = PIMBase.getAllStartCondition(newMo);
					if (ToolUtilities.isObjectEmpty(mapOrg) && ToolUtilities.isObjectEmpty(mapNew)) {
						continue;
					}
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Start condition changed");
				}
				else if ("AllPeriodicFlowDef".equals(sAttr)) {
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Job changed");
				} else if (PIMBase.isStaticType(attrType.getCustomerExtension())) {
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Different Factor") + " : " + sAttLabel;

					// 属性值要长短适合
					String orgS = ToolUtilities.replaceAll(attr.toString(), "\n", "");
					String newS = ToolUtilities.replaceAll(newAttr.toString(), "\n", "");
					int max = 50;
					if (ToolUtilities.getObjectSize(orgS) > max)
						orgS = orgS.substring(0, max) + " ...... ";
					if (ToolUtilities.getObjectSize(newS) > max)
						newS = newS.substring(0, max) + " ...... ";

					sDiff = sDiff + "\n\t" + SrvRes.getString("Original Value") + " = " + orgS;
					sDiff = sDiff + "\n\t" + SrvRes.getString("New Value") + " = " + newS;
				} else if (PIMBase.isActionOrVeirfy(attrType.getCustomerExtension())) {
					String orgXml = "";
					// Each side is loaded as an ETL processor, a JavaScript step has its source
					// key cleared, and the result is saved back to XML. A difference is counted
					// only when the trimmed XML texts differ, and a side that loads as null
					// compares as "".
					DataProcessorIntf orgDpi = RTConfig.loadETL(attr.toString());
					if (orgDpi != null) {
						if (orgDpi instanceof T_LJavaScript) {
							((T_LJavaScript) orgDpi).setSourceKey(null);
						}
						orgXml = ToolUtilities.xmlElement2String(orgDpi.saveXML());
					}

					String newXml = "";
					DataProcessorIntf newDpi = RTConfig.loadETL(newAttr.toString());
					if (newDpi != null) {
						if (newDpi instanceof T_LJavaScript) {
							((T_LJavaScript) newDpi).setSourceKey(null);
						}
						newXml = ToolUtilities.xmlElement2String(newDpi.saveXML());
					}

					if (ToolUtilities.isStringEqual(orgXml.trim(), newXml.trim()))// 内容一样
						continue;

					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Different Action") + " : " + sAttLabel;
				} else if (PIMBase.isEntity(attrType.getCustomerExtension())) {
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Entity define changed") + " : " + sAttLabel;
				}
				// 添加一个数值，原始 不存在
				else if (!attr.isValid() && newAttr.isValid()) {
					// 创建数值
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Create Value") + " : " + sAttLabel;
				}
				// 删除一个数值，新值 不存在
				else if (attr.isValid() && !newAttr.isValid()) {
					// 删除数值
					iDiffCnt++;
					sDiff = sDiff + iDiffCnt + ". " + SrvRes.getString("Delete Value") + " : " + sAttLabel;
				}
				// An attribute that matches none of the branches (both sides valid, unequal, no
				// special type) adds only a blank line and is not counted.
				sDiff = sDiff + "\n";
			}
			// The Found_Difference format string receives the count, and the full report appears
			// as the dialog's detail text.
			DetailErrorMsg.showMessage(this, String.format(dfcutil.getString("Found_Difference"), iDiffCnt), sDiff, dfcutil.getString("Compare Result"), JOptionPane.INFORMATION_MESSAGE, true);
		} catch (Exception exp) {
			// Any exception from parsing or comparing is shown in an error dialog instead of the
			// report.
			DetailErrorMsg.showError(this, exp);
		}
	}
}
