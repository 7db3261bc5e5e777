/*
 * Checks that the stylesheet loaded by FreeGraphEditor holds the entity styles, and that a link
 * with its style initialised draws top to bottom in the default line colour. It also checks that
 * the model finds cells by key: a vertex by its name, and a link by its two end names joined with
 * a dash.
 */
package com.mxgraph.swing.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

import com.mxgraph.view.BaseGraph;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;

/** The shared stylesheet and the project graph's lookups. */
public class GraphStyleTest {

	@Test
	public void styleFileGivesTheNamedLinkStyles() {
		BaseGraph graph = new BaseGraph();
		FreeGraphEditor.loadStyle(graph.getStylesheet());
		assertNotNull(graph.getStylesheet().getStyles().get("entity"));
		assertNotNull(graph.getStylesheet().getStyles().get("entityV"));

		DefaultCell a = new DefaultCell("a"), b = new DefaultCell("b");
		a.setVertex(true);
		b.setVertex(true);
		graph.addCells(new Object[] { a, b });
		DefaultLink link = new DefaultLink(a, b);
		// Without this call the link would carry no style, and the edge style and colour checks
		// would have nothing to find.
		link.initCellStyle(true);
		graph.addCell(link);

		Map<String, Object> style = graph.getCellStyle(link);
		assertEquals("topToBottomEdgeStyle", style.get("edgeStyle"));
		assertEquals(DefaultLink.DEFAULT_LINE_COLOR, style.get("strokeColor"));
		assertSame(b, graph.getModel().getCellByKey("b"));
		// The link's key joins its end keys with a dash, so a and b give "a-b".
		assertSame(link, graph.getModel().getCellByKey("a-b"));
	}
}
