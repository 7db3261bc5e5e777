/*
 * Tests EnvMgr on an in-memory H2 database set up once by openDB. The database and the singleton
 * are shared across tests, and each test uses its own environment name. var builds an unsaved
 * variable of normal type. Tests save variables into an environment and call forceReloadEnvCache
 * before reading them back through getEnvVar or getEnvParams. The cases cover plain values and
 * their $ENV_name$ parameters, updates by name, missing environments, removals, the password doc,
 * expression variables evaluated against the caller's params, and function variables that an agent
 * rebuilds after plugins load.
 */
package com.telrito.dfc.mgr.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mvel2.MVEL;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.env.EnvVariable;

/**
 * Environments and variables through EnvMgr as dfcImpl.createEnv/saveEnvVar/forceReloadEnvCache/
 * getEnvVar call it, on in-memory H2: the variable is read back and resolved in a text.
 */
public class EnvMgrTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:env_mgr;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	/**
	 * Starts as TYPE_NORMAL with a plain text value; tests change the type afterwards for the
	 * password, expression and function cases.
	 */
	private static EnvVariable var(String name, String value) throws Exception {
		EnvVariable v = new EnvVariable();
		v.setName(name);
		v.setType(EnvVariable.TYPE_NORMAL);
		v.setValue(value);
		return v;
	}

	@Test
	public void createEnvSaveAndResolveVariable() throws Exception {
		EnvMgr mgr = EnvMgr.getInstance();
		mgr.createEnv("dev", "development", false);
		assertTrue(mgr.getAllEnvNames(null).contains("dev"));

		EnvVariable saved = mgr.saveEnvVar("dev", var("dbHost", "127.0.0.1"), false);
		assertTrue(saved.getID() > 0);
		// Reloaded before the read; getEnv_NoCache on the next lines reads the same value from the
		// stored environment.
		mgr.forceReloadEnvCache("dev");
		assertEquals("127.0.0.1", mgr.getEnvVar("dev", "dbHost").getValue());
		assertEquals("127.0.0.1", mgr.getEnv_NoCache("dev").getVar("dbHost").getValue());

		// Each variable appears in the params under $ENV_<name>$, the same placeholder that
		// replaceEnvVar substitutes inside a text.
		Map<String, Object> params = mgr.getEnvParams("dev", null);
		assertEquals("127.0.0.1", String.valueOf(params.get("$ENV_dbHost$")));
		assertEquals("jdbc:h2:tcp://127.0.0.1/db",
				EntityClassMgr.getInstance().replaceEnvVar("dev", "jdbc:h2:tcp://$ENV_dbHost$/db"));

		// saving the same name again updates the variable in place
		EnvVariable again = mgr.saveEnvVar("dev", var("dbHost", "localhost"), false);
		// The same ID shows the second save changed the stored variable instead of adding one.
		assertEquals(saved.getID(), again.getID());
		mgr.forceReloadEnvCache("dev");
		assertEquals("localhost", mgr.getEnvVar("dev", "dbHost").getValue());
	}

	@Test
	public void variableAndEnvRules() throws Exception {
		EnvMgr mgr = EnvMgr.getInstance();
		try {
			// Saving into a missing environment throws, with the environment's name in the
			// message. Reading a variable from it gives null instead of throwing.
			mgr.saveEnvVar("noSuchEnv", var("x", "1"), true);
			fail("variable saved into a missing environment");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("noSuchEnv"));
		}
		assertNull(mgr.getEnvVar("noSuchEnv", "x"));
		try {
			mgr.invokeEnvFunction("noSuchEnv", "f");
			fail("function of a missing environment run");
		} catch (Exception expected) {
			// the server's text formatted with its value
			assertEquals("The environment \"noSuchEnv\" does not exist", expected.getMessage());
		}

		mgr.createEnv("test", "", true);
		mgr.saveEnvVar("test", var("tmp", "1"), true);
		mgr.forceReloadEnvCache("test");
		assertNotNull(mgr.getEnvVar("test", "tmp"));
		// After the removal and a reload, the variable reads as null.
		mgr.removeEnvVar("test", "tmp");
		mgr.forceReloadEnvCache("test");
		assertNull(mgr.getEnvVar("test", "tmp"));

		mgr.removeEnv("test");
		// The cache is rebuilt after removeEnv, so neither getEnv nor the name list shows the
		// environment any more.
		mgr.rebuildCache();
		assertNull(mgr.getEnv("test"));
		assertTrue(!mgr.getAllEnvNames(null).contains("test"));
	}

	@Test
	public void docOfPasswordVariableHidesItsValue() throws Exception {
		// the doc is the hover text of a variable in the script editors (JCodePanel_LJava)
		EnvMgr mgr = EnvMgr.getInstance();
		mgr.createEnv("docs", "", false);
		EnvVariable pwd = var("dbPwd", "secret-pw-1");
		pwd.setType(EnvVariable.TYPE_PASSWD);
		mgr.saveEnvVar("docs", pwd, false);
		mgr.forceReloadEnvCache("docs");

		// For a password variable the doc does not contain the value, and it ends in asterisks.
		String pwdDoc = mgr.getEnvVar("docs", "dbPwd").getDoc();
		assertFalse(pwdDoc, pwdDoc.contains("secret-pw-1"));
		assertTrue(pwdDoc, pwdDoc.endsWith("********"));
	}

	@Test
	public void expressionKeepsItsCallersParams() throws Exception {
		EnvMgr mgr = EnvMgr.getInstance();
		mgr.createEnv("exps", "", false);
		EnvVariable exp = var("day", "$op_time$ + 1");
		exp.setType(EnvVariable.TYPE_EXP);
		mgr.saveEnvVar("exps", exp, false);
		mgr.forceReloadEnvCache("exps");

		// The expression is evaluated per call against the map passed in: $op_time$ + 1 gives 2
		// for 1 and 6 for 5. So the second call does not reuse the first caller's value.
		Map<String, Object> first = mgr.getEnvParams("exps", Collections.singletonMap("$op_time$", 1));
		Map<String, Object> second = mgr.getEnvParams("exps", Collections.singletonMap("$op_time$", 5));
		assertEquals("2", String.valueOf(first.get("$ENV_day$")));
		assertEquals("6", String.valueOf(second.get("$ENV_day$")));
	}

	@Test
	public void pluginReloadRebuildsAgentFunctionParams() throws Exception {
		EnvMgr mgr = EnvMgr.getInstance();
		mgr.createEnv("funcs", "", false);
		EnvVariable fn = var("twice", "def twice(x) { x * 2 }");
		fn.setType(EnvVariable.TYPE_FUNC);
		mgr.saveEnvVar("funcs", fn, false);
		mgr.forceReloadEnvCache("funcs");

		// An empty anonymous subclass gives the test its own agent, whose _cache is filled
		// directly with the environment read without the cache.
		EnvAgentMgr agent = new EnvAgentMgr() {
		};
		agent._cache.addEnv(mgr.getEnv_NoCache("funcs"));
		Object before = agent.getEnvParams("funcs", null).get("twice");
		// A function variable appears in the params under its bare name, as a FunctionWrapper that
		// MVEL can call: twice(3) gives 6.
		assertTrue(String.valueOf(before), before instanceof FunctionWrapper);
		assertEquals(6, MVEL.eval("twice(3)", agent.getEnvParams("funcs", null)));
		agent.afterPluginLoaded(1);
		// After afterPluginLoaded the agent returns a new wrapper for the same function.
		assertNotSame(before, agent.getEnvParams("funcs", null).get("twice"));
	}
}
