package com.telrito.dfc.mgr.importExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The formulas of the relation import templates, as readFormula gives each row to the Formula:
 * the compared side's names are the lefts, the others the rights, and each operator stays itself.
 */
public class DataUtilFormulaTest {

	@Test
	public void templateFormulasParse() throws Exception {
		DataUtil.Formula formula = new DataUtil.Formula();
		formula.setExpression("a<=b");
		assertEquals("a<=b", formula.getExpression());
		assertEquals("[a]", formula.getLefts().toString());
		assertEquals("[b]", formula.getRights().toString());
		formula.setExpression("c>=d");
		assertEquals("c>=d", formula.getExpression());
		assertEquals("[c]", formula.getLefts().toString());
		formula.setExpression("A+B=C*2");
		assertEquals("[A, B]", formula.getLefts().toString());
		assertEquals("[C]", formula.getRights().toString());

		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(buf, true));
		try {
			DataUtil.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(buf.toString(), buf.toString().contains("[CB1020]\n[CB1021, CB1022, CB1023]"));
	}
}
