/*
 * Pairs an attribute name and display label with an optional Attribute and the MoBaseUserCtrl that
 * edits it, and hands that editor out as a Swing component when it is one.
 */
package com.telrito.dfc.gui.model;

import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.model.inf.model.Attribute;

import javax.swing.JComponent;

public class MoAttrController  {
	public boolean m_blExtend = false;
	public boolean m_blSystem = false;
	public String m_Label = null;
	public Attribute m_attr = null;
	public String m_AttrName = null;
	public MoBaseUserCtrl m_Editor = null;

	/**
	 * Uses attrName as the label and passes no Attribute, then sets the extend flag; the system
	 * flag is false on this path.
	 */
	public MoAttrController(boolean blExtend, String attrName, MoBaseUserCtrl editor) {
		this(false, attrName, attrName, null, editor);
		m_blExtend = blExtend;
		m_blSystem = false;
	}

	public MoAttrController(
			boolean blSystem,
			String attrName,
			String description,
			Attribute attr,
			MoBaseUserCtrl editor) {
		m_blSystem = blSystem;
		m_Label = description;
		m_AttrName = attrName;
		m_attr = attr;
		m_Editor = editor;
		// Since null is never an instance of any type, this throws only when editor is null; an
		// editor that is not a JComponent is accepted, and getCtrl then returns null.
		if (m_Editor == null && !(m_Editor instanceof JComponent)) {
			throw new RuntimeException("Can't create attribute control : " + description);
		}
		
	}

	public JComponent getCtrl() {
		if(m_Editor==null)
		{
			return null;
		}
		if(m_Editor instanceof JComponent)
		{
			return ((JComponent)m_Editor);
		}
		return null;
	}

	public MoBaseUserCtrl getEditor() {
		return m_Editor;
	}


}
