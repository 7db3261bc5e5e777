/*
 * Edits an attribute that refers to an FBom and keeps the chosen FBom's RDN as the value.
 * showValue stores the value and labels the control with the attribute name. The Edit button opens
 * an FBomConfPanel on the attribute and the edited MO in a modal dialog. On OK the selected FBom's
 * RDN becomes the value, the panel's settings are written into the original MO, and the attribute
 * panel is notified. The dialog reopens after a failed read.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.PsmFlow.FBomConfPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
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

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * FBom 属性的编辑控件，值为所选 FBom 的RDN
 */
public class UC_FBom  extends 	UC_BasePanel 
{
	
	static	boolean blShowChangeRTTypeWarning=true;

	public UC_FBom() {
		jbInit();
	}
	
	public JComponent getComponent()
	{
		// Throws for attributes without a customer extension before filling in the description.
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
		// The label shows the attribute name, not the stored value.
		jLab_ClassName.setText(getMoAttribute().getName());
	}
	
	public JTextField jTxt_Desc=new JTextField();
	public JLabel jLab_ClassName=new JLabel(GuiResource.getIcon("dev/java.png"));
	public JButton jBtn_Edit=new JButton("  "+dfcutil.getString("Edit")+"...",GuiResource.getIcon("modify.png"));
	String	_currValue=null;		//当前值

	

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
			FBomConfPanel	confPanel=new FBomConfPanel(getMoAttrPanel());
			// Change firing is switched off on the panel while it is open; this control sends its
			// own notice after OK.
			confPanel.setEnableFireChanged(false);
			confPanel.showData(getMoAttribute(),(ManagedData)getMO());

			
			GuiUtil.JSimpleDialog	dlg=GuiUtil.createSimpleDialog(confPanel,getComponent(),dfcutil.getInstance(),false);
			dlg.setTitle(dfcutil.getString("Edit Factor")+" : "+ _attr.getNameText());
			dlg.setPreferredSize(new Dimension(iWidth,iHeight));
			dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
			for(;;)
			{
				boolean blOK=dlg.showModel();
				//缓存窗口大小
				if(dlg.getWidth()>0&&dlg.getHeight()>0){
					// The size cache is static and shared by every instance, and a zero width or
					// height is ignored.
					iWidth=dlg.getWidth();
					iHeight=dlg.getHeight();
				}
				// Cancel leaves both the value and the original MO untouched.
				if(!blOK) return false;			
				try
				{
					FBom	selBom=confPanel.getSelectedBomFrmGui();
					// The order is fixed: the RDN is stored first, then the panel settings are
					// written into the original MO, then the notice is sent, so listeners see both
					// changes. Any exception in these steps shows the error and reopens the
					// dialog.
					_currValue=selBom.getRDN();				
					ManagedData originalMO = getMoAttrPanel().getOriginalMO();
					confPanel.setValueToMo(originalMO);									//将面板上设置的值写入原始MO
					getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl)this);				//通知改变
					return true;
				}catch(Exception exp)
				{
					DetailErrorMsg.showError(GuiUtil.getWindowForComponent(this), exp);
				}
			}
		}catch(Exception exp)
		{
			// Failures while building or filling the panel are printed and reported as false.
			exp.printStackTrace();
			return false;
		}
	}
	
	public void startEdit()
	{
		OnBtnEdit();
	}


}
