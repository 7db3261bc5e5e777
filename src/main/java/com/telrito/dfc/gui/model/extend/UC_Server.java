/*
 * Fills a non-editable combo box with the environment variables flagged as server info, sorted by
 * name, from the environment that belongs to the MO held by the attribute panel. showValue drives
 * everything: it records the value, rebuilds the items through initData, then selects the value
 * again. The popup listener and the edit button both call showValue(getValue()), so the list is
 * reloaded each time it opens and after the environment editor closes, and the current selection
 * is kept.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.EnvMgrPanel;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class UC_Server extends UC_BaseEnumCmbox{
	
	public UC_Server(){
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				JComboBox cmb = UC_Server.this;
				// The item count is taken before and after the reload; only when it differs is the
				// popup hidden and shown again so its size fits the new list.
				int iOldCnt = cmb.getItemCount();
				
				UC_Server.this.showValue(getValue());
				
				int iNewCnd = cmb.getItemCount();
				if(iNewCnd==iOldCnt){return;}
				// 条目数量变化后重新弹出，以刷新下拉列表的尺寸
				cmb.hidePopup();
				cmb.showPopup();
				
			}
		});
		jBtn_EditoEnv.setPreferredSize(new Dimension(41,22));
		jBtn_EditoEnv.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				EnvMgrPanel.showEditDialog(CNClientUtil.getTopoWindow(), true);
				
				// The selection is read after the dialog returns and passed to showValue, which
				// rebuilds the items so edited variables appear and then reselects it.
				Object orgValue = getValue();
				UC_Server.this.showValue(orgValue);
			}
		});
	}
	
	JButton jBtn_EditoEnv = new JButton(GuiResource.getIcon("modify.png"));
	
	@Override
	public JComponent getComponent() {
		return MBox.createHBar(22, new Component[]{super.getComponent()});
	}

	@Override
	protected void initData() {
		try {
			// Items are cleared first, so each early return (no panel, no MO, no environment, no
			// variables) leaves an empty list; an exception is printed and may leave the list
			// partly filled.
			removeAllItems();
			ManagedData mo = (_attrPanel==null) ? null : _attrPanel.getDatafrmUI();
			if(mo==null){return;}
			EnvMO envMo = dfcutil.getDfcIntf().getEnvByPsm(mo);
			if(envMo==null){return;}
			List<EnvVariable> allVars = EnvClientMgr.getInstance().getEnvVars(envMo);
			if(ToolUtilities.isObjectEmpty(allVars)){
				return;
			}
			
			Collections.sort(allVars, new Comparator<EnvVariable>() {
				@Override
				public int compare(EnvVariable o1, EnvVariable o2) {
					return ToolUtilities.compareString(o1.getName(), o2.getName());
				}
			});
			for(EnvVariable var:allVars){
				if(!var.isServerInfo()){continue;}
				// Each item pairs the variable name with its display text; showValue matches the
				// given value against these pairs with equals.
				addItem(new KeyValuePair(var.getName(),var.getNameText()));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void showValue(Object value) {
		_orgValue = value;
		_showing = true;
		try {
			initData();
			
			_showing = true;
			boolean hasValidItem = false;
			int iCnt = getItemCount();
			for(int i=0;i<iCnt;i++){
				// A null value never matches, so it always takes the editable branch below.
				if(value!=null && value.equals(getItemAt(i))){
					hasValidItem = true;
					break;
				}
			}
			if(hasValidItem){
				GuiUtil.setComboSelValue(this, value);
			}else{
				// 值不在列表中时，临时设为可编辑以便显示该值
				setEditable(true);
				GuiUtil.setComboSelValue(this, value);
				setEditable(false);
			}
		} finally {
			// Cleared in finally so the flag is reset even when loading or selecting throws.
			_showing = false;
		}
	}
	
    @Override
    public Object getValue() {
		return GuiUtil.getComboValue(this);
    }
    
    
    public Object getAttrValueFromServer(String sAttrName) throws Exception {
        // The attribute name is ignored; the current combo value is returned.
        return getValue();
    }
    
    
    
}
