/*
 * Parses the default hook definitions XML into SysHook objects keyed by name. Each child of the
 * root gives the name and label as attributes, and desc, simulator and code as child elements
 * whose text is trimmed. getHook rereads the file once 10 seconds have passed since the last
 * successful check and the modification time has advanced. getAllHooks returns a copy of the last
 * load without checking the file.
 */
package com.telrito.dfc.mgr.SystemHook;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.XmlHandler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

public class SysHookParser {
	static final String LOG="SysErrorParser";
	
	public static final String CONF_FILE ="conf/RuntimeTool/SystemDefaultHook.xml";
	
	public static final String XML_HOOK = "hook";
	public static final String XML_NAME = "name"; 
	public static final String XML_LABEL = "label"; 
	public static final String XML_DESC = "desc"; 
	public static final String XML_SIMULATOR = "simulator"; 
	public static final String XML_CODE = "code"; 
	
	
	long _lastCheckFileTime=-1;
	long _lastModif = -1;
	
	Map<String,SysHook> _hooks = new TreeMap<String,SysHook>( ) ;
	
	private static SysHookParser _instance = null;
	/**
	 * SysHookMgr builds its own instance with new, so that instance and this singleton hold
	 * separate maps.
	 */
	public static synchronized SysHookParser getInstance() {
	  if( _instance == null) {
		_instance = new SysHookParser();
	  }
	  return _instance;
	}
	
	protected SysHookParser() { 	 reloadIfChanged();}
	public synchronized void reloadIfChanged() 
	{
		//检查配置文件变动不必太频繁，没超过10s，直接跳过
		if( (System.currentTimeMillis()-_lastCheckFileTime)<10*1000 )
			return;
		
		// If reload throws, neither timestamp advances, so the next getHook call retries
		// immediately.
		try {
			File file = new File( CONF_FILE );
			long lastModif = file.lastModified();
			
			if(lastModif>_lastModif) {
				reload();
				_lastModif = lastModif;
			}
			
			_lastCheckFileTime =  System.currentTimeMillis();
		} catch(Exception exp) { 
			ToolUtilities.error(LOG, exp);
		}
	}
	
	protected synchronized void reload() throws Exception 
	{
		// The map is cleared before parsing, so a failure partway through leaves only the hooks
		// parsed before it.
		_hooks.clear();
		
		Element rootEle = XmlHandler.getXmlRootFromFile( CONF_FILE  ); 
		List<Element> lstContent = rootEle.elements(); 
		
		if( ToolUtilities.isObjectEmpty( lstContent ) )
			return;
			
		for( Element ele : lstContent )  {
			String sName = ele.attributeValue(XML_NAME);
			
			SysHook hook = new SysHook(sName);
			hook.setLabel(  ele.attributeValue(XML_LABEL) );

			// Each hook element needs desc, simulator and code children. A missing child makes
			// element() return null, and the resulting exception ends the load.
			String text = ele.element(XML_DESC).getText();
			hook.setDesc( text==null?null:text.trim() );
			
			text = ele.element(XML_SIMULATOR).getText();
			hook.setSimulator( text==null?null:text.trim() );
			
			text = ele.element(XML_CODE).getText();
			hook.setCode( text==null?null:text.trim() );
						
			// A later hook with the same name overwrites the earlier one. A missing name attribute
			// gives a null key, which this TreeMap rejects with an exception.
			_hooks.put( hook.getName(),  hook );
		}
	}
	
	public synchronized SysHook getHook(String sHookName) {
		reloadIfChanged();
		return _hooks.get( sHookName );
	}
	
	public synchronized Map<String,SysHook> getAllHooks() {
		return new TreeMap<String,SysHook>( _hooks );
	}
	
	//--------------------------------------------------------------------------------------------------------Test-------------------------------------------------------------
	public static void main(String[] args ) 
	{
		// Getting the singleton constructs it, which triggers one load of the file.
		SysHookParser.getInstance();
	}
}
