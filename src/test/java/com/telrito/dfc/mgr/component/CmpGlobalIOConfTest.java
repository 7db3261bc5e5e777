package com.telrito.dfc.mgr.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.mda.CPIMBase;

/**
 * A component step whose flow sets no IO takes the server's global IO settings, as the step's
 * preparation puts them into its runtime context: its stream data goes to the database named there.
 */
public class CmpGlobalIOConfTest {

	@Test
	public void stepWithoutFlowIOUsesTheGlobalDatabase() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:cmpio;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam(CPIMBase.PARAM_GLOBAL_IO_CONF, dfcImpl.getInstance().getGlobalIOConfig());
		Object param = new CmpDataProcessor().prepareTmpIOParam(rc);
		assertTrue(String.valueOf(param), param instanceof DBParam);
		assertEquals("jdbc:h2:./data/cmpio", ((DBParam) param).getUrl());
	}
}
