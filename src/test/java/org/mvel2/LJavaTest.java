/*
 * Checks the LJava script runtime on MVEL. Each script is compiled with
 * compileExpression_WithoutOptimize against a ParserContext, whose source file name labels the
 * run, and then executed over a map of variables. The tests cover scripts that read their
 * variables and call trace, error texts that carry the failing line, $ALL_PARAMS$ and
 * getCurrentRunInfo, getLastToken, and how OpTime splits and formats a fixed time.
 */
package org.mvel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mvel2.ast.AssignmentNode;
import org.mvel2.ast.BinaryOperation;

public class LJavaTest {

	/**
	 * Builds one input row that scripts read as r.name and r.qty. It is package-visible so that
	 * LJavaScriptStepTest builds its rows the same way.
	 */
	static Map<String, Object> row(String name, int qty) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("name", name);
		row.put("qty", qty);
		return row;
	}

	/** A script runs on input rows: it reads them from its variables, traces and returns its output. */
	@Test
	public void scriptRunsOnInputRows() {
		final List<String> traced = new ArrayList<String>();
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("rows", Arrays.asList(row("a", 2), row("b", 5), row("c", 7)));
		vars.put("minQty", 3);
		// The trace listener is handed over as an ordinary variable under this key. Each trace
		// call in the script adds its text to the list, so the list records the calls in order.
		vars.put("$TRACE_LISTENER$", (TraceListener) traced::add);
		ParserContext ctx = new ParserContext();
		ctx.setSourceFile("rowsSrc");
		// With rows a=2, b=5 and c=7 and minQty 3, row a fails the check and b and c pass, giving
		// ["b=5", "c=7"] and two trace lines.
		Object out = LJava.executeExpression(LJava.compileExpression_WithoutOptimize("import java.util.*;\n"
				+ "List out = new ArrayList();\n"
				+ "for (Map r : rows) {\n"
				+ "  if (r.qty >= minQty) { out.add(r.name + '=' + r.qty); trace('kept ' + r.name); }\n"
				+ "}\n"
				+ "return out;", ctx), vars);
		assertEquals(Arrays.asList("b=5", "c=7"), out);
		assertEquals(Arrays.asList("kept b", "kept c"), traced);
	}

	/**
	 * Runs a script with an empty variable map, so every name it reads must be assigned in the
	 * script itself.
	 */
	static Object run(String script) {
		ParserContext ctx = new ParserContext();
		ctx.setSourceFile("errSrc");
		return LJava.executeExpression(LJava.compileExpression_WithoutOptimize(script, ctx), new HashMap());
	}

	/** A run-time error names the failure and the line the script was at; a compile error names the operator. */
	@Test
	public void errorMessages() {
		try {
			run("a = null;\nb = a.length();");
			fail();
		} catch (CompileException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("null parent"));
			assertTrue(exp.getMessage(), exp.getMessage().contains("[Line: 2"));
		}
		try {
			run("x = 1 +* 2;");
			fail();
		} catch (CompileException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("illegal use of operator: *"));
		}
	}

	/** $ALL_PARAMS$ is the variable map, the run's line is kept per context, and the last token of a compiled text is found. */
	@Test
	public void scriptRules() {
		ParserContext ctx = new ParserContext();
		ctx.setSourceFile("rules");
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("k", 4);
		// $ALL_PARAMS$ holds only k, so n is 1 and the last expression gives 1 * 4 = 4.
		Object r = LJava.executeExpression(LJava.compileExpression_WithoutOptimize("n = $ALL_PARAMS$.size();\nn * k", ctx), vars);
		assertEquals(4, r);
		// After the run, the context reports its source name and the last line reached, 2. A
		// context that never ran gives null.
		assertEquals("rules : 2", LJava.getCurrentRunInfo(ctx));
		assertNull(LJava.getCurrentRunInfo(new ParserContext()));

		// For a single comparison the last node is the BinaryOperation itself. For two statements
		// it is the final assignment y = x + 1.
		assertTrue(LJava.getLastToken(MVEL.compileExpression("a >= b", new ParserContext())) instanceof BinaryOperation);
		assertTrue(LJava.getLastToken(MVEL.compileExpression("x = 1;\ny = x + 1", new ParserContext())) instanceof AssignmentNode);
	}

	@Test
	public void opTimePartsAndTexts() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// clear() zeroes every field, including milliseconds, so two OpTimes built from this time
		// are equal. Calendar months count from zero, yet getMonth returns 2 for February.
		cal.set(2024, Calendar.FEBRUARY, 9, 7, 5, 3);
		OpTime t = new OpTime(cal.getTimeInMillis());
		assertEquals(Arrays.asList(2024, 2, 9, 7, 5, 3),
				Arrays.asList(t.getYear(), t.getMonth(), t.getDay(), t.getHour(), t.getMinute(), t.getSecond()));
		assertEquals("20240209", t.toDate());
		assertEquals("2024-02-09", t.toDate(true));
		// toDateHour keeps the hour and always writes the minutes as 00, so 07:05 becomes 07:00.
		assertEquals("2024-02-09 07:00", t.toDateHour());
		assertEquals("20240209070503", t.toDateTime());
		assertEquals("2024-02-09 07:05:03", t.toDateTime(true));
		assertEquals(t, new OpTime(cal.getTimeInMillis()));
	}
}
