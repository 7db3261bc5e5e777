/*
 * JUnit 3 entry point whose suite runs only the tests of TestCreatePIMPSM. testAll here is not
 * part of that suite and only asserts that a literal is non-null.
 */
package test.dfc.DataSimulate;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class TestDFCAll extends TestCase
{
    public void testAll()
    {
        assertNotNull("test");
    }

    public static TestSuite suite()
    {
        return new TestSuite(TestCreatePIMPSM.class);
    }

    public static void main(String[] args)
    {
        TestRunner.run(suite());
    }
}
