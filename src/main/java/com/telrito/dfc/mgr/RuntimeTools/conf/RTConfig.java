/*
 * Holds the runtime tool items parsed from XML and answers lookups by ETL class name. Each listing
 * merges the parsed items with extra items from an RTConfigPlugin obtained through SysPluginMgr,
 * so lookups see both. Static factories load editor and processor classes through the plugin class
 * loader and return null on failure.
 */
package com.telrito.dfc.mgr.RuntimeTools.conf;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Vector;

public class RTConfig implements Serializable {
	
	private static final long serialVersionUID = 2668617829481753554L;

	protected Vector<RTConfItem> _lstRTConfItem = new Vector<RTConfItem>();

	/**
	 * Asks a plugin instance for extension items on every call and combines them with the parsed
	 * items via ToolUtilities.combine2List; the base RTConfigPlugin supplies null.
	 */
	public List<RTConfItem> getListRTConfItem() {
		RTConfigPlugin plug = SysPluginMgr.newInstance(RTConfigPlugin.class);
		List<RTConfItem> lstExt = plug.getExtendItem();
		return ToolUtilities.<RTConfItem>combine2List(true, false, _lstRTConfItem, lstExt);
	}
	
	public boolean isItemVisible(RTConfItem item){
		RTConfigPlugin plug = SysPluginMgr.newInstance(RTConfigPlugin.class);
		return plug.isVisibleInAction(item);
	}

	public void setListRTConfItem(Vector<RTConfItem> confItem) {
		this._lstRTConfItem = confItem;
	}

	public void addRTConfItem(RTConfItem confItem) {
		_lstRTConfItem.add(confItem);
	}

	public RTConfItem findConfByEtlClass(Class<?> clazz) {
		return findConfByEtlClass(clazz.getName());
	}

	/**
	 * Linear scan over the merged list, so each lookup also calls the plugin; with duplicate ETL
	 * classes the first item in the merged list wins, and no match gives null.
	 */
	public RTConfItem findConfByEtlClass(String sFullClass) {
		for (RTConfItem item : getListRTConfItem()) {
			if (ToolUtilities.compareString(item.getEtlClass(), sFullClass) == 0) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns null when no item names this class.
	 */
	public String getIconSmallByEtlClass(Class<?> clazz) {
		RTConfItem item = findConfByEtlClass(clazz.getName());
		if (item == null) {
			return null;
		}
		return item.get_icon_16();
	}

	public String getIconLargeByEtlClass(Class<?> clazz) {
		RTConfItem item = findConfByEtlClass(clazz.getName());
		if (item == null) {
			return null;
		}
		return item.get_icon_45();
	}

	/**
	 * Loads the editor class, swaps it for GuiPluginMgr's real class, and prefers a constructor
	 * taking the boolean; if that path fails for any reason the no-argument constructor is used
	 * instead. Failures in loading or in that fallback print a stack trace and return null.
	 */
	@SuppressWarnings("rawtypes")
	public static ETLEditorIntf createEditor(RTConfItem conf, boolean isOutputInternal) {
		try {
			Class clazz = JPluginAgentMgr.getInstance().getValidClassLoader().loadClass(conf.getEditorClass());
			try {
				clazz = GuiPluginMgr.getRealClass(clazz);
				Constructor<?> cc = clazz.getConstructor(boolean.class);
				return (ETLEditorIntf) cc.newInstance(isOutputInternal);
			} catch (Throwable err) {
				return (ETLEditorIntf) clazz.newInstance();
			}

			
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}

	/**
	 * Empty input gives null without building a loader; a loader failure is printed and also gives
	 * null.
	 */
	public static DataProcessorIntf loadETL(String sValue) {
		if (ToolUtilities.isStringEmpty(sValue)) {
			return null;
		}

		PureXmlDPILoader loader = new PureXmlDPILoader();
		try {
			return loader.loadOneConfig(sValue);
		} catch (Throwable exp) {
			exp.printStackTrace();
		}

		return null;
	}

	/**
	 * Instantiates the ETL class with its no-argument constructor, then parses sValue as XML if it
	 * is not empty. A parse failure still returns the unconfigured instance, while a load or
	 * instantiation failure returns null; stack traces print only in debug mode.
	 */
	@SuppressWarnings("rawtypes")
	public static DataProcessorIntf createETL(RTConfItem conf, String sValue) {
		try {
			Class clazz = JPluginAgentMgr.getInstance().getValidClassLoader().loadClass(conf.getEtlClass());
			DataProcessorIntf etl = (DataProcessorIntf) clazz.newInstance();

			if (!ToolUtilities.isStringEmpty(sValue)) {
				try {
					etl.parseXML(ToolUtilities.xmlString2Element(sValue));
				} catch (Exception exp) {
					if (ToolUtilities.isDebug()) {
						exp.printStackTrace();
					}
				}
			}

			return etl;
		} catch (Exception exp) {
			if (ToolUtilities.isDebug()) {
				exp.printStackTrace();
			}
		}

		return null;
	}
}
