/*
 * Declares an empty class in the same package, with no members.
 */
package test.dfc.DataSimulate;

public class TestCreatePhysicalData {
}
