/*
 * Lets the user merge one PIM model into another. Two read-only selector fields hold the source
 * and target Model, and a third field takes a GUID suffix. A preview query asks the dfc interface
 * for the identifiers of the rows the merge would create, the rows it would delete, and a count of
 * modified rows. Two radio buttons switch the embedded paged table between the created rows and
 * the deleted rows. Each edit to the three fields queues updatePreviewGui, which enables the query
 * button and the hosting dialog's OK button. Pressing OK runs startMerge under a progress dialog.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.PsmFlow.NewPsmEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PIMMergePanel extends JPanel implements ActionListener{

	/**
	 * Identifiers of the rows the merge would create. They are filled by _doQueryPreview and stay
	 * null until a query succeeds. JPsmTable.loadPage pages through them when Created is selected.
	 */
	List<String> _previewCreatedList;
	List<String> _previewDeletedList;
	/**
	 * The value -1 means no count is known, and updatePreviewGui hides the Modified label while
	 * the value is negative.
	 */
	long _previewModified =-1;
	
	JButton jBtnPreviewMerge;
	JRadioButton jRadio_Created;
	JRadioButton jRadio_Deleted;
	JLabel jLab_Modified;
	
	/**
	 * Becomes true only after the suffix check and all three preview queries succeed, and
	 * updatePreviewGui uses it to enable the dialog's OK button.
	 */
	boolean _calPreviewFinish = false;
	
	JModelSelectText jTxt_Source;
	JModelSelectText jTxt_Target;
	JTextField_Search jTxt_Formula;
	JPsmTable jTbl_Preview;
	
	/**
	 * A non-editable field that holds a chosen Model and shows its full name. A left click (button
	 * 1) opens the model selector.
	 */
	class JModelSelectText extends JTextField_Search{
		Model _selModel = null;
		
		public JModelSelectText(){
			setEditable(false);
			setFocusable(false);			
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			
			setIcon(GuiResource.getImage("dfc/pim.png"));
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (e.getButton() == 1) {
						OnSelectModel();
					}
				}	
			});
		}
		
		/**
		 * Opens a modal, undecorated selector just below this field, as wide as the field and 400
		 * pixels high. Cancel, no selection, or a selected node that is not a Model each leave the
		 * current choice unchanged.
		 */
		public void OnSelectModel()
		{
			try
			{
				//构建一个模型选择面板显示
				ModelSelectView selView = new ModelSelectView();
				selView.OnRefreshAll();			
		        selView.setBorder(BorderFactory.createLineBorder(Color.gray));
		        //创建一个对话框承载
		        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView,this, dfcutil.getInstance(), true);        
		        dlg.setPreferredSize(new Dimension(getWidth(), 400));
		        GuiUtil.setDialogUndecorated(dlg, true);
		        dlg.pack();
		        
		        //显示在文本框下方
		        Point pt =  this.getLocationOnScreen();        
		        dlg.setLocation(pt.x, pt.y +this.getHeight());
				dlg.setModal(true);
				dlg.setVisible(true);
				//如果没有选择确定 直接返回	        
		        if (!dlg.isOK()) return;
			
		        //获取最后选定的模型
		        ModelTreeView.ModelNode modelNode = selView.getSelectedNode();
		        if (modelNode == null) return;
		        if (!(modelNode.mo instanceof Model)) return;
		        
		        // Setting the text fires the panel's document listener, so the preview controls
		        // refresh after a pick.
		        setSelectModel((Model)modelNode.mo);
		        	
			}catch(Exception exp){DetailErrorMsg.showError(this, exp);}	
		}
		
		/**
		 * Passing null clears the text, which makes updatePreviewGui disable the query button.
		 */
		public void setSelectModel(Model selModel)
		{
			_selModel = selModel;
			if(selModel == null) setText(null);
			else setText(selModel.getFullName());
		}
		
		public Model getSelectModel()
		{
			return _selModel;
		}
	}
	/**
	 * A table without a toolbar whose rows come from the preview list chosen by the radio buttons.
	 */
	class JPsmTable extends PSMTableMiniPanel{

		@Override
		public JComponent createToolBar() {
			return null;
		}

		/**
		 * Returns the slice from startPos up to, but not including, startPos + iPageSize. For
		 * example, with 25 identifiers, startPos 20 and page size 10, it returns rows 20 to 24
		 * with a total of 25. A startPos past the end is clamped to the last index. With no radio
		 * selected, an empty list gives total 0 and adds no rows. A lookup failure is shown to the
		 * user, and the rows gathered so far are returned.
		 */
		@Override
		protected MultiPageResult loadPage(int startPos, int iPageSize)
				throws Exception {
			MultiPageResult<ManagedData> rs = new MultiPageResult<ManagedData>();
			
			List<String> lstRdn = null;
			if(isSelectCreated()) lstRdn = _previewCreatedList;
			else if(isSelectDeleted()) lstRdn = _previewDeletedList;
			else lstRdn = new ArrayList<String>();
			try
			{	
				if (startPos >= lstRdn.size())
					startPos = lstRdn.size() - 1;
				rs.setStartPos(startPos);
				rs.setTotalCount(lstRdn.size());
				for (int i = 0; i < lstRdn.size(); i++)
				{
					if (i >= (startPos + iPageSize)) break;
					if (i < startPos) continue;
					String rdn = lstRdn.get(i);
					rs.addData(dfcutil.getDfcIntf(). getBriefPsm(rdn));
				}
			}catch(Exception exp){DetailErrorMsg.showError(this, exp);}
			return rs;
		}

		/**
		 * Right clicks are ignored, so this table has no context menu.
		 */
		@Override
		public void OnRightClick(MouseEvent e) {
			
		}
		/**
		 * Opens the selected row in a PSM editor inside a 740 by 600 dialog, with the OK button
		 * hidden.
		 */
		@Override
		public void OnBtnModify() {
			int iRow = this.jTbl_MO.getSelectedRow();
			if(iRow <0) return;
			try {
				ManagedData mo = this.getMoByRow(iRow);
				if(mo == null) return;
			
				NewPsmEditorPanel edit = new NewPsmEditorPanel();
				edit.showPsm((MDBase) mo, null, null);
				
				//打开一个对话框
				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(edit, this, dfcutil.getInstance(), true);
				dlg.getOkButton().setVisible(false);
				
				dlg.setPreferredSize(new Dimension(740, 600));
				dlg.pack();				
				dlg.showModel(false);
			} catch (Exception exp) {
				DetailErrorMsg.showError(this,dfcutil.getString("Failed to modify mo"), exp);
			}
		}
		
		/**
		 * Each row gets an add icon in Created mode and a remove icon in Deleted mode.
		 */
		protected ImageIcon getPsmIcon(ManagedData psm)
		{
			if(isSelectCreated()) return GuiResource.getIcon("add.gif");
			else if(isSelectDeleted()) return GuiResource.getIcon("remove.png");
			else return super.getPsmIcon(psm);
		}
		
	}
	
	public PIMMergePanel() {
		jbInit();
	}
	
	public void jbInit() {	
		jTxt_Source = new JModelSelectText();
		jTxt_Source.setHintText(dfcutil.getString("Click to select source PIM"));
		jTxt_Source.setToolTipText(dfcutil.getString("Click to select source PIM"));	
		jTxt_Target = new JModelSelectText();
		jTxt_Target.setHintText(dfcutil.getString("Click to select target PIM"));
		jTxt_Target.setToolTipText(dfcutil.getString("Click to select target PIM"));	
		jTxt_Formula = new JTextField_Search();
		jTxt_Formula.setHintText(dfcutil.getString("Enter GUID suffix"));
		jTxt_Formula.setToolTipText(dfcutil.getString("Enter GUID suffix"));
		jTxt_Formula.setIcon(GuiResource.getImage("dfc/suffix_16.png"));
		
		int inset = 5;
		
		Box mainBox = Box.createVerticalBox();
				
		Box jModelBar = MBox.createHBar(52,
				MBox.HStrut(inset), jTxt_Source, MBox.HStrut(inset),
				new JLabel(GuiResource.getIcon("dfc/merge_16.png")), MBox.HStrut(inset),jTxt_Target,
				MBox.HStrut(inset));
		jModelBar.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Select source and target to merge")));
		mainBox.add(jModelBar);
		
		Box jSuffixBar = MBox.createHBar(52,
				MBox.HStrut(inset), jTxt_Formula,MBox.HStrut(inset));
		jSuffixBar.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Enter suffix of GUID to remove when merge")));
		mainBox.add(jSuffixBar);
				
		jBtnPreviewMerge = new JButton(dfcutil.getString("Query Merge Preivew"), GuiResource.getIcon("db/open_table_16.png"));
		jBtnPreviewMerge.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				OnBtnShowPreview();
			}
		});
		
		jRadio_Created = new JRadioButton(dfcutil.getString("Created"));
		jRadio_Deleted = new JRadioButton(dfcutil.getString("Deleted"));
		jRadio_Created.setForeground(new Color(80,80,160));
		jRadio_Deleted.setForeground(Color.red);
		jRadio_Created.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jRadio_Deleted.setCursor(new Cursor(Cursor.HAND_CURSOR));
		ButtonGroup bgrp = new ButtonGroup();
		bgrp.add(jRadio_Created);
		bgrp.add(jRadio_Deleted);
		
		jLab_Modified = new JLabel(dfcutil.getString("Modified"));
		
		mainBox.add(MBox.createHBar(22,jBtnPreviewMerge,MBox.HGlue()
				,jRadio_Created,MBox.HStrut(3),jRadio_Deleted,MBox.HStrut(3),jLab_Modified));
		mainBox.add(MBox.VStrut(3));
		jRadio_Created.addActionListener(this);
		jRadio_Deleted.addActionListener(this);
		
		jTbl_Preview = new JPsmTable();
		mainBox.add(jTbl_Preview);
		// The fields are still empty here, so this call disables the query button and hides both
		// radios and the Modified label.
		updatePreviewGui();
		
		DocumentListener docLsnr = new GuiUtil.MyDocumentListener(){
			public void fireDocumentChanged(DocumentEvent e) {
				// The refresh is named by a string, so renaming updatePreviewGui also needs this
				// string changed.
				GuiUtil.invokeLater(PIMMergePanel.this, "updatePreviewGui", null);
			}
		};
		jTxt_Source.getDocument().addDocumentListener(docLsnr);
		jTxt_Target.getDocument().addDocumentListener(docLsnr);
		jTxt_Formula.getDocument().addDocumentListener(docLsnr);
		
		// A 1 by 1 grid makes mainBox fill the whole panel.
		setLayout(new GridLayout(1, 1));
		setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
		add(mainBox);
		setPreferredSize(new Dimension(680,500));
	}

	public void OnSelectTarget()
	{
		
	}

	/**
	 * Switching between Created and Deleted reloads the table from the other list.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == jRadio_Created|| e.getSource() == jRadio_Deleted)
		{
			updateTableData();
		}
	}
	
	/**
	 * Only resets the state; callers must run updatePreviewGui to make the controls match it.
	 */
	public void clearPreviewData()
	{
		_previewCreatedList = null;
		_previewDeletedList = null;
		_previewModified = -1;
		_calPreviewFinish = false;
	}
	
	public void OnBtnShowPreview()
	{
		try 
		{
			// _doQueryPreview is named by a string and runs under a wait dialog.
			JWaitDialog.showWaitDialog(dfcutil.getString("Query preview data to merge"),this, this, "_doQueryPreview", null);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	public void _doQueryPreview()
	{
		// Clearing first means a failed query can never leave the previous results on screen.
		clearPreviewData();
		
		Model srcModel = jTxt_Source.getSelectModel();
		Model dstModel = jTxt_Target.getSelectModel();
		String sSuffix = jTxt_Formula.getText();
		
		try 
		{
			// The suffix is validated before the three queries, so an invalid suffix aborts the
			// preview early.
			dfcutil.getDfcIntf().checkPimSuffix(srcModel, sSuffix);
			_previewCreatedList = dfcutil.getDfcIntf().getMergeCreatedRows(srcModel, dstModel, sSuffix);
			_previewDeletedList = dfcutil.getDfcIntf().getMergeDeletedRows(srcModel, dstModel, sSuffix);
			_previewModified = dfcutil.getDfcIntf().getMergeModifiedRows(srcModel, dstModel, sSuffix);
			
			_calPreviewFinish = true;
		} 
		catch (Exception exp) 
		{
			// A partial result, such as a created list fetched before the deleted query failed, is
			// discarded.
			clearPreviewData();
			DetailErrorMsg.showError(this, exp);
			return;
		}
		finally
		{
			// Runs on both paths, including after the return in the catch block, so the controls
			// always reflect the new state.
			updatePreviewGui();
		}
	}
	
	/**
	 * Returns null when the panel is not hosted in a JSimpleDialog, and callers check for that.
	 */
	public JButton getOkButton()
	{
		Component dlg = GuiUtil.getWindowForComponent(this);
		if(dlg!= null && dlg instanceof GuiUtil.JSimpleDialog)
		{
			return ((GuiUtil.JSimpleDialog)dlg).getOkButton();
		}
		return null;
	}
	
	/**
	 * Disables the query button and drops the preview while any field is empty. It shows each
	 * radio only if its list is non-empty and labels it with the count. It prefers selecting
	 * Created over Deleted. For example, with 3 created and 0 deleted, only "Created : 3" appears,
	 * already selected. A programmatic setSelected does not fire an ActionEvent, so the final
	 * updateTableData call is what reloads the table.
	 */
	public void updatePreviewGui()
	{
		if(ToolUtilities.isStringEmpty(jTxt_Formula.getText())
		|| ToolUtilities.isStringEmpty(jTxt_Target.getText())
		|| ToolUtilities.isStringEmpty(jTxt_Source.getText()))
		{
			clearPreviewData();
			jBtnPreviewMerge.setEnabled(false);
		}
		else jBtnPreviewMerge.setEnabled(true);
		
		if(getOkButton()!=null)
			getOkButton().setEnabled(_calPreviewFinish);
		
		//刷新其他gui
		if(ToolUtilities.isObjectEmpty(_previewCreatedList))
		{
			jRadio_Created.setVisible(false);
		}
		else
		{
			jRadio_Created.setVisible(true);
			jRadio_Created.setText(dfcutil.getString("Created")+" : "+ _previewCreatedList.size());
		}
		
		if(ToolUtilities.isObjectEmpty(_previewDeletedList))
		{
			jRadio_Deleted.setVisible(false);
		}
		else
		{
			jRadio_Deleted.setVisible(true);
			jRadio_Deleted.setText(dfcutil.getString("Deleted")+" : "+_previewDeletedList.size());
		}
		
		if(_previewModified < 0)
		{
			jLab_Modified.setVisible(false);
		}
		else
		{
			jLab_Modified.setVisible(true);
			jLab_Modified.setText(dfcutil.getString("Modified")+" : "+_previewModified);
		}
		
		//刷新选择	
		if(jRadio_Created.isVisible())
		{
			if(!jRadio_Created.isSelected())
			{
				jRadio_Created.setSelected(true);
			}
		}
		else if(jRadio_Deleted.isVisible())
		{
			if(!jRadio_Deleted.isSelected())
			{
				jRadio_Deleted.setSelected(true);
			}
		}
		
		//刷新表格条目
		updateTableData();
	}
	
	/**
	 * Requiring visibility stops a hidden radio that is still selected from choosing the table's
	 * list.
	 */
	public boolean isSelectCreated()
	{
		return jRadio_Created.isVisible() && jRadio_Created.isSelected();
	}
	
	public boolean isSelectDeleted()
	{
		return jRadio_Deleted.isVisible() && jRadio_Deleted.isSelected();
	}
	
	public void updateTableData()
	{
		// Created rows are shown against the source model and deleted rows against the target
		// model.
		if(isSelectCreated())
		{
			jTbl_Preview.showModelData(jTxt_Source.getSelectModel());
		}
		else if(isSelectDeleted())
		{
			jTbl_Preview.showModelData(jTxt_Target.getSelectModel());
		}
		else
		{
			jTbl_Preview.showModelData(null);
		}
	}
	
	/**
	 * Called by name from the progress dialog. It reads the three fields at call time, starts the
	 * merge on the server as the current client user, and polls the server's progress into prog.
	 */
	public void startMerge(ProgressControllerFEIntf prog) throws Exception
	{
		Model srcModel = jTxt_Source.getSelectModel();
		Model dstModel = jTxt_Target.getSelectModel();
		String sSuffix = jTxt_Formula.getText();
		
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().mergePIM(CNClientUtil.getUser(),srcModel, dstModel, sSuffix);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}

	//显示创建一个对话框
	public static void showDialog(Component parent)
	{
		// The OK button starts disabled and is enabled only by updatePreviewGui once a preview has
		// finished.
		PIMMergePanel panel = new PIMMergePanel();
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Merge PIM"));
		dlg.getOkButton().setEnabled(false);
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		
		dlg.setSimpleDialogListener(new GuiUtil.SimpleDialgListener(){
			public Object OnBtnClickOK(Component mainPanel) throws Exception {
				PIMMergePanel mergePanel = (PIMMergePanel)mainPanel;
				// The merge runs under a progress dialog that invokes startMerge on this panel by
				// name.
				ProgressCtrlUtil.startProgressDialog(mainPanel,dfcutil.getString("Merge PIM"), mergePanel,"startMerge", null);
				return null;
			}
		});
		dlg.showModel(true);
	}
}
