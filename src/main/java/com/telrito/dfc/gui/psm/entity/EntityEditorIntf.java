package com.telrito.dfc.gui.psm.entity;

import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;

import java.awt.Component;

import javax.swing.ImageIcon;

/**
 * A contract for an editor bound to one entity attribute: it shows the entity from a managed
 * object, returns the edited data and its attribute, and exposes an icon, a component and an
 * editable switch.
 */
public interface EntityEditorIntf { 
	
	public void setEditable(boolean isEditable);
	
	public void showEntity(ManagedData psm , Model pim, Attribute attr) throws Exception;
	
	public ImageIcon getEntityIcon();

	public Object getDataFrmGui( boolean validate) throws Exception ;
	
	public Attribute getAttribute();
	
	public Component getComponent();
	 

}
