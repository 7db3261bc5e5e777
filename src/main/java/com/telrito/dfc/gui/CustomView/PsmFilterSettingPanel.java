/*
 * Lets the user build a PSM filter from three areas: a model tree at top left, a PSM table below
 * it, and on the right a PSMNameTablePanel holding the chosen filter. Changing the tree selection
 * passes the selected Model nodes through showSelectPIM to jPsmTable.showModelData. The Add to
 * Filter button, or a double-click on the PSM table, copies the selected PSMs into the filter
 * table, which drops duplicates. The PSM table asks getCellColor for its cell colors, and that
 * method grays out PSMs that are already in the filter. A listener on the filter table's model
 * repaints the PSM table after every change, so the gray marks follow adds and removes.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.client.util.MBox;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PsmFilterSettingPanel extends JPanel{
	
	/**
	 * Only OnTreeSelChange does real work here; the double-click, modify and right-click handlers
	 * are empty.
	 */
	protected ModelSelectView jPimTree = new ModelSelectView(){

		@Override
		public boolean isModelVisible(Model mo) {
			return PsmFilterSettingPanel.this.isModelVisible(mo);
		}

		@Override
		public void OnDoubleClickTreeNode() { }

		@Override
		public void OnTreeSelChange() {
			List<ModelTreeView.ModelNode> nodes = getSelectedNodes();
			// A null or empty selection passes null.
			if(ToolUtilities.isObjectEmpty(nodes))
			{
				showSelectPIM(null);
			}else{
				List<Model> lstModels = new ArrayList<Model>();
				// Nodes whose mo is not a Model are skipped. If no node is a Model, an empty list
				// is passed rather than null.
				for(ModelTreeView.ModelNode node : nodes)
					if(node.mo instanceof Model)
						lstModels.add((Model)node.mo);
				showSelectPIM(lstModels);
			}
		}

		@Override
		public void OnBtnModify() throws Exception {}

		@Override
		public void OnRightClick(MouseEvent e) {}
	};
	
	/**
	 * 是不是可见
	 */
	public boolean isModelVisible(Model mo){
		// Every model is shown in the tree.
		return true;
	}
	
	/**
	 * The listener is added after super.jbInit(), so the column added there does not trigger it.
	 * jPsmTable is declared later and is only read when an event fires.
	 */
	PSMNameTablePanel  jPsmFilterTable = new PSMNameTablePanel(){
		public void jbInit(){
			super.jbInit();
			jTbl_Psm.getModel().addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					// Repainting makes the PSM table call getCellColor again against the updated
					// filter set.
					jPsmTable.jTbl_MO.repaint();
				}
			});
		}
	};
	
	/**
	 * A double-click adds to the filter, a right-click does nothing, and cell colors and icons
	 * come from the outer panel.
	 */
	PSMGuidTablePanel  jPsmTable = new PSMGuidTablePanel(){
		public void OnDoubleClick(){
			OnBtnAdd2Filter();
		}
		
		public void OnRightClick(MouseEvent e) { }
		
		public Pair<Color, Color> getCellColor(ManagedData psm){
			return PsmFilterSettingPanel.this.getCellColor(psm);
		}
		
		protected ImageIcon getCellIcon(ManagedData psm){
			return PsmFilterSettingPanel.this.getCellIcon(psm);
		}
	};
	
	/**
	 * This (white, light gray) pair is returned for PSMs already in the filter.
	 */
	protected final Pair<Color, Color> _grayCellColor = new Pair<Color, Color>(new Color(255,255,255), new Color(210,210,210));
	/**
	 * 单元格颜色
	 */
	public Pair<Color, Color> getCellColor(ManagedData psm){
		// Returns null when psm is null or not in the filter. Membership is tested on a new
		// PsmSimpleObject wrapper, so it depends on the set's ordering, not on object identity.
		if(psm==null)
			return null;
		Set<PsmSimpleObject> setPsm = jPsmFilterTable.getDataFrmUI();
		if(!setPsm.contains(new PsmSimpleObject(psm)))
			return null;
		return _grayCellColor;
	}
	/**
	 * 获取单元格图标
	 */
	protected ImageIcon getCellIcon(ManagedData psm){
		// The icon name comes from SvGuiUtil.getPsmIcon and is resolved through GuiResource.
		return GuiResource.getIcon(SvGuiUtil.getPsmIcon(psm));
	}
	
	JButton jBtn_Add2Filter = new JButton(dfcutil.getString("Add to Filter"), GuiResource.getIcon("dfc/add2filter.png"));
	
	
	public PsmFilterSettingPanel() {
		jbInit();
		// Passing null starts the PSM table with no model selected.
		showSelectPIM(null);
	}

	public void jbInit(){
		JSplitPane jSplPim2Psm = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		JSplitPane jSplMain = new JSplitPane();
		jSplPim2Psm.setLeftComponent(jPimTree);
		jSplPim2Psm.setRightComponent(jPsmTable);
		
		Box rightBox = MBox.createHBar(new Component[]{MBox.HStrut(2),jBtn_Add2Filter,  MBox.HStrut(2), jPsmFilterTable});
		jSplMain.setLeftComponent(jSplPim2Psm);
		jSplMain.setRightComponent(rightBox);
		
		setLayout(new GridLayout(1, 1));
		add(jSplMain);
		// The preferred size of 600x500 is set before the dividers are placed at 300 (main split)
		// and 200 (tree over PSM table).
		setPreferredSize(new Dimension(600, 500));
		jSplMain.setDividerLocation(300);
		jSplPim2Psm.setDividerLocation(200);
		
		doLayout();
		jBtn_Add2Filter.setHorizontalTextPosition(SwingConstants.CENTER);
		jBtn_Add2Filter.setVerticalTextPosition(SwingConstants.TOP);
		jBtn_Add2Filter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnAdd2Filter();
			}
		});
		
		try {
			// The tree is loaded during construction. A failure is only printed, leaving the tree
			// as it is.
			jPimTree.OnRefreshAll();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * 加入到过滤
	 */
	public void OnBtnAdd2Filter(){
		// Each selected PSM that canAddPsm2Filter accepts is wrapped and added; addRow quietly
		// drops ones already present. The final repaint grays out the newly added PSMs.
		List<ManagedData> selPsms = jPsmTable.getSelectMOs();
		if(ToolUtilities.isCollectionEmpty(selPsms))
			return ;
		for(ManagedData psm : selPsms){
			if(!canAddPsm2Filter(psm))
				continue;
			jPsmFilterTable.addRow(new PsmSimpleObject(psm));
		}
		jPsmTable.repaint();
	}
	
	/**
	 * Psm是不是可以加入
	 */
	public boolean canAddPsm2Filter(ManagedData psm){
		// Every PSM is accepted.
		return true;
	}

	protected void showSelectPIM(Collection<Model> models){
		try {
			// Exceptions are printed and not rethrown, so tree-selection handling keeps going
			// after a failed load.
			jPsmTable.showModelData(models);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	public void showData(Set<PsmSimpleObject> setPsms){
		jPsmFilterTable.showData(setPsms);
	}
	
	/**
	 * Returns the filter table's live set, not a copy.
	 */
	public Set<PsmSimpleObject> getDataFromUI(){
		return jPsmFilterTable.getDataFrmUI();
	}
}
