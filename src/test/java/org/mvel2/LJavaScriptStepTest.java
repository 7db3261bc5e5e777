package org.mvel2;

import static org.junit.Assert.assertEquals;

import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The LJava script step (T_LJavaScript) run on MVEL with LJava. */
public class LJavaScriptStepTest {

	/** An LJava script step reads its input rows from the context, traces and returns its output. */
	@Test
	public void scriptStepRunsOnInputRows() throws Exception {
		final List<String> traced = new ArrayList<String>();
		TRuntimeContext rc = new TRuntimeContext();
		rc.putParam("rows", Arrays.asList(LJavaTest.row("a", 2), LJavaTest.row("b", 5), LJavaTest.row("c", 7)));
		rc.putParam("$TRACE_LISTENER$", (TraceListener) traced::add);
		rc.putGlobalParam("minQty", 3);

		T_LJavaScript step = new T_LJavaScript();
		step.setScript("step1", T_LJavaScript.m_sDefaultImport + "\n"
				+ "List out = new ArrayList();\n"
				+ "for (Map r : rows) {\n"
				+ "  if (r.qty >= minQty) { out.add(r.name + '=' + r.qty); trace('kept ' + r.name); }\n"
				+ "}\n"
				+ "return out;", false);
		step.excute(rc);

		assertEquals(Arrays.asList("b=5", "c=7"), step.getOutputDP().getTotalResult());
		assertEquals(Arrays.asList("kept b", "kept c"), traced);
	}

}
