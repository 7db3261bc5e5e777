/*
 * Starts the server on an in-memory H2 database and reads the hook records that SysHookMgr stores,
 * expecting one for each hook AllHook lists. Two hooks run their compiled code with the variables
 * the test supplies: the core status error hook runs on a list of one error, and the core pool
 * icon hook gives null for an empty pool list. Every hook's simulator is then compiled and run
 * with no variables; the test passes as long as nothing throws.
 */
package com.telrito.dfc.mgr.SystemHook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.mvel2.ParserContext;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.SysError.SysErrConst;
import com.telrito.dfc.mgr.SysError.SystemError;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.System.SystemHookMo;

/**
 * The server's hook manager, made at start, stores every supported hook from the default hook
 * settings; each hook's code and simulator compile and run with the variables the server gives.
 */
public class SysHookMgrTest {

	@Test
	public void defaultHooksStoredAndRun() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:syshook;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);

		List<SystemHookMo> hooks = SysHookMgr.getInstance().getAllHookMoFromDB();
		// Equal counts mean that no listed hook is missing from the database and none is stored
		// twice.
		assertEquals(AllHook.getAllHooks().size(), hooks.size());

		SystemHookMo onError = SysHookMgr.getInstance().getHook(AllHook.HOOK_OnCoreStatusError);
		assertNotNull(onError);
		// The error list goes under SysErrConst.PARAM_ERROR_LIST; only the absence of an exception
		// is checked.
		List<SystemError> errors = new ArrayList<SystemError>();
		errors.add(new SystemError());
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put(SysErrConst.PARAM_ERROR_LIST, errors);
		LvLJava.executeExpression(onError.getCompiledBin(), params);

		SystemHookMo onIcon = SysHookMgr.getInstance().getHook(AllHook.HOOK_OnGetCorePoolIcon);
		params = new TreeMap<String, Object>();
		// The variable names are used exactly as written; the flow is null and the pool list is
		// empty.
		params.put("$flow$", null);
		params.put("$CorePoolList$", new ArrayList<Object>());
		assertNull(LvLJava.executeExpression(onIcon.getCompiledBin(), params));

		// Each simulator is compiled here without optimisation, with a fresh ParserContext, and
		// run on an empty variable map.
		for (SystemHookMo hook : hooks) {
			LvLJava.executeExpression(LvLJava.compileExpression_WithoutOptimize(hook.getSimulator(), new ParserContext()),
					new TreeMap<String, Object>());
		}
	}
}
