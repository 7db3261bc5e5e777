/*
 * Serves this node's plugin code to callers of BasicPluginIntf through a lazily built singleton.
 * It reports the local plugin tag, hands out the entries of the plugin agent's current class
 * loader, and forwards export and publish requests to JPluginAgentMgr. Both download methods walk
 * the same loader URLs and skip entries whose bare file name is excluded. One collects every entry
 * into a map keyed by URL text; the other passes each entry to a callback as soon as it is read.
 */
package com.telrito.dfc.microService;

import bap.ms.BasicPluginIntf;
import bap.plugin.CPluginExportPackage;
import bap.plugin.CPluginProjectDto;

import cell.function.IBiConsumer;

import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.ms.tool.CmnUtil;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MsSysBasicService implements BasicPluginIntf{

	public static MsSysBasicService _instance=null;
	/**
	 * Synchronized so concurrent first calls create a single instance; later calls return the
	 * cached object.
	 */
	public static synchronized MsSysBasicService getInstance(){
		if(_instance==null){
			_instance=new MsSysBasicService();
		}
		return _instance;
	}
	
	@Override
	public long getPluginTag() throws Exception {
		return JPluginAgentMgr.getLocalTagID();
	}

	@Override
	public Map<String, byte[]> downloadPlugin(boolean onlyPublic,
			Collection<String> excludeNames) throws Exception {
		Map<String, byte[]> mapRet=new HashMap<>();
		LvClassLoader loader=JPluginAgentMgr.getInstance().getValidClassLoader();
		URL[]urls=loader.getURLs();
		for (URL url : urls) {
			// A null or empty exclusion set skips the name check. Otherwise the URL is matched by
			// ToolBasic.getPureFileName of its text, not by the full URL string.
			if(!CmnUtil.isObjectEmpty(excludeNames)){
				String pureName=ToolBasic.getPureFileName(url+"");
				if(excludeNames.contains(pureName))
					continue;
			}
			mapRet.put(url+"", ToolUtilities.readAndCloseInputStream(url.openStream()));
		}
		return mapRet;
	}
	
	@Override
	public void streamDownloadPlugin(IBiConsumer<String, byte[]> consumer,boolean onlyPublic,
			Collection<String> excludeNames) throws Exception {
		LvClassLoader loader=JPluginAgentMgr.getInstance().getValidClassLoader();
		URL[]urls=loader.getURLs();
		for (URL url : urls) {
			if(!CmnUtil.isObjectEmpty(excludeNames)){
				String pureName=ToolBasic.getPureFileName(url+"");
				if(excludeNames.contains(pureName))
					continue;
			}
			consumer.accept(url+"", ToolUtilities.readAndCloseInputStream(url.openStream()));
		}
	}

	@Override
	public CPluginProjectDto exportPublishPlugin(CPluginExportPackage pkg,boolean publishNow)
			throws Exception {
		return JPluginAgentMgr.getInstance().exportPublishPlugin(pkg,publishNow);
	}
	

}
