/*
 * Edits an attribute whose customer extension marks it as a database entity or a file entity,
 * showing the attribute name with a matching icon and an Edit button. showValue stores the raw
 * value in _currValue, and getValue returns it unchanged. The Edit button builds the matching
 * editor through a PSMEditorHandler plugin, feeds it a clone of the original MO that carries the
 * current value, and shows it in a modal dialog. On OK the editor's data becomes the new value and
 * the attribute panel is notified.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.PSMEditorHandler;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.gui.psm.entity.EntityEditorIntf;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 数据库实体 / 文件实体 属性的编辑控件，点击编辑按钮后按实体类型打开对应的编辑器
 */
public class UC_DBAndFileEntity  extends 	UC_BasePanel 
{
	
	static	boolean blShowChangeRTTypeWarning=true;

	public UC_DBAndFileEntity() {
		jbInit();
	}
	
	public JComponent getComponent()
	{
		if(!_attr.isCustomerExtension()) throw new RuntimeException("This attribute is not a customized type" );
		//显示扩展类型的汉字表示
		jTxt_Desc.setText(dfcutil.getString(PIMBase.getExtTypeDesc(_attr.getCustomerExtension())));
		return hBox;
	}
	
	public 	Object	getValue()
	{
		return 	_currValue;
	}

	public  void setModifyEnable(boolean blEditable) {
		jBtn_Edit.setEnabled(blEditable);
	}
	
	public  void showValue(Object value)
	{
		// A non-null value that is not a String fails this cast with a ClassCastException.
		_currValue=(String)value;
		if(getMoAttribute()!=null){
			jLab_ClassName.setText(getMoAttribute().getName());
			// Only file entities get the file icon; every other extension gets the database icon.
			if(PIMBase.isFileEntity(getMoAttribute().getCustomerExtension()))
				jLab_ClassName.setIcon(GuiResource.getIcon("dfc/file_entity_16.png"));
			else
				jLab_ClassName.setIcon(GuiResource.getIcon("dfc/db_entity_16.png"));
		}
	}
	
	public JTextField jTxt_Desc=new JTextField();
	public JLabel jLab_ClassName=new JLabel();
	public JButton jBtn_Edit=new JButton("  "+dfcutil.getString("Edit")+"...",GuiResource.getIcon("modify.png"));
	Object	  _currValue=null;		//当前值

	
	JToolBar hBox=null;
	public void jbInit()
	{
		hBox=MBox.createToolBar(22, new Component[]{jLab_ClassName,MBox.HGlue(),jBtn_Edit});
		
		jTxt_Desc.setEditable(false);
		jTxt_Desc.setMaximumSize(new Dimension(80,22));
		jTxt_Desc.setPreferredSize(new Dimension(80,22));
		
    	jBtn_Edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnEdit();
			}
		});
	}



	static	int	iWidth=860;
	static	int	iHeight=600;
	public	boolean	OnBtnEdit()
	{
		try{
			PSMEditorHandler fileHandler=GuiPluginMgr.newInstance(PSMEditorHandler.class);
			String cusExt =getMoAttribute().getCustomerExtension();
			EntityEditorIntf	panel=null;
			// If the extension is neither kind, panel stays null and the showEntity call below
			// throws, which the outer catch turns into a false result.
			if(PIMBase.isDBEntity(cusExt)){
				panel=fileHandler.createDBEntityEditor(getMoAttrPanel());
			}else if(PIMBase.isFileEntity(cusExt)) {
				panel=fileHandler.createFileEntityEditor(getMoAttrPanel());
			}
			//实体资料按类型显示；编辑前先把界面上当前（可能未保存）的值带入资料副本
			ManagedData 	newMo=(ManagedData)getMoAttrPanel().getOriginalMO().clone();
			
			//界面的数据覆盖到资料里面
			newMo.setAttribute(getMoAttribute().getName(), getValue());
			
			// The editor gets the clone, the model of the MO and the attribute; the original MO
			// itself is not handed over.
			panel.showEntity(newMo,getMoAttrPanel().getModelByMO(), getMoAttribute());
			
			
			GuiUtil.JSimpleDialog	dlg=GuiUtil.createSimpleDialog(panel.getComponent(),getComponent(),dfcutil.getInstance(),false);
			dlg.setTitle(dfcutil.getString("Edit Factor")+" : "+ _attr.getNameText());
			dlg.setPreferredSize(new Dimension(iWidth,iHeight));
			// OK is shown only when dfcutil.isNormalWritable() returns true.
			dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
			// The loop reopens the dialog when reading the editor's data fails, so the user can
			// correct it; it ends only on cancel or on a successful read.
			for(;;)
			{
				boolean blOK=dlg.showModel();
				//缓存窗口大小
				if(dlg.getWidth()>0&&dlg.getHeight()>0){
					// The size cache is static and shared by every instance: a dialog left at
					// 1000x700 makes the next one, from any instance, ask for 1000x700. A zero
					// width or height is ignored.
					iWidth=dlg.getWidth();
					iHeight=dlg.getHeight();
				}
				if(!blOK) return false;			
				try
				{
					// The value is stored before fireChangedNotify, so listeners that call
					// getValue see the new data.
					_currValue=  panel.getDataFrmGui(true);
					getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl)this);				//通知改变
					return true;
				}catch(Exception exp)
				{
					DetailErrorMsg.showError(GuiUtil.getWindowForComponent(this), exp);
				}
			}
		}catch(Exception exp)
		{
			// Failures before the dialog loop, such as creating the editor or cloning the MO, are
			// printed and reported as false.
			exp.printStackTrace();
			return false;
		}
	}
	
	public void startEdit()
	{
		OnBtnEdit();
	}


}
