package com.telrito.dfc.mgr.RuntimeTools.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcMgr;
import com.telrito.dfc.mgr.etl.component.T_BranchScript;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.main.DBInitializer;

/**
 * The settings the server reads when its main manager starts and when a client asks for the
 * runtime tools: the manager starts on the shipped entity rules, and every runtime tool names a
 * step class that is made from it and an editor class for the job editor.
 */
public class RTConfParserTest {

	@Test
	public void managerStartsAndToolsNameTheirClasses() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:rtconf;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		assertNotNull(dfcMgr.getInstance());
		dfcImpl dfc = dfcImpl.getInstance();
		assertNotNull(dfc.getEntityRule("yyyy-mm-dd"));

		RTConfig conf = dfc.getRTConfig();
		assertTrue(conf.getListRTConfItem().size() > 0);
		for (RTConfItem item : conf.getListRTConfItem()) {
			assertEquals(item.getEtlClass(), RTConfig.createETL(item, null).getClass().getName());
			assertTrue(item.getEditorClass(), ETLEditorIntf.class.isAssignableFrom(Class.forName(item.getEditorClass())));
		}
		assertNotNull(conf.findConfByEtlClass(T_LJavaScript.class));
		assertNull(conf.findConfByEtlClass(T_BranchScript.class));
	}
}
