/*
 * Tests EntityClassMgr on an in-memory H2 database prepared once by openDB, which also points the
 * FTP server path at a fresh temporary folder. newClass creates an unsaved model in the
 * com.telrito.dfc.entity package. Each test saves or creates that model through the manager, then
 * checks listing, lookup by name, instances and attribute types. getEntityClass returns the basic
 * entity class for a name it does not know, so the tests compare RDNs with the basic class to tell
 * a found class from a miss. All three tests share the database and the singleton, and each uses
 * different class names.
 */
package com.telrito.dfc.mgr.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

/**
 * Entity classes through EntityClassMgr as dfcImpl calls it (the GUI makes the model in the
 * com.telrito.dfc.entity package), on in-memory H2: create, list, new instance, dump and restore
 * the definition, delete; the basic class is not deleted.
 */
public class EntityClassMgrTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:entity_class;DB_CLOSE_DELAY=-1");
		// Set before initDB so that the setup already sees the temporary directory.
		MppContext.setString("com.project.FTPServer.path", java.nio.file.Files.createTempDirectory("ftp").toString());
		DBInitializer.initDB(false);
	}

	/**
	 * Looks up the RDN of the entity package and creates a model of that name in it. The model is
	 * not stored until the manager saves it.
	 */
	private static Model newClass(String name) throws Exception {
		String pkg = mdaMgr.getInstance().getPackageByName("com.telrito.dfc.entity").getRDN();
		return MDUtil.createModel(name, pkg);
	}

	@Test
	public void createListInstantiateDelete() throws Exception {
		EntityClassMgr mgr = EntityClassMgr.getInstance();
		Model base = mgr.getBaseEntityClass();
		List<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(MDUtil.createAttribute("owner", "String", null, "256", true));
		Model cls = mgr.saveEntityClass(newClass("OrderTable"), attrs);
		assertTrue(cls.getID() > 0);

		assertTrue(mgr.getAllEntityClass(false).contains(cls));
		// The list called with false leaves out the basic class. The name list holds a pair of the
		// class name and its name text.
		assertFalse(mgr.getAllEntityClass(false).contains(base));
		assertTrue(mgr.getAllEntityClassName(true).contains(new KeyValuePair("OrderTable", cls.getNameText())));
		assertEquals(cls.getRDN(), mgr.getEntityClass("OrderTable").getRDN());
		// A name with no class returns the basic class, not null.
		assertEquals(base.getRDN(), mgr.getEntityClass("NoSuchClass").getRDN());
		// newClass set no parent, yet the saved class inherits from the basic class, so the save
		// adds that inheritance.
		assertTrue(mdaMgr.getInstance().isInheritedFrom(cls.getRDN(), base.getRDN()));

		// A new instance carries the "owner" attribute declared on the class, and the same
		// attribute is listed among the class's attribute types.
		ManagedData mo = mgr.newEntityMo(cls);
		assertTrue(mo.getAllAttributeTypes().containsKey("owner"));
		boolean found = false;
		for (Attribute a : mgr.getEntityAttrTypes(cls.getRDN())) {
			found |= "owner".equals(a.getName());
		}
		assertTrue(found);

		// Deleting takes the class out of the list. Deleting the basic class throws, with
		// basic_entity in the message.
		mgr.deleteEntityClass(cls);
		assertFalse(mgr.getAllEntityClass(false).contains(cls));
		try {
			mgr.deleteEntityClass(base);
			fail("basic entity class deleted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("basic_entity"));
		}
	}

	@Test
	public void dumpAndRestoreDefinition() throws Exception {
		EntityClassMgr mgr = EntityClassMgr.getInstance();
		List<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(MDUtil.createAttribute("region", "String", null, "64", true));
		Model cls = mgr.createEntityClass(newClass("SalesTable"), attrs);

		// The definition is dumped as UTF-8 bytes before the delete, so it can still be imported
		// after the class is gone.
		byte[] dump = mdaMgr.getInstance().dumpModelToByte(cls, "UTF-8", true, false);
		mgr.deleteEntityClass(cls);
		// Once the class is deleted, the name resolves to the basic class again.
		assertEquals(mgr.getBaseEntityClass().getRDN(), mgr.getEntityClass("SalesTable").getRDN());

		// dfcImpl.restoreModeFromString
		mgr.importEntityClass(dump, false, false, true);
		Model back = mgr.getEntityClass("SalesTable");
		// The import brings back a class of its own under the old name, and that class keeps its
		// region attribute.
		assertFalse(back.getRDN().equals(mgr.getBaseEntityClass().getRDN()));
		boolean found = false;
		for (Attribute a : mgr.getEntityAttrTypes(back.getRDN())) {
			found |= "region".equals(a.getName());
		}
		assertTrue(found);
	}

	/** EntityClassMgrPanel.OnBtnAdd twice: each new class, renamed in the editor, gets its own class name. */
	@Test
	public void twoNewEntityClassesFromThePanel() throws Exception {
		EntityClassMgr mgr = EntityClassMgr.getInstance();
		for (String name : new String[] { "CustomerTable", "SupplierTable" }) {
			// Both models start with the same default name, as the panel gives them, and only
			// setName makes them differ. The last assertion checks that their full names differ
			// too.
			Model m = newClass("NewEntityClass");
			m.setName(name);
			mgr.saveEntityClass(m, new ArrayList<Attribute>());
		}
		Model customer = mgr.getEntityClass("CustomerTable");
		Model supplier = mgr.getEntityClass("SupplierTable");
		assertFalse(customer.getRDN().equals(mgr.getBaseEntityClass().getRDN()));
		assertFalse(supplier.getRDN().equals(mgr.getBaseEntityClass().getRDN()));
		assertFalse(customer.getFullName().equals(supplier.getFullName()));
	}
}
