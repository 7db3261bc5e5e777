/*
 * Loads the error-handler configuration XML into a map of SysErrHandler keyed by type, keeping
 * only TYPE_CORE_NODE_ERROR entries. getHandler calls reloadIfChanged first. That call rereads the
 * file only when at least 10 seconds have passed since the last successful check and the file's
 * modification time has advanced.
 */
package com.telrito.dfc.mgr.SysError;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.XmlHandler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

//系统错误处理配置文件解析
public class SysErrParser {
	static final String LOG="SysErrorParser";
		
	long _lastCheckFileTime=-1;
	long _lastModif = -1;
	
	Map<String,SysErrHandler> _handlers = new TreeMap<String,SysErrHandler>( ) ;
	
	private static SysErrParser _instance = null;
	public static synchronized SysErrParser getInstance() {
	  if( _instance == null) {
		_instance = new SysErrParser();
	  }
	  return _instance;
	}
	
	protected SysErrParser() { 	 reloadIfChanged();}
	public synchronized void reloadIfChanged() 
	{
		//检查配置文件变动不必太频繁，没超过10s，直接跳过
		if( (System.currentTimeMillis()-_lastCheckFileTime)<10*1000 )
			return;
		
		// If reload throws, neither timestamp is updated, so the next call retries at once instead
		// of waiting 10 seconds.
		try {
			File file = new File( SysErrConst.CONF_FILE );
			// File.lastModified gives 0 for a missing file, which still exceeds the initial -1, so
			// the first check always attempts a load.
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
		// The map is cleared before parsing, so if parsing throws, getHandler returns null for
		// every type until a later reload succeeds.
		_handlers.clear();
		
		Element eleRoot = XmlHandler.getXmlRootFromFile( SysErrConst.CONF_FILE  ); 
		List<Element> lstContent = eleRoot.elements(); 
		
		if( ToolUtilities.isObjectEmpty( lstContent ) )
			return;
			
		// Each child element's tag name is the type and its text is the script. A repeated tag
		// replaces the earlier handler, and the SysErrHandler constructor compiles each kept
		// script during this loop.
		for( Element ele : lstContent ) {
			String sType = ele.getName();
			String sCode = ele.getText();
			
			if( ToolUtilities.isStringEqual( sType, SysErrConst.TYPE_CORE_NODE_ERROR ) )
				_handlers.put( SysErrConst.TYPE_CORE_NODE_ERROR, new SysErrHandler( SysErrConst.TYPE_CORE_NODE_ERROR, sCode ) );
		}
	}
	public synchronized SysErrHandler getHandler(String sType) 
	{
		reloadIfChanged();
		return _handlers.get( sType );
	}	
}
