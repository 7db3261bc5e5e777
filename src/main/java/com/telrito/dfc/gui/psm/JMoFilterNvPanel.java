/*
 * Builds one condition of a managed-object filter from a field combo, an operator combo and a
 * value text field, and converts it to and from NameValuePair subclasses. initFieldCombox loads
 * the model's attributes remotely and must run before getData or getAttribute, which look fields
 * up in that list. showValue loads an existing condition into the controls while suppressing
 * change notifications. Otherwise every user edit reaches the overridable OnDataChanged hook.
 * getData converts the text by the attribute's type and picks the pair class from the operator.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.filter.GENameValuePair;
import com.telrito.model.inf.filter.GTNameValuePair;
import com.telrito.model.inf.filter.LENameValuePair;
import com.telrito.model.inf.filter.LTNameValuePair;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class JMoFilterNvPanel extends JPanel {
	private static final long serialVersionUID = 3885746632401819078L;
	Model _model = null;
	/**
	 * The full attribute list from the last initFieldCombox, including attributes hidden from the
	 * combo.
	 */
	List<Attribute> _lstAttrs = null;
	
	JTextField jTxt_value = new JTextField();
	JComboBox<KeyValuePair> jCmb_Field = new JComboBox<KeyValuePair>();
	/**
	 * These strings are the combo items themselves; getData compares them with equals and
	 * showValue selects them.
	 */
	static final String OP_Like = "like";
	static final String OP_Equal = "=";
	static final String OP_Not = "<>";
	static final String OP_GE = ">=";
	static final String OP_GT = ">";
	static final String OP_LE = "<=";
	static final String OP_LT = "<";
	
	JComboBox<Object> jCmb_Op = new JComboBox<Object>(new Object[] {
			OP_Like,OP_Equal,OP_Not,OP_GE,OP_GT, OP_LE,OP_LT  });

	public JMoFilterNvPanel() {
		
		Box boxText = MBox.createHBar(22, new Component[] {
				jCmb_Field, MBox.HStrut(2), jCmb_Op, MBox.HStrut(2), jTxt_value });
		
		this.setLayout(new GridLayout(1, 1));
		this.add(boxText);
		jCmb_Field.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnSomethingChanged();
			}
		});
		jCmb_Op.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnSomethingChanged();
			}
		});
		jTxt_value.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener(){
			@Override
			public void fireDocumentChanged(DocumentEvent e) {
				OnSomethingChanged();
			}
		});
	}
	/**
	 * Linear search by name over the attributes loaded by initFieldCombox; returns null for an
	 * unknown name.
	 */
	public Attribute getAttribute(String name) {
		for (Attribute att : _lstAttrs) 
			if (ToolUtilities.isStringEqual(att.getName(), name))
				return att;
		return null;
	}
	public void initFieldCombox(Model model) throws RemoteException, McValidationException, McException, Exception {
		_model = model;
		
		// Old items are removed first so that repeated calls with another model don't mix fields.
		while (jCmb_Field.getItemCount() > 0)
			jCmb_Field.removeItemAt(0);
		_lstAttrs = dfcutil.getDfcIntf().getModelAttrList(_model.getRDN());
		
		for(Attribute attr : _lstAttrs) {
			if (!isFeildVisible(attr))
				continue;
			// The key is the attribute name, which getData and showValue use; the value is the
			// label shown to the user.
			jCmb_Field.addItem(new KeyValuePair(attr.getName(), getAttrLabel(attr)));
		}
		jCmb_Field.setSelectedIndex(0);
	}
	public String getAttrLabel(Attribute attr) {
		return attr.getNameText();
	}
	public boolean isFeildVisible(Attribute attr) {
		// Attachment, byte array and managed data attributes are never offered as filter fields;
		// the rest depend on PIMBase.isAttrVisible.
		if (attr.getType().equals("AttachObject") || attr.getType().equals("ByteArray") || attr.getType().equals("ManagedData"))
			return false;
		return PIMBase.isAttrVisible(attr.getName());
	}
	
	/**
	 * True while showValue fills the controls, so the listeners it triggers don't report a user
	 * change.
	 */
	boolean _isShowData = false;
	
	public void showValue(Model model, NameValuePair<?> nv) throws Exception {
		_isShowData = true;
		try {
			initFieldCombox(model);
			GuiUtil.setComboSelValue(jCmb_Field, nv.getName());
			jTxt_value.setText(ToolUtilities.getString(nv.getValue(), ""));
			// The operator comes from the pair's class; any class not listed, including a plain
			// NameValuePair, maps to "=".
			if(nv instanceof LikeNameValuePair)
				jCmb_Op.setSelectedItem(OP_Like);
			else if(nv instanceof NotNameValuePair)
				jCmb_Op.setSelectedItem(OP_Not);
			else if(nv instanceof GENameValuePair)
				jCmb_Op.setSelectedItem(OP_GE);
			else if(nv instanceof GTNameValuePair)
				jCmb_Op.setSelectedItem(OP_GT);
			else if(nv instanceof LENameValuePair)
				jCmb_Op.setSelectedItem(OP_LE);
			else if(nv instanceof LTNameValuePair)
				jCmb_Op.setSelectedItem(OP_LT);
			else jCmb_Op.setSelectedItem(OP_Equal);
		} finally {
			// Reset in finally so a failed load doesn't leave notifications switched off.
			_isShowData = false;
		}
	}
	public NameValuePair<?> getData() throws Exception {
		String sName = (String)GuiUtil.getComboValue(jCmb_Field);
		Attribute attType = getAttribute(sName);
		String sText = jTxt_value.getText();
		Object value = null;
		// Only the listed types are converted; any other type leaves value null. For example, a
		// Long field with text "42" and operator ">=" gives a GENameValuePair holding
		// ToolUtilities.getLong("42").
		switch(attType.getType()) {
		case "String": value = ToolUtilities.getString(sText, null); break;
		case "Boolean": value = ToolUtilities.getBoolean(sText);break;
		case "Double": value = ToolUtilities.getDouble(sText);break;
		case "Long": value = ToolUtilities.getLong(sText);break;
		case "Float": value= ToolUtilities.getFloat(sText);break;
		case "Short": value= ToolUtilities.getShort(sText);break;
		case "SingleEnum": value = ToolUtilities.getInteger(sText);break;
		}
		String sOp = (String)jCmb_Op.getSelectedItem();
		// Like takes the raw text instead of the converted value, whatever the field type.
		if (OP_Like.equals(sOp))
			return new LikeNameValuePair(sName, sText);
		else if (OP_Not.equals(sOp))
			return new NotNameValuePair(sName, value);
		else if (OP_Equal.equals(sOp))
			return new NameValuePair(sName, value);
		else if (OP_GE.equals(sOp))
			return new GENameValuePair(sName, value);
		else if (OP_GT.equals(sOp))
			return new GTNameValuePair(sName, value);
		else if (OP_LE.equals(sOp))
			return new LENameValuePair(sName, value);
		else if (OP_LT.equals(sOp))
			return new LTNameValuePair(sName, value);	
		else return new NameValuePair(sName, value);
	}
	/**
	 * Funnels all three listeners into OnDataChanged unless showValue is running.
	 */
	protected void OnSomethingChanged() {
		if (!_isShowData)
			OnDataChanged();
	}
	/**
	 * Empty by default; subclasses override it to react to user edits.
	 */
	public void OnDataChanged() {
		
	}
	
}
