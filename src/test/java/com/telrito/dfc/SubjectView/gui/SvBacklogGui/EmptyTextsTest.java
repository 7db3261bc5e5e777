package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Empty texts the program sets on purpose, on in-memory H2: the backlog tree's "Global
 * Modified" entry (SvBacklogTreeView, used by the SVN commit panel) and a new agent's flow-centre
 * data source (the Create Agent dialog) are made; an object saved with such an empty text that its
 * model refuses is still refused.
 */
public class EmptyTextsTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:empty_texts;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfcutil.initDfcIntf(dfcImpl.getInstance());
	}

	@Test
	public void emptyTextsSetButNotSaved() throws Exception {
		assertEquals("", SvBacklogTreeView.VMO_NONE_BACKLOG.getUUID());
		assertEquals("", String.valueOf(new SshAgentMO().getFlowCenterDB().getDriverClass()));

		DevBacklog backlog = new DevBacklog();
		backlog.setTitle("item-1");
		backlog.setPDN(dfcImpl.getInstance().getDevRoot().getDN());
		backlog.setUUID("");
		try {
			dfcImpl.getInstance().createMo(backlog);
			fail("a backlog saved without its UUID");
		} catch (Exception expected) {
			Throwable t = expected;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			assertTrue(t.getMessage(), t.getMessage().contains("'uuid' is shorter than 1"));
		}
	}
}
