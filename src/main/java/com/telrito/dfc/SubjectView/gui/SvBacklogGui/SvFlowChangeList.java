/*
 * Lists changelist entries for flows, flow folders and folder-to-flow relations, deriving each
 * row's type, name and icon from the class found in the entry's distinguishing name.
 * getMoClassNames gives the classes this list covers, insertRow adds one row per version record,
 * and renderCell draws the icon in column 0. Any class that is not a folder or a relation is
 * treated as a flow and drawn by the inherited renderCell. Flow updates are left out unless a
 * static attribute differs between the original and new versions.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.Relation_Folder2Flow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

public class SvFlowChangeList extends SvChangelistPanel {
	
	public SvFlowChangeList() {
		
	}
	public SvFlowChangeList(boolean isSvn) {
		super(isSvn);
		
	}
	
	/**
	 * Index of the "Type" column in getHeader.
	 */
	final static int _type = 1;
	public String[] getHeader() {
	      String[] _header = { "", "Type", "Name" ,"Time" };
		return _header;
		
	}
	
	public List<String> getMoClassNames(){
		List<String> lstClass = new ArrayList<String>();
		lstClass.add(MDUtil.getClassNameForMo(DCoreRoot.class));
		lstClass.add(MDUtil.getClassNameForMo(ScheduledFlow.class));
		lstClass.add(MDUtil.getClassNameForMo(FlowFolder.class));
		lstClass.add(MDUtil.getClassNameForMo(FixFlowFolder.class));
		lstClass.add(MDUtil.getClassNameForMo(Relation_Folder2Flow.class));
		return lstClass;
	}
	
	/**
	 * Chooses the name by comparing the first element of queryDistingualish with each class name;
	 * anything else is named as a flow. For a relation with an empty folder the text reads, for
	 * example, "Flow(f1) move to folder : Root Folder" (translated parts). The ID is also printed
	 * to standard output.
	 */
	public String getNameFromDistingualishID(String distID) throws Exception{
		System.out.println(distID);
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(FlowFolder.class), lstS.get(0))){
			return FlowFolder.getNameFromDistingualishID(distID);
		}else if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(FixFlowFolder.class), lstS.get(0))){
			return FixFlowFolder.getNameFromDistingualishID(distID);
		}else if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(Relation_Folder2Flow.class), lstS.get(0))){
			String sPim = Relation_Folder2Flow.getFlowNameFromDistingualishID(distID);  
			String sParent = Relation_Folder2Flow.getFolderFromDistingualishID(distID);
			if(ToolUtilities.isStringEmpty(sParent))
				sParent  =dfcutil.getString("Root Folder");
			return  "Flow("+sPim+") "+dfcutil.getString("move to folder")+" : " +sParent;
		}
		return DCoreRoot.getNameFromDistingualishID(distID);
	}
	
	/**
	 * Each row is the version record, translated type, name and update time; column 0 holds the
	 * record itself so renderCell can read its modify type.
	 */
	public void insertRow(VersionDataMO mo){
		String sName = "";
		String sType ="";
		String distID = mo.getEnsureDistingualishName();
		try{
			ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
			if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(FlowFolder.class), lstS.get(0))){
				sType = dfcutil.getString("Flow Folder");
				sName = FlowFolder.getNameFromDistingualishID(distID);
			}else if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(FixFlowFolder.class), lstS.get(0))){
				sType = dfcutil.getString("Flow Folder");
				sName = FixFlowFolder.getNameFromDistingualishID(distID);
			}else if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(Relation_Folder2Flow.class), lstS.get(0))){
				String sFlow = Relation_Folder2Flow.getFlowNameFromDistingualishID(distID);  
				String sParent = Relation_Folder2Flow.getFolderFromDistingualishID(distID);
				if(ToolUtilities.isStringEmpty(sParent))
					sParent = dfcutil.getString("Root Folder");
				sType = dfcutil.getString("Move Flow");
				// Modify type 3 on a relation means the flow left the folder; any other type is
				// described as a move into it.
				if(mo.getModifyType()==3){
					sName = dfcutil.getString("Flow")+"("+sFlow+") "+dfcutil.getString("move out from folder") +" : " +sParent;
				}else{
					sName = dfcutil.getString("Flow") + "("+sFlow+") "+dfcutil.getString("move to folder") +" : " +sParent;
				}
			}else{
				sType = dfcutil.getString("Flow");
				sName = DCoreRoot.getNameFromDistingualishID(distID);
				// updated flows are only listed when a static attribute changed
				if(mo.getModifyType()==2){
					// true reads the original version and false the new one; the two are compared
					// below.
					DCoreRoot orgMo = (DCoreRoot) dfcutil.getDfcIntf().parseVersionXML(mo.getRDN(),  true);
					DCoreRoot newMo = (DCoreRoot) dfcutil.getDfcIntf().parseVersionXML(mo.getRDN(),  false);
					// Returns before addRow, so a flow whose update touches no static attribute is
					// not listed.
					if(!DCoreRoot.isStaticAttributeChanged(orgMo, newMo))
						return;
				}
			}
		}catch(Throwable err){
			err.printStackTrace();
			sName = dfcutil.getString("UNKNOWN");
		}
		_model.addRow(new Object[]{mo, dfcutil.getString(sType), sName, ToolUtilities.time2String(mo.getUpdateTime().getTime())});
	}
	
	/**
	 * 渲染表格的单元格，之类列表的可见元素
	 * @param renderer 渲染表格的单元格对象
	 * @param value 单元格元素值
	 * @param isSelected 是否被选中
	 * @param hasFocus 是否捕获到键盘焦点
	 * @param row 所在表格的行号
	 * @param column 所在表格的列号
	 */
	public void renderCell(DefaultTableCellRenderer renderer, Object value, boolean isSelected, boolean hasFocus,
				int row, int column){
			// Only column 0 gets an icon; the other columns keep the default text.
			renderer.setIcon(null);
			if(column!=0 ){
				return ;
			}
			renderer.setText("");
			VersionDataMO mo = (VersionDataMO) value;
			int iType = mo.getModifyType();
			String distID = mo.getEnsureDistingualishName();
			ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
			// Both folder classes share one icon set: 1 new, 3 delete, 2 modify; other types get
			// no icon.
			if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(FlowFolder.class), lstS.get(0))||
					ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(FixFlowFolder.class), lstS.get(0))){
				if (iType == 1) {
					renderer.setIcon(GuiResource.getIcon("new_folder.png"));
				} else if (iType == 3) {
					renderer.setIcon(GuiResource.getIcon("delete_folder.png"));
				}
				if (iType == 2) {
					renderer.setIcon(GuiResource.getIcon("modify_folder.png"));
				}
			}else if(ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(Relation_Folder2Flow.class), lstS.get(0))){
				// Relation rows show move-out for type 3 and move-in for every other type,
				// matching the names built in insertRow.
				if (iType == 3) {
					renderer.setIcon(GuiResource.getIcon("dfc/move_out_folder.png"));
				} else{
					renderer.setIcon(GuiResource.getIcon("dfc/move_in_folder.png"));
				}
			}else{
				// Flow entries are drawn by the inherited renderCell.
				super.renderCell(renderer, value, isSelected, hasFocus, row, column);
			}
					
		
	}
}
