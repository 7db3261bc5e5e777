package com.telrito.dfc.mgr.javaDev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * The plugin entries as the developer client creates them from the default templates: they
 * compile in a Java project, which is published as a plugin, and the plugin agent loads the
 * system entry the system plugin manager runs.
 */
public class SysPluginMgrTest {

	/** As the client's "create plugin main" does: the entry class from its template must compile. */
	static void createEntry(dfcImpl dfc, JavaProjectMo pj, JavaFolderMo src, String cls, String template) throws Exception {
		JavaCode code = new JavaCode();
		code.setPackage(cls.substring(0, cls.lastIndexOf('.')));
		code.setMainClass("main");
		code.setCode(template.toCharArray());
		code.setPDN(pj.getDN());
		code.setFolder(src.getRDN());
		dfc.createJavaCode(code);
		assertTrue(dfc.getCompileProblems(pj.getRDN(), cls).toString(), dfc.getCompileProblems(pj.getRDN(), cls).isEmpty());
	}

	@Test
	public void pluginEntryFromTemplate() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:sysplugin;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfcImpl dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);

		JavaProjectMo pj = new JavaProjectMo();
		pj.setName("sysplugin");
		pj = dfc.createJavaProject(pj);
		JavaFolderMo src = dfc.createJavaFolder(pj.getRDN(), "src");
		createEntry(dfc, pj, src, SysPluginMgr.ClassSysPluginMain, SysPluginMgr.getDefaultCode());
		createEntry(dfc, pj, src, GuiPluginMgr.ClassGuiPluginMain, GuiPluginMgr.getDefaultCode());

		JPluginMo plugin = new JPluginMo();
		plugin.setName("sys");
		dfc.exportProject2Plugin(pj.getRDN(), plugin, false);
		dfc.publishPlugin("first");
		try {
			JPluginAgentMgr.getInstance().checkAndUpgradePlugin();
			Class<?> main = JPluginAgentMgr.getInstance().getValidClassLoader().loadClass(SysPluginMgr.ClassSysPluginMain);
			BaseSysPluginMain entry = (BaseSysPluginMain) main.getDeclaredConstructor().newInstance();
			entry.initSysPlugin();
		} finally {
			JPluginAgentMgr.getInstance().clearCurrLoader(); // the next start drops the downloaded plugin
		}
	}
}
