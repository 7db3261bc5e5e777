package bap.ms;

import bap.plugin.CPluginExportPackage;
import bap.plugin.CPluginProjectDto;

import cell.function.IBiConsumer;

import java.util.Collection;
import java.util.Map;

/**
 * Plugin access every node serves: the current plugin tag, the plugin jars, and the export of a
 * project as a plugin.
 */
public interface BasicPluginIntf {

	long getPluginTag() throws Exception;

	/**
	 * @return jar URL text to jar bytes, without the jars named in excludeNames
	 */
	Map<String, byte[]> downloadPlugin(boolean onlyPublic, Collection<String> excludeNames) throws Exception;

	void streamDownloadPlugin(IBiConsumer<String, byte[]> consumer, boolean onlyPublic, Collection<String> excludeNames)
			throws Exception;

	CPluginProjectDto exportPublishPlugin(CPluginExportPackage pkg, boolean publishNow) throws Exception;
}
