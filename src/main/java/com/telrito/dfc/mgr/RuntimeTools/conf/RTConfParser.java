/*
 * Loads the runtime tool list once from a fixed XML file into an RTConfig, through a lazily built
 * singleton. Each child of the root becomes one RTConfItem; a bad child is logged and skipped,
 * while a failure to read the file aborts construction.
 */
package com.telrito.dfc.mgr.RuntimeTools.conf;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.XmlHandler;

import java.util.List;

import org.dom4j.Element;

public class RTConfParser {
	public static final String LOG = "RT Config Parser";

	public static final String s_ConfigFile = "conf/RuntimeTool/rt_config.xml";

	protected RTConfig _rtConfig = null;

	private static RTConfParser intance = null;

	/**
	 * Synchronized so two threads cannot build two parsers; if the constructor throws, intance
	 * stays null and the next call tries again.
	 */
	public static synchronized RTConfParser getInstance() {
		if (intance == null) {
			intance = new RTConfParser();
		}
		return intance;
	}

	protected RTConfParser() {
		try {
			Element eleRoot = XmlHandler.getXmlRootFromFile(s_ConfigFile);

			_rtConfig = new RTConfig();
			List<Element> lstChildren = eleRoot.elements();
			for (Element eleItem : lstChildren) {
				try {
					RTConfItem confItem = new RTConfItem();
					confItem.setName(eleItem.getName());
					confItem.setLabel(eleItem.attributeValue("label"));

					Element eleDesc = eleItem.element("desc");
					if (eleDesc != null) {
						confItem.setDesc(eleDesc.getText());
					}

					// A child without an image or class element throws here; the catch below logs
					// that child's XML and moves on to the next one.
					Element eleImage = eleItem.element("image");
					confItem.set_icon_16(eleImage.attributeValue("icon_small"));
					confItem.set_icon_45(eleImage.attributeValue("icon_large"));

					Element eleClass = eleItem.element("class");
					confItem.setEtlClass(eleClass.attributeValue("etl"));
					confItem.setEditorClass(eleClass.attributeValue("editor"));

					_rtConfig.addRTConfItem(confItem);

				} catch (Throwable err) {
					ToolUtilities.error(LOG, "Failed to load Runtime Tool config : \n"
							+ ToolUtilities.xmlElement2String(eleItem) + "________________________________", err);
				}
			}
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, "Failed to load Runtime Tool config : " + s_ConfigFile, exp);
			// Rethrown after logging so getInstance fails instead of keeping a parser whose config
			// is null.
			throw new RuntimeException(exp);
		}
	}

	public RTConfig getRTConfig() {
		return _rtConfig;
	}
}
