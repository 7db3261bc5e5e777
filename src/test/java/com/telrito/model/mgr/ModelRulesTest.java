/*
 * Checks the rules the model layer keeps, over one in-memory H2 model database opened once for the
 * class. DNParser builds RDNs such as DCoreRoot=7, joins them into DNs with ';' and splits them
 * again; MDUtil nests distinguishing strings; setters check ranges, types, lengths and attribute
 * names. MDMgrConn refuses a second object with the same PDN and name, lets a listener refuse a
 * create, and reads through OR filters and child counts. Further tests define at run time a model
 * that inherits NamedMO, export and import objects as XML, write and replay a version file, and
 * check that a missing licence file is refused.
 */
package com.telrito.model.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.DNParser;
import com.telrito.lc.LcMgr;
import com.telrito.lc.LicenseException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.model.ModelMgr;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import com.telrito.model.mgr.event.listener.DefaultMDListenerSet;
import com.telrito.model.mgr.event.listener.MDEventListenerMgr;
import com.telrito.model.utils.LcUserUtil;
import com.telrito.model.versionTrans.AbsVersionLoadNotify;
import com.telrito.model.versionTrans.VersionActionInfo;
import com.telrito.model.versionTrans.VersionControlImpl;
import com.telrito.model.versionTrans.VersionLoadNotify;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;

/**
 * The rules the model layer rests on: DN format, distinguishing IDs, value checks, unique indexes,
 * refused changes rolled back, filters, and the licence refusal without a licence.
 */
public class ModelRulesTest {

