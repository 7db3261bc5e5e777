/*
 * Tests CDaoCenterService against an in-memory H2 database. It inserts two rows of an annotated
 * entity, lists them at the root and under their class with and without a condition, and updates a
 * field on both rows by UUID. It then updates one row through a field matcher so that only the
 * matched column is written.
 */
package com.cdao.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cdao.dto.CPager;
import com.cdao.model.CDimension;
import com.cdao.model.CDoModel;
import com.cdao.model.type.Password;
import com.telrito.ms.cmn.DtoIntf;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;

public class CDaoCenterServiceTest {

	/**
	 * The test entity maps three columns onto CDimension's own fields; the Password column checks
	 * that a custom type round-trips.
	 */
	@Table("t_cdao_test_agent")
	public static class TestAgent extends CDimension {
		private static final long serialVersionUID = 1L;
		@Column
		public String name;
		@Column
		public Integer loading;
		@Column
		public Password pwd;
	}

	/** Rows of an annotated entity are stored, listed under their class, updated in batch and by matched fields. */
	@Test
	public void entityRowsThroughTheCentre() throws Exception {
		SimpleDataSource ds = new SimpleDataSource();
		ds.setDriverClassName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the data
		// stays for the whole test.
		ds.setJdbcUrl("jdbc:h2:mem:cdao1;DB_CLOSE_DELAY=-1");
		ds.setUsername("sa");
		ds.setPassword("");
		CDaoCenterService svc = new CDaoCenterService(new NutDao(ds));
		TestAgent a = new TestAgent();
		a.setCode("ws://127.0.0.1:9001");
		a.name = "a";
		a.loading = 1;
		a.pwd = new Password("s3cret");
		svc.insertDo(a);
		TestAgent b = new TestAgent();
		b.name = "b";
		svc.insertDo(b);
		// The insert fills in the UUID on the object passed in; b is inserted without a code.
		assertNotNull(a.getUuid());

		List<DtoIntf> root = svc.cqueryChildDo(null, null, null);
		// With no class name, the query lists the stored classes as CDoModel entries, and the
		// entity's class is expected first.
		assertEquals(TestAgent.class.getName(), ((CDoModel) root.get(0)).getFullClassName());
		// The pager starts at 0 with size 100, room for both rows; the condition on name narrows
		// the list to b alone.
		assertEquals(2, svc.cqueryChildDo(TestAgent.class.getName(), null, new CPager(0, 100)).size());
		assertEquals(1, svc.cqueryChildDo(TestAgent.class.getName(), Cnd.where("name", "=", "b"), new CPager(0, 100)).size());

		// Sets loading to 7 on both rows, chosen by their UUIDs.
		svc.updateDos(TestAgent.class.getName(), new HashSet<String>(java.util.Arrays.asList(a.getUuid(), b.getUuid())),
				Collections.<String, Object>singletonMap("loading", 7));
		TestAgent readA = svc.getDao().fetch(TestAgent.class, a.getUuid());
		assertEquals(Integer.valueOf(7), readA.loading);
		// The Password column reads back as the same text it was written with.
		assertEquals("s3cret", readA.pwd.getPassword());

		readA.loading = 9;
		readA.name = "changed";
		// Only "loading" matches the filter, so the row gets 9 while the changed name is not
		// written and stays "a".
		svc.getDao().update(readA, FieldFilter.create(TestAgent.class, CDaoUtil.createFieldMatcher("loading")));
		TestAgent again = svc.getDao().fetch(TestAgent.class, a.getUuid());
		assertEquals(Integer.valueOf(9), again.loading);
		assertEquals("a", again.name);
		// The entity's time is expected to be set once it has been stored.
		assertTrue(again.getTime() > 0);
	}
}
