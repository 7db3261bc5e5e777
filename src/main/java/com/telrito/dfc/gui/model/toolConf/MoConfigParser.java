/*
 * Loads the GUI tool configuration XML once, through a lazily created singleton, into two sorted
 * maps: per-class settings from moclass elements (controls, listeners and extension panels) and
 * icon settings from icon_config elements. Each element goes through a loadOne helper. A malformed
 * element is reported on stderr and skipped, and failing to read the file at all leaves both maps
 * empty. Lookups then read these maps. getMoIcon resolves an object ID to its model over a manager
 * connection, takes the icon from getIconByModel and caches the answer per ID prefix.
 */
package com.telrito.dfc.gui.model.toolConf;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.XmlHandler;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDMgrConn;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

public class MoConfigParser {
	public static final String s_ConfigFile="conf/ConfigTool/gui_config.xml";
	
	public static final String ss_Icon_Mo_Default="com/qo/mo_default.png";
	public static final String ss_Icon_Mo_Dimension="com/qo/mo_dimension.gif"; 
	public static final String ss_Icon_Mo_DimensionObject="com/qo/mo_dimension_object.gif"; 
	public static final String ss_Icon_Mo_Metric="com/qo/mo_metric.gif"; 
	public static final String ss_Icon_Mo_Folder="com/qo/folder.png";
	public static final String ss_Icon_Qo_Folder="com/qo/folder_q.png";
	public static final String ss_Icon_Qo_Service="com/qo/qo_service.png";
	
	/**
	 * Keyed by MoConfItem.getKey(). When two moclass elements share a key, the later one replaces
	 * the earlier after a warning.
	 */
	private Map<String,MoConfItem> _mapMoItem=new TreeMap<String, MoConfItem>();
	//<model_name,<icon,package>>
	private Map<String,IconConfItem> _mapIconItem=new TreeMap<String,IconConfItem>();
	private static MoConfigParser _instance=null;
	/**
	 * The first call builds the instance, and building it parses the whole config file, so parsing
	 * happens at most once per instance.
	 */
	public static MoConfigParser getInstance() {
		if(_instance==null) {_instance=new MoConfigParser();}
		return _instance;
	}
	
	@SuppressWarnings("unchecked")
	private MoConfigParser() {
		try{
			Element eleRoot=XmlHandler.getXmlRootFromFile(s_ConfigFile);
			List<Element> lstChild=eleRoot.elements("moclass");
			for(Element eleMoClass : lstChild) {
				// The try is per element, so one bad moclass is skipped without stopping the rest.
				try{
					MoConfItem item=loadOneMoConf(eleMoClass);
					if(_mapMoItem.containsKey(item.getKey())){
						System.err.println("Found duplicated qo config : "+item.getKey());
					}
					_mapMoItem.put(item.getKey(), item);
				} catch(Throwable err) {
					// This branch also catches the NullPointerException that TreeMap throws when a
					// control or panel lacks its name attribute, so such a moclass is dropped
					// whole.
					System.err.println("Failed to load class config : \n"+ToolUtilities.xmlElement2String(eleMoClass));
				}
			}
			
			//读取Icon相关的配置
			List<Element> lstChildIcon=eleRoot.elements("icon_config");
			// Same pattern as the moclass loop, but the failure message here also carries the
			// stack trace.
			for(Element eleIcon : lstChildIcon) {
				try{
					IconConfItem item=loadOneIconConf(eleIcon);
					if(_mapIconItem.containsKey(item.getKey())){
						System.err.println("Found duplicated qo config : "+item.getKey());
					}
					_mapIconItem.put(item.getKey(), item);
				} catch(Throwable err) {
					System.err.println("Failed to load class config : \n"+ToolUtilities.xmlElement2String(eleIcon)+"\n"+ToolUtilities.getExceptionStatck(err, true));
				}
			}
		}catch(Throwable exp){
			exp.printStackTrace();
			System.err.println("Failed to load customized config file");
		}
	}
	