	@BeforeClass
	public static void openDB() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the database for the whole class, so rows one test commits are
		// seen by the next.
		DBInitializer.initDB("org.h2.Driver", "jdbc:h2:mem:mdrules;DB_CLOSE_DELAY=-1", "sa", "", true);
	}

	@Test
	public void dnFormat() {
		// makeRDN joins table name and id, as in DCoreQueue=42; a DN from an empty parent is the
		// RDN alone, so dn is DCoreRoot=7;DCoreQueue=42.
		String rdn = DNParser.makeRDN("DCoreQueue", 42);
		String dn = DNParser.makeDN(DNParser.makeDN("", "DCoreRoot=7"), rdn);
		assertEquals("DCoreRoot=7;DCoreQueue=42", dn);
		// getRDN takes the last part and getPDN all before it, empty for a lone RDN; getRootRDN
		// takes the first part, and getID and getTableName read the last part's number and name.
		assertEquals(rdn, DNParser.getRDN(dn));
		assertEquals("DCoreRoot=7", DNParser.getPDN(dn));
		assertEquals("", DNParser.getPDN(rdn));
		assertEquals("DCoreRoot=7", DNParser.getRootRDN(dn));
		assertEquals(42, DNParser.getID(dn));
		assertEquals("DCoreQueue", DNParser.getTableName(dn));
		assertEquals(Arrays.asList("DCoreRoot=7", rdn), DNParser.getRdnList(dn));
		// The model RDN of DCoreQueue=42 has id 0, and the object's RDN starts with the prefix
		// derived from it.
		String model = DNParser.getModelRDN(rdn);
		assertTrue(DNParser.isModelRDN(model));
		assertTrue(rdn.startsWith(DNParser.getRDNPrefixByModel(model)));
		assertEquals(0, DNParser.getID(model));
		// A negative id is not valid.
		assertFalse(DNParser.isIDValid(-3));
	}

	@Test
	public void distinguishingIdNestsParents() {
		// The parent's whole distinguishing string is nested as one value of the child's.
		String parent = MDUtil.makeDistingualish("a.Flow", Arrays.asList("", "f#1"), Arrays.asList(true, false));
		String child = MDUtil.makeDistingualish("a.Pool", Arrays.asList(parent, "p1"), Arrays.asList(true, false));
		// queryDistingualish splits only the outer level, so the parent string comes back intact
		// and splits again into its class, an empty part and f#1.
		List<String> parts = MDUtil.queryDistingualish(child);
		assertEquals(Arrays.asList("a.Pool", parent, "p1"), parts);
		assertEquals(Arrays.asList("a.Flow", "", "f#1"), MDUtil.queryDistingualish(parts.get(1)));
	}

	@Test
	public void valuesAreCheckedAgainstTheirTypes() throws Exception {
		DCoreQueue q = new DCoreQueue();
		// 1000 is accepted as the top of the range; 1001 throws McValidationException and leaves
		// the value at 1000.
		q.setMaxRunSize(1000);
		try {
			q.setMaxRunSize(1001);
			fail("above the range 0..1000");
		} catch (McValidationException expected) {
			assertEquals(1000, q.getMaxRunSize());
		}
		try {
			// A string that is not a number is refused through setAttribute by the same check.
			q.setAttribute(DCoreQueue.attr_MaxRunSize, "many");
			fail("not a number");
		} catch (McValidationException expected) {
			// refused
		}
		try {
			// A name one char longer than QUEUE_NAME_LENGTH, built from a char array of that size
			// with every char replaced by x, is refused.
			q.setQueueName(new String(new char[DCoreQueue.QUEUE_NAME_LENGTH + 1]).replace('\0', 'x'));
			fail("name too long");
		} catch (McValidationException expected) {
			// refused
		}
		try {
			// An unknown attribute name throws McValidationException as well.
			q.setAttribute("noSuchAttribute", 1);
			fail("unknown attribute");
		} catch (McValidationException expected) {
			// refused
		}
	}

	@Test
	public void uniqueIndexAndVetoRollBack() throws Exception {
		String cls = MDUtil.getClassNameForMo(DCoreQueue.class);
		MDMgrConn conn = new MDMgrConn();
		try {
			DCQueueGroup g = new DCQueueGroup();
			g.setName("g");
			// The group's DN becomes the queue's PDN.
			String gdn = conn.getDN(conn.createMO(g).getRDN());
			DCoreQueue q = new DCoreQueue();
			q.setPDN(gdn);
			q.setQueueName("same");
			conn.createMO(q);
			try {
				// Creating the same queue again with the same PDN and name is refused by the
				// unique index.
				conn.createMO(q);
				fail("same PDN and name");
			} catch (McValidationException expected) {
				// unique index (PDN, name)
			}
			// The clone with an empty PDN forms a new (PDN, name) pair, so it is accepted.
			DCoreQueue other = (DCoreQueue) q.clone();
			other.setPDN("");
			conn.createMO(other);
			conn.commit();
			// Both queues are found by the name same; they differ only in PDN.
			assertEquals(2, conn.getMOList(cls, new NameValuePair<String>("name", "same")).size());
			List<NameValuePair> or = new ArrayList<NameValuePair>();
			or.add(new NameValuePair<String>("PDN", gdn));
			or.add(new NameValuePair<String>("name", "none"));
			// OR filter: PDN gdn matches one queue and name none matches nothing, so one in all.
			assertEquals(1, conn.getMOList(cls, new OrOPNameValue(or)).size());
			// getChildCount counts the one queue under the group.
			assertEquals(1, conn.getChildCount(gdn, cls, null, false, null, null));

			DefaultMDListenerSet set = new DefaultMDListenerSet();
			// A false return from afterCreate refuses the create, which reaches the caller as
			// McValidationException; this listener returns false only for the name vetoed.
			set.add(DCoreQueue.class, new DefaultChangeListener() {
				@Override
				public boolean afterCreate(MDDataEvent evt) {
					return !"vetoed".equals(evt.getSourceMO().getName());
				}
			});
			MDEventListenerMgr.addListenerSet(set);
			try {
				DCoreQueue v = new DCoreQueue();
				v.setQueueName("vetoed");
				conn.createMO(v);
				fail("refused by the listener");
			} catch (McValidationException expected) {
				// The refused create is rolled back; the check below shows no queue named vetoed
				// is left.
				conn.rollback();
			} finally {
				// The set is removed in finally so its refusal does not reach later tests.
				MDEventListenerMgr.removeListenerSet(set);
			}
			assertEquals(0, conn.getMOList(cls, new NameValuePair<String>("name", "vetoed")).size());
		} finally {
			conn.close();
		}
	}

	@Test
	public void modelDefinedAtRunTimeInheritsASystemModel() throws Exception {
		MDMgrConn conn = new MDMgrConn();
		try {
			// Defines test.pim.Customer with two attributes, city and age, age with the bounds 0
			// and 150, as the refused 151 shows below.
			ModelMgr mm = conn.getModelMgr();
			List<Attribute> attrs = new ArrayList<Attribute>();
			attrs.add(MDUtil.createAttribute("city", "String", null, "20", true));
			attrs.add(MDUtil.createAttribute("age", "Integer", "0", "150", true));
			MDBase sample = mm.createModel(MDUtil.createModel("test.pim.Customer", ""), attrs);
			String modelRdn = sample.getModelRDN();
			// baseRdn is the model RDN of the NamedMO system model, looked up by its class name.
			String baseRdn = mm.getMOIDByClassName(MDUtil.getClassNameForMo(NamedMO.class));
			// An inheritance relationship from the new model to NamedMO, under the root, makes
			// isInheritedFrom true once committed.
			conn.createMO(MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), modelRdn, baseRdn,
					RootMD.getInstance().getRDN()));
			conn.commit();
			assertTrue(mm.isInheritedFrom(modelRdn, baseRdn));

			// An instance of the new model is a NamedMO, so its name is set through that class and
			// the new attributes through setAttribute.
			ManagedData c = mm.newMOInstanceByClassName("test.pim.Customer");
			assertTrue(c instanceof NamedMO);
			((NamedMO) c).setName("c1");
			c.setAttribute("city", "Lyon");
			// The string 42 is accepted for the Integer attribute and read back later as 42; 151
			// is above the bound and refused.
			c.setAttribute("age", "42");
			try {
				c.setAttribute("age", 151);
				fail("above the range of the attribute");
			} catch (McValidationException expected) {
				// refused
			}
			String rdn = conn.createMO(c).getRDN();
			conn.commit();

			ManagedData back = conn.getMO(rdn);
			assertEquals("test.pim.Customer", back.getClassName());
			assertEquals(42, back.getAttribute("age").toInt().intValue());
			// Querying the base class NamedMO by the name c1 finds the Customer object, with its
			// city value, so objects of the derived model are read through their base.
			List<ManagedData> viaBase = conn.getMOList(MDUtil.getClassNameForMo(NamedMO.class),
					new NameValuePair<String>("name", "c1"), null, true, 0, 10, null, null);
			assertEquals(1, viaBase.size());
			assertEquals("Lyon", viaBase.get(0).getAttribute("city").toString());
		} finally {
			conn.close();
		}
	}

	@Test
	public void xmlExportAndImportKeepValues() throws Exception {
		File dir = Files.createTempDirectory("mdxml").toFile();
		MDMgrConn conn = new MDMgrConn();
		try {
			DCQueueGroup g = new DCQueueGroup();
			g.setName("exported");
			g = (DCQueueGroup) conn.createMO(g);
			DCoreQueue q = new DCoreQueue();
			q.setPDN(g.getRDN());
			// The name holds XML special characters and a non-ASCII letter, so the dump and
			// restore must keep them through escaping and encoding.
			q.setQueueName("q<&>\u00e9");
			q.setMaxRunSize(7);
			q = (DCoreQueue) conn.createMO(q);
			String file = new File(dir, "mos.xml").getPath();
			List<ManagedData> mos = new ArrayList<ManagedData>();
			mos.add(q);
			// Only q is written to the file, in UTF-8.
			BackupUtil.dumpDatasToFile(conn, file, mos, "UTF-8", true);
			// q is deleted first so that the restore creates it again.
			conn.deleteMO(q.getRDN());

			// The restore returns the RDNs of the objects it created, and the one here keeps q's
			// RDN.
			List<String> rdns = BackupUtil.restoreDatasFromFile(conn, MDUtil.getClassNameForMo(DCoreQueue.class), file,
					false);
			assertEquals(Arrays.asList(q.getRDN()), rdns);
			DCoreQueue back = (DCoreQueue) conn.getMO(q.getRDN());
			assertEquals("q<&>\u00e9", back.getName());
			assertEquals(7, back.getMaxRunSize());
			// The restored queue's PDN equals the group's DN.
			assertEquals(conn.getDN(g.getRDN()), back.getPDN());
			// Nothing this test created is committed; rollback ends its work.
			conn.rollback();
		} finally {
			conn.close();
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	@Test
	public void versionFileReplaysChanges() throws Exception {
		File dir = Files.createTempDirectory("mdver").toFile();
		String cls = MDUtil.getClassNameForMo(DCQueueGroup.class);
		MDMgrConn conn = new MDMgrConn(true);
		try {
			// The changes on this connection are recorded under the requirement item REQ-1, which
			// the queries below select.
			conn.setRequirementItem("REQ-1");
			DCQueueGroup g = new DCQueueGroup();
			g.setName("v1");
			g = (DCQueueGroup) conn.createMO(g);
			g.setName("v2");
			conn.updateMO(g);
			conn.commit();
			assertTrue(VersionControlImpl.getInstance().queryRequirementItemFromVersionMO().contains("REQ-1"));
			// The create and the rename are one change each, so REQ-1 holds 2 changes for this
			// class.
			assertEquals(2, VersionControlImpl.getInstance()
					.queryChangeList(Arrays.asList("REQ-1"), Arrays.asList(cls), null, null, 0, 10).getTotalCount());

			// The file with REQ-1's changes is written into dir and its path returned;
			// clearVersionDB then removes those records.
			String file = VersionControlImpl.getInstance().saveVersionFile(null, conn, Arrays.asList("REQ-1"), dir);
			VersionControlImpl.getInstance().clearVersionDB(null, conn, Arrays.asList("REQ-1"));
			// With versions off the delete adds no change record, and the group is then gone.
			conn.setVersionEnable(false);
			conn.deleteMO(g.getRDN());
			conn.commit();
			assertFalse(conn.isExistsMO(g.getRDN()));

			final List<String> users = new ArrayList<String>();
			// setNotify returns the notify it replaces, which the finally puts back; the new one
			// records the user given for each object created during the load.
			VersionLoadNotify old = VersionControlImpl.getInstance().setNotify(new AbsVersionLoadNotify() {
				@Override
				public void notifyBeforeCreatedData(MDMgrConn c, ManagedData mo, String distName, String user) {
					users.add(user);
				}
			});
			// This user name is what the notify must receive.
			VersionActionInfo info = new VersionActionInfo();
			info.setUserName("alice");
			try {
				// Replaying the file creates the group again under its old RDN with its last name,
				// v2, and the notify hears one create with the given user.
				VersionControlImpl.getInstance().loadVersionBytes(null, conn, Files.readAllBytes(new File(file).toPath()),
						dir, info);
			} finally {
				VersionControlImpl.getInstance().setNotify(old);
			}
			conn.commit();
			assertEquals("v2", conn.getMO(g.getRDN()).getName());
			assertEquals(Arrays.asList("alice"), users);
			new File(file).delete();
		} finally {
			conn.close();
			dir.delete();
		}
	}

	@Test
	public void noLicenceRefuses() throws Exception {
		File dir = Files.createTempDirectory("nolic").toFile();
		String old = System.getProperty("license.file");
		// Points the licence file at a path in an empty temp directory, so it cannot be found.
		System.setProperty("license.file", new File(dir, "missing.lic").getPath());
		try {
			// Reloading without the file must throw LicenseException.
			LcMgr.getInstance().reload();
			fail("no licence file");
		} catch (LicenseException expected) {
			// refused
		}
		try {
			// Reading a limit without a licence throws too, with the missing path in its message.
			LcUserUtil.getSystemInfo().getMaxCDRs();
			fail("no licence, no limits");
		} catch (LicenseException expected) {
			assertTrue(expected.getMessage().contains("missing.lic"));
		} finally {
			// Puts the property back as it was, clearing it if it was unset, so later tests see
			// the same setting.
			if (old == null) {
				System.clearProperty("license.file");
			} else {
				System.setProperty("license.file", old);
			}
			dir.delete();
		}
	}
}
