/*
 * Exercises BaseMgr's enum store on in-memory H2: create, lookup by name and RDN, update by name,
 * delete, and the refusals for a duplicate name and a system enum. newEnum builds an unsaved enum
 * whose label is derived from its name. Both tests use the one singleton manager and database, and
 * they keep apart by using different enum names.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.main.DBInitializer;

/**
 * Enums through BaseMgr as dfcImpl.saveEnum/getEnumByName/deleteEnum call it, on in-memory H2.
 */
public class EnumSaveTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:enum_save;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	/**
	 * No ID is set, so a save treats the enum as new unless its name is stored already. For
	 * example, newEnum("colour", red, blue) gives the label "colour label" and two items.
	 */
	private static MDEnum newEnum(String name, EnumItem... items) throws Exception {
		MDEnum e = new MDEnum();
		e.setName(name);
		e.setLable(name + " label");
		e.setItemSet(new EnumItemSet(Arrays.asList(items)));
		return e;
	}

	@Test
	public void saveReadUpdateDelete() throws Exception {
		BaseMgr mgr = BaseMgr.getInstance();
		MDEnum saved = mgr.saveEnum(newEnum("colour", new EnumItem(1, "red", "Red"), new EnumItem(2, "blue", "Blue")), false);
		// A positive ID shows the save assigned one.
		assertTrue(saved.getID() > 0);

		MDEnum read = mgr.getEnumByName("colour");
		assertEquals(saved.getRDN(), read.getRDN());
		// getByValue finds an item by its number, so value 2 gives "blue".
		assertEquals("blue", read.getItemSet().getByValue(2).getName());
		assertEquals(saved.getRDN(), mgr.getEnumByRDN(saved.getRDN()).getRDN());

		// same name, no ID: the stored enum is updated in place
		MDEnum again = mgr.saveEnum(newEnum("colour", new EnumItem(3, "green", "Green")), false);
		assertEquals(saved.getID(), again.getID());
		read = mgr.getEnumByName("colour");
		// The update replaces the item set rather than merging it: red and blue are gone and only
		// green (3) remains.
		assertEquals(1, read.getItemSet().getItems().size());
		assertEquals("green", read.getItemSet().getByValue(3).getName());

		mgr.deleteEnum(read, false);
		assertNull(mgr.getEnumByName("colour"));
	}

	@Test
	public void saveAndDeleteRules() throws Exception {
		BaseMgr mgr = BaseMgr.getInstance();
		MDEnum first = mgr.saveEnum(newEnum("size", new EnumItem(1, "small", "S")), true);

		// a second enum (another ID) may not take the name
		MDEnum other = newEnum("size", new EnumItem(1, "big", "B"));
		// An ID 1000 past the stored one marks a different enum, so the shared name is a
		// duplicate, not an update.
		other.setID(first.getID() + 1000);
		try {
			mgr.saveEnum(other, true);
			fail("duplicate name saved");
		} catch (McException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Duplicate"));
		}
		// The refused save left the stored item unchanged.
		assertEquals("small", mgr.getEnumByName("size").getItemSet().getByValue(1).getName());

		// the stored system flag is kept on update, and a system enum is not deleted
		MDEnum sys = newEnum("sysEnum", new EnumItem(1, "a", "A"));
		sys.setSystemCore(true);
		sys = mgr.saveEnum(sys, true);
		MDEnum plain = newEnum("sysEnum", new EnumItem(1, "b", "B"));
		plain.setSystemCore(false);
		// Sent with the flag false, the result still reports true because the stored system flag
		// is kept.
		assertTrue(mgr.saveEnum(plain, true).isSystemCore());
		try {
			mgr.deleteEnum(mgr.getEnumByName("sysEnum"), true);
			fail("system enum deleted");
		} catch (McException unexpected) {
			throw unexpected;
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("system enum"));
		}
		// The refused delete left the enum in place.
		assertNotNull(mgr.getEnumByName("sysEnum"));
	}
}
