/*
 * Wraps a customised MoAttributePanel to show and edit one component stream's properties. The
 * override shows only attributes that BasicCmpStream.isAttrVisible accepts, adds no model bar,
 * localizes labels at a fixed width of 100 and removes the attribute box border. showData hands
 * the panel the result of clone() on the given data, and getMoFromGui reads the edited values
 * back.
 */
package com.telrito.dfc.gui.component;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.model.inf.ManagedData;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import modeldef.com.telrito.dfc.component.BasicCmpStream;

/**
 * 根据选择的Model来显示
 * 
 */
public class CmpStreamPropEditor extends JPanel
{
	MoAttributePanel jAttrPanel = new MoAttributePanel()
	{
		@Override
		public void showMo(ManagedData mo, //object to show
				boolean blShowSys, //show sys prop? 
				boolean blShowStatic, //show static prop? 
				boolean blShowDyna, //show dyna prop 
				boolean blShowAction, //show action prop
				boolean blEditable) //editable?
		{
			super.showMo(mo, blShowSys, blShowStatic, blShowDyna, blShowAction, blEditable);
			// The border is cleared after super.showMo, so whatever border that call set on
			// _attrBox is dropped.
			_attrBox.setBorder(null);
		}

		@Override
		protected boolean isAttrVisible(String attrName)
		{
			return BasicCmpStream.isAttrVisible(attrName);
		}

		@Override
		public JComponent createModelBar(ManagedData mo) throws Exception
		{
			return null;
		}

		@Override
		public JLabel createAttrLabel(String sName, String sTooltip, String sPopupString, int iWidth)
		{
			return super.createAttrLabel(dfcutil.getString(sName), sTooltip, sPopupString, iWidth);
		}

		@Override
		public int getAttriLabelWidth()
		{
			return 100;
		}
	};

	public CmpStreamPropEditor()
	{
		setLayout(new GridLayout(1, 1));
		add(jAttrPanel);
	}

	public void showData(ManagedData cmpStreamData)
	{
		// Flags select only static properties, shown editable; the panel receives
		// cmpStreamData.clone() instead of the argument.
		jAttrPanel.showMo((ManagedData) cmpStreamData.clone(), false, true, false, false, true);
	}

	public ManagedData getMoFromGui() throws Exception
	{
		return jAttrPanel.getDataFrmUI_Total();
	}
}
