/*
 * Groups tests for a text-runner launch; suite holds only TestCreatePIMPSM, whose exit call ends
 * the JVM after a successful run.
 */
package com.telrito.dfc.test;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class TestDFCAll extends TestCase
{
	/**
	 * 测试使用
	 */
	public void testAll(){
		assertNotNull("test");
	}
	
	/**
	 * 加入所有关联的测试类
	 */
	public static TestSuite suite() {
		return new TestSuite(TestCreatePIMPSM.class);
	}
	public static void main (String[] args) {
		TestRunner.run (suite());
	}
	
}
