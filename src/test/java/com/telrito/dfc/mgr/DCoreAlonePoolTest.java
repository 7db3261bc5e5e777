package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The cache of the daily flow that the data simulator TestPrintCoreCache prints, on in-memory H2:
 * pools with no relation are counted alone, and only the end of the chain is the last layer.
 */
public class DCoreAlonePoolTest {

	@Test
	public void unlinkedPoolsAreAlone() throws Exception {
		FixedFlowJobTest.openDB(); // a JVM of its own: the H2 database in memory is new
		dfcImpl dfc = FixedFlowJobTest.dfc;
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String entry = FixedFlowJobTest.pool(day, "Entry"), d1 = FixedFlowJobTest.pool(day, "d1");
		String d2 = FixedFlowJobTest.pool(day, "d2"), exit = FixedFlowJobTest.pool(day, "Exit");
		FixedFlowJobTest.pool(day, "P1");
		FixedFlowJobTest.pool(day, "P2");
		dfc.createDCoreRelation(day, entry, d1);
		dfc.createDCoreRelation(day, d1, d2);
		dfc.createDCoreRelation(day, d2, exit);

		assertEquals("Alone Nodes : 2\nLast Layer : 1", dfc.getDCoreCache(day).printString());
		// as a started server reads it: the cache loaded again from the database
		dfc.reloadDCoreCache(day);
		assertEquals("Alone Nodes : 2\nLast Layer : 1", dfc.getDCoreCache(day).printString());
	}
}