	private IconConfItem loadOneIconConf(Element eleIcon) throws Exception {
		String clsName=eleIcon.attributeValue("mo_class");
		String clsPkg=eleIcon.attributeValue("package");
		// The two-argument attributeValue returns the given default when the attribute is absent,
		// so every icon item ends up with some icon path.
		String sIcon = eleIcon.attributeValue("icon",ss_Icon_Mo_Default);
		// The thrown exception is caught by the constructor loop, which logs the element and moves
		// on.
		if(clsName==null) {throw new Exception("Can't parse item with an empty mo_class.");}
		// A blank or whitespace-only package is stored as null, so callers only need to test for
		// null.
		if(clsPkg==null || clsPkg.trim().equals("")){clsPkg=null;}
		IconConfItem icnItem=new IconConfItem(clsName);
		icnItem.setPackage(clsPkg);
		icnItem.setIcon(sIcon);
		return icnItem;
	}
	
	private MoConfItem loadOneMoConf(Element eleMo) throws Exception {
		String clsName=eleMo.attributeValue("mo_class");
		String clsPkg=eleMo.attributeValue("package");
		if(clsName==null) {throw new Exception("Can't parse item with an empty mo_class.");}
		if(clsPkg==null || clsPkg.trim().equals("")){clsPkg=null;}
		MoConfItem moItem=new MoConfItem(clsName);
		moItem.setPackage(clsPkg);
		// Each loader returns null, not an empty collection, when the element has no such
		// children.
		moItem.setMapCtrl(loadCtrlConf(eleMo.elements("control")));
		moItem.setListListener(loadListenerConf(eleMo.elements("mo_listener")));
		moItem.setMapExtPanel(loadExtPanelConf(eleMo.elements("panel")));
		return moItem;
	}
	
	private Map<String,MoControllerConf> loadCtrlConf(List<Element> lstEles){
		// Returns null when there are no control elements; callers of MoConfItem must expect a
		// null control map.
		if(lstEles==null||lstEles.isEmpty()){return null;}
		Map<String,MoControllerConf> mapReturn=new TreeMap<String, MoControllerConf>();
		for(int i=0; i<lstEles.size(); ++i) {
			Element eleCtrl=lstEles.get(i);
			String sAttrName=eleCtrl.attributeValue("attr");
			String sAttrDesc=eleCtrl.attributeValue("attr_desc");
			String sCtrlClass=eleCtrl.attributeValue("ctrl_class");
			String sMoniTarget=eleCtrl.attributeValue("monitor_change");
			boolean blIsExtend=false;
			try {
				String sIsExtend=eleCtrl.attributeValue("extend","false");
				// Only "yes" or "true" turn the flag on, ignoring case and surrounding spaces; for
				// example " YES " gives true, while "1" or a missing attribute gives false.
				if(sIsExtend!=null&&(sIsExtend.trim().equalsIgnoreCase("yes")||sIsExtend.trim().equalsIgnoreCase("true"))){
					blIsExtend=true;
				}
			} catch(Throwable e) {
				
			}
			MoControllerConf ctrlConf=new MoControllerConf(sAttrName, sCtrlClass,blIsExtend);
			// A blank attr_desc is left unset, so hasDescription stays false.
			if(sAttrDesc!=null&&!sAttrDesc.trim().equals("")){
				ctrlConf.setDesc(sAttrDesc);
			}
			ctrlConf.setMonitorChange(sMoniTarget);
			// Keyed by attribute name, so a repeated attr keeps only its last control. A missing
			// attr gives a null key, which TreeMap rejects with a NullPointerException.
			mapReturn.put(ctrlConf.getAttrName(), ctrlConf);
		}
		return mapReturn;
	}
	
	private Map<String,MoExtPanelConf> loadExtPanelConf(List<Element> lstEles){
		if(lstEles==null||lstEles.isEmpty()){return null;}
		Map<String,MoExtPanelConf> mapReturn=new TreeMap<String, MoExtPanelConf>();
		for(int i=0; i<lstEles.size(); ++i) {
			Element eleCtrl=lstEles.get(i);
			String sName=eleCtrl.attributeValue("name");
			String sDesc=eleCtrl.attributeValue("desc");
			String sPanelClass=eleCtrl.attributeValue("panel_class");
			MoExtPanelConf panelConf=new MoExtPanelConf(sName, sPanelClass);
			if(sDesc!=null&&!sDesc.trim().equals("")){
				panelConf.setDesc(sDesc);
			}
			// Keyed by panel name; a repeated name keeps the last panel, and a missing name throws
			// as with controls.
			mapReturn.put(panelConf.getName(), panelConf);
		}
		return mapReturn;
	}
	
