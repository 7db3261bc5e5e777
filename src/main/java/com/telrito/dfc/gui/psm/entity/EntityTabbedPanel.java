/*
 * Builds a tabbed pane, with tabs on the left, that holds one editor for each entity attribute of
 * a managed object. showPsm clears the tabs, looks up the object's model and attributes, and
 * passes each customer-extension attribute that PIMBase treats as an entity to addEntityEditor.
 * That method makes a DB or file editor whose callbacks read this panel's _psm and the abstract
 * getAttrValueFrmGui. getDataFrmGui then gathers every tab's data, keyed by attribute name.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

public abstract class EntityTabbedPanel extends JTabbedPane {

	private static final long serialVersionUID = 8462367803701871012L;

	ManagedData _psm = null;
	Model _model = null;
	 
	List<Attribute> _lstEntityAttrs = null;
	
	public EntityTabbedPanel() {
		super(JTabbedPane.LEFT);
	}  
	
	/*
	 *  找出符合条件的实体，生成一个tabPane 投放一个或多个实体编辑面版里 TODO 后面改成按filter类型来生成对应的编辑面版。
	 */
	public boolean showPsm(ManagedData psm ) throws Exception {
		
		// State is reset before the null check, so a null psm leaves an empty panel and returns
		// false.
		this._model = null;
		this._psm = psm;
		this._lstEntityAttrs = null; 
		
		this.clearPanel();
		if (this._psm == null) {
			return false;
		}
		
		boolean hasEntity = false;
        
		// The model is found from the object's RDN, and its attributes from the model's RDN.
		_model = dfcutil.getDfcIntf().getModelByMO(psm.getRDN());
        List<Attribute> lstAtts = dfcutil.getDfcIntf().getModelAttrList( _model.getRDN() );
        for (Attribute att : lstAtts) {
        	// Attributes without a customer extension can never hold an entity and are skipped.
        	if( att.isCustomerExtension()==false) {
        		continue;
        	}
        	if( PIMBase.isEntity(att.getCustomerExtension()) ) {
        		this.addEntityEditor(att);
        		hasEntity = true;
        	}
        }
        
        // True only when at least one editor tab was added.
        return  hasEntity; 
	}

	/*
	 * 给定一个entity属性( [entity]fileentity|db2) 生成一个对应的entity编辑面板 (TODO 以后实体多了要改成通过service提供者来获取)
	 */
	public void addEntityEditor(Attribute attr) throws Exception {
		EntityEditorIntf entityEditor = null;
		
		// The editor type comes from the customer extension, with the DB check made before the
		// file check.
		if ( PIMBase.isDBEntity(attr.getCustomerExtension())) { 
			entityEditor = new DBEntityEditorPanel() {
		 
				/* 获取其他属性值的回调接口*/
				public Object getStaticAttrFrmGui(String attrName) throws Exception {
					// Both anonymous editors route their lookups of other attributes and of the
					// original MO back to this panel.
					return getAttrValueFrmGui(attrName );
				}
				/* 返回原始的MO*/
				public ManagedData getOriginalMo() throws Exception {
					return EntityTabbedPanel.this._psm;
				}
				
				private static final long serialVersionUID = -7540634490408102636L;
				
			};
		}else if ( PIMBase.isFileEntity(attr.getCustomerExtension())) { 
			entityEditor = new FileEntityEditorPanel() {
				
				public Object getStaticAttrFrmGui(String attrName) throws Exception {
					return getAttrValueFrmGui(attrName );
				}

				public ManagedData getOriginalMo() throws Exception {
					return EntityTabbedPanel.this._psm;//TODO 以后若有环境仓库属性要对应修改。这里将有BUG
				}
				
				private static final long serialVersionUID = -7062339039548475048L;
				
			};
		} 
		
		 // A failure while loading the entity is shown in an error dialog, and the tab is still
		 // added.
		 try {
			 entityEditor.showEntity(this._psm, this._model , attr);
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
		
		// The tooltip is the name plus the description on a new line, for example "src\ninput
		// file", then converted to HTML.
		String sTooltip = attr.getName();
		if(!ToolUtilities.isStringEmpty(attr.getDescription())) {
			sTooltip += "\n"+attr.getDescription();
		}
		 
		this.addTab(attr.getNameText(), entityEditor.getEntityIcon(), (JComponent)entityEditor, ToolUtilities.textToHtml(sTooltip));
	} 

	/*
	 * 获取数据，key:值是 属性名和对应的值
	 */
	public Map<String, Object> getDataFrmGui( boolean validate ) throws Exception { 
		
		// A TreeMap keeps the keys sorted by attribute name. A later tab with the same name
		// overwrites an earlier one.
		Map<String, Object> mapRet = new TreeMap<String, Object>();
		
		int iCnt = this.getTabCount();
		for (int i = 0; i < iCnt; i++) {
			EntityEditorIntf editorPanel = (EntityEditorIntf)this.getComponentAt( i );
			Attribute attr = editorPanel.getAttribute();
			// Tabs whose editor has no attribute add nothing to the map.
			if( attr==null ) {
				continue;
			}
			mapRet.put(attr.getName(), editorPanel.getDataFrmGui(validate));
		}
		return mapRet;
	} 

	/*
	 * 清空所有面板
	 */
	public void clearPanel() {
		while(this.getTabCount()>0) {
			this.removeTabAt(0);
		}
	}
	
	/* 获取其他静态属性的值，用于对应的实体。与当前处理窗口（编辑对话框）有关，所以得添加对应的接口函数。
	 * 像fileentity 依 env作为其他静态属性，用于获取当前实体的 env,  (env暂时无法从 psm本身来获取)。
	 */
	public abstract Object getAttrValueFrmGui(String attrName) throws Exception;
}
