/*
 * Starts the log, chief and servant modules and the server's own tiny-service member in this
 * process, all at one ws URI on a free port. The sync and report intervals are 200 ms so the
 * member's cache fills quickly. The test then registers the member interface as served at that URI
 * and waits until the cache holds the entry and a loading figure for it. Finally it prints a
 * unique line and expects a routed readLastOutput call to return it.
 */
package tiny.service.cmn.member;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.starter.GlobalReflect;
import com.telrito.starter.StarterConf;

import tiny.service.cmn.TsChiefIntf;
import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsMemberIntf;
import tiny.service.cmn.TsOption;
import tiny.service.cmn.TsRegEntryInfo;

/**
 * The server's own tiny-service member: the server's log module, the chief and servant modules of
 * conf/starter.conf in this process, and the member joined as dfcApp.tryStartTinyService joins it;
 * a readLastOutput call routed to the server's member returns what the server printed last.
 */
public class ServerMemberOutputTest {

	@After
	public void dropServantCache() {
		// The servant-list file is deleted so that a later test does not start from it.
		new File(TsConst.CONF_FILE_SERVANT_LIST).delete();
	}

	@Test(timeout = 90000)
	public void serversMemberReadsTheServersLastOutput() throws Exception {
		String uri = "ws://127.0.0.1:" + LogonDriver.freePort();
		// Chief and member share one URI, so the provider registered below is this same process.
		MppContext.setString(TsConst.CONF_CHIEF_URI, uri);
		MppContext.setString(TsConst.CONF_MY_URI, uri);
		for (String key : new String[] { TsConst.CONF_MEMBER_SYNC_REG_TABLE_INTERVAL,
				TsConst.CONF_MEMBER_SYNC_LOADING_INTERVAL, TsConst.CONF_MEMBER_REPORT_INTERVAL })
			MppContext.setString(key, "200");
		GlobalReflect.startModules(StarterConf.load(new File(StarterConf.DEFAULT_FILE)),
				Arrays.asList("log", TsConst.MODULE_CHIEF, TsConst.MODULE_SERVANT));
		new dfcApp().tryStartTinyService();

		TsChiefIntf chief = TsHelper.getChiefIntf();
		TsRegEntryInfo ent = new TsRegEntryInfo();
		ent.setServiceName(TsMemberIntf.class.getName());
		ent.getAgents().add(uri);
		chief.registService(ent, true, true);
		long end = System.currentTimeMillis() + 60000;
		// Routing to uri needs both the registry entry and a loading figure. After 60 seconds the
		// loop stops and the assertion reports the failure.
		while ((TsMemberCache.get().getRegistryEntry(ent.getServiceName()) == null
				|| TsMemberCache.get().getPhyLoading(uri) == null) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// nanoTime makes the line unique, so output from an earlier run cannot satisfy the check.
		String line = "server output " + System.nanoTime();
		System.out.println(line);
		// The call goes through the member's routing rather than a direct call, so it depends on
		// the entry and loading figure waited for above.
		MultiPageResult<String> out = TsMember.get().openService(TsMemberIntf.class, new TsOption()).readLastOutput(-1, 100);
		assertTrue(out.getListData().toString(), out.getListData().contains(line));
	}
}