	private List<MoListenerConf> loadListenerConf(List<Element> lstEles){
		if(lstEles==null||lstEles.isEmpty()){return null;}
		List<MoListenerConf> lstReturn=new LinkedList<MoListenerConf>();
		for(int i=0; i<lstEles.size(); ++i) {
			Element eleCtrl=lstEles.get(i);
			String sLsnrClass=eleCtrl.attributeValue("class_name");
			// Entries with a blank class_name are dropped and the rest keep document order, so the
			// result can be an empty list rather than null.
			if(sLsnrClass!=null&&!sLsnrClass.trim().equals("")){
				lstReturn.add(new MoListenerConf(sLsnrClass));
			}
		}
		return lstReturn;
	}
	
	public MoConfItem getConfItem(String sKey) {
		return _mapMoItem.get(sKey);
	}
	
	public MoConfItem findConfItemByModel(Model model) throws Exception {
		return null;
	}
	
	public MoConfItem findConfItemByModel(String sModelId) throws Exception {
		// Fetches the object through dfcImpl and casts it to Model before delegating to the Model
		// overload; a non-Model result throws ClassCastException out to the caller.
		return findConfItemByModel((Model)dfcImpl.getInstance().getMo(sModelId));
	}
	
	public static void main(String args[]){
		// Building the singleton is enough to parse the file and print any load errors to stderr.
		MoConfigParser.getInstance();
	}
	
	/**
	 * Cache from ID prefix to icon path. It lives as long as the singleton and also stores the
	 * default icon for prefixes whose lookup failed.
	 */
	private Map<String,String> moIconMap=new TreeMap<String, String>();
	public static String getRDNPrefix(String sMoID) {
		try{
			// Returns the text before the first "="; for example, "cell=12,x=3" gives "cell". With
			// no "=" the index is -1, so substring throws and the result is null, as it is for a
			// null ID.
			int iPos=sMoID.indexOf("=");
			return sMoID.substring(0,iPos);
		} catch(Throwable exp) {
			return null;
		}
	}
	public String getIconByModel(Model model) {
		// The lookup uses the model name, so icon_config keys must equal model names to match;
		// otherwise the default icon is returned.
		IconConfItem conf = _mapIconItem.get(model.getName());
		if(conf == null) {
			return ss_Icon_Mo_Default;
		}else {
			return conf.getIcon();
		}
	}
	
	public String getMoIcon(String sMoID) {
		String sPrefix=getRDNPrefix(sMoID);
		// A missing or blank prefix skips the manager lookup entirely and returns the default.
		if(sMoID==null||sPrefix==null||sPrefix.trim().equals("")){return ss_Icon_Mo_Default; }
		// The cache works per prefix, so every ID that shares a prefix gets the icon resolved for
		// the first one seen.
		if(moIconMap.containsKey(sPrefix)) {
			return moIconMap.get(sPrefix);
		}
		Model model=null;
		String sReturnValue=ss_Icon_Mo_Default;
		MDMgrConn moMgr = null;
		try{
			moMgr=new MDMgrConn();
			// Maps the data ID to its model ID, then loads that model over a fresh connection for
			// each uncached prefix.
			String sModelID = moMgr.getModelMgr().getModelIDByDataID(sMoID);
			model=(Model)moMgr.getMO(sModelID);
			sReturnValue=getIconByModel(model);
			// A blank icon is treated as a failure, so the catch below caches and returns the
			// default instead.
			if(sReturnValue==null||sReturnValue.trim().equals("")) {
				throw new Exception("Failed to get Icon of MO : "+sMoID);
			}
		} catch(Throwable exp) {
			moIconMap.put(sPrefix, ss_Icon_Mo_Default);
			return ss_Icon_Mo_Default;
		}finally{
			// This runs on both the success and failure paths, so the connection opened above is
			// closed before either return.
			if(moMgr!=null){
				moMgr.close();
			}
		}
		moIconMap.put(sPrefix, sReturnValue);
		return sReturnValue;
	}
	
}
