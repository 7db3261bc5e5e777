/*
 * Builds a two-process tiny-service cluster. This JVM runs the chief and servant modules and joins
 * as the server's member at chiefUri. It then launches a second JVM with the same class path,
 * which starts only the member module through GlobalReflect at otherUri. The test waits until the
 * chief knows both agents and registers the member interface as served by the second process. Once
 * the local member cache has that entry, readLastOutput must return the second process's start-up
 * text.
 */
package tiny.service.cmn.member;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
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
 * A tiny-service cluster: this process starts the chief and servant modules of conf/starter.conf
 * and joins as the server does (dfcApp.tryStartTinyService); a second process starts the member
 * module. Both register with the chief, and a call from this member reaches the other's service.
 */
public class TsChiefClusterTest {

	/**
	 * The child JVM. stop() kills it forcibly whether or not the test passed.
	 */
	Process other;

	File otherDir;

	@After
	public void stop() {
		// Both fields stay null if the test failed before launching the child, hence the checks.
		if (other != null)
			other.destroyForcibly();
		if (otherDir != null)
			ToolUtilities.deleteFileFolder(otherDir);
		new File(TsConst.CONF_FILE_SERVANT_LIST).delete();
	}

	@Test(timeout = 90000)
	public void twoMembersRegisterAndCallEachOther() throws Exception {
		String chiefUri = "ws://127.0.0.1:" + LogonDriver.freePort();
		// Both ports are picked before either is bound. otherUri is only bound later by the child.
		String otherUri = "ws://127.0.0.1:" + LogonDriver.freePort();
		String[] intervals = { TsConst.CONF_MEMBER_SYNC_REG_TABLE_INTERVAL, TsConst.CONF_MEMBER_SYNC_LOADING_INTERVAL,
				TsConst.CONF_MEMBER_REPORT_INTERVAL };
		MppContext.setString(TsConst.CONF_CHIEF_URI, chiefUri);
		MppContext.setString(TsConst.CONF_MY_URI, chiefUri);
		for (String key : intervals)
			MppContext.setString(key, "200");
		GlobalReflect.startModules(StarterConf.load(new File(StarterConf.DEFAULT_FILE)),
				Arrays.asList(TsConst.MODULE_CHIEF, TsConst.MODULE_SERVANT));
		new dfcApp().tryStartTinyService();

		otherDir = new File("target/tiny_member_" + System.nanoTime()).getAbsoluteFile();
		otherDir.mkdirs();
		File conf = new File(otherDir, "member.conf");
		// The child's conf declares the member starter and lists it as the only module to start.
		ToolUtilities.saveFileUtf8(conf.getPath(), "module.tinyServiceMember=tiny.service.cmn.member.TsMemberStarter\nmodules=tinyServiceMember\n", false);
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Copies only the --add-* JVM options, such as --add-opens and --add-exports, so the child
		// can reach the same internal packages. No other option of this JVM is passed on.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
			if (arg.startsWith("--add-"))
				cmd.add(arg);
		// The child receives the same chief URI, its own URI and the same 200 ms intervals as -D
		// system properties.
		cmd.add("-D" + TsConst.CONF_CHIEF_URI + "=" + chiefUri);
		cmd.add("-D" + TsConst.CONF_MY_URI + "=" + otherUri);
		for (String key : intervals)
			cmd.add("-D" + key + "=200");
		// GlobalReflect is the main class, and the conf path is its argument.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), GlobalReflect.class.getName(), conf.getPath()));
		// The child runs in its own folder and its output is discarded. Its start-up text can
		// therefore only be seen through readLastOutput.
		other = new ProcessBuilder(cmd).directory(otherDir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

		TsChiefIntf chief = TsHelper.getChiefIntf();
		long end = System.currentTimeMillis() + 60000;
		// The single 60-second deadline, end, covers both this wait and the cache wait further
		// down.
		while ((chief.queryAgent(chiefUri) == null || chief.queryAgent(otherUri) == null) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertNotNull("the server's member registered", chief.queryAgent(chiefUri));
		assertNotNull("the other member registered", chief.queryAgent(otherUri));

		TsRegEntryInfo ent = new TsRegEntryInfo();
		ent.setServiceName(TsMemberIntf.class.getName());
		ent.getAgents().add(otherUri);
		chief.registService(ent, true, true);
		while ((TsMemberCache.get().getRegistryEntry(ent.getServiceName()) == null
				|| TsMemberCache.get().getPhyLoading(otherUri) == null) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		MultiPageResult<String> out = TsMember.get().openService(TsMemberIntf.class, new TsOption()).readLastOutput(-1, 100);
		// This text is printed by the child's member module, so a match shows the call reached the
		// second process.
		assertTrue(out.getListData().toString(), out.getListData().toString().contains("Tiny Service (Member) started!"));
	}
}
