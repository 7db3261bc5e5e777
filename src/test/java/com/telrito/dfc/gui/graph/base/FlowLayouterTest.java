/*
 * Checks placement by the layered flow layout and the card layout on small fixed graphs. Diamond
 * gives the layouter its graph through the two callbacks it asks for: a node's neighbours in
 * either direction, and a link object for each edge. That lets doLayoutOrg run without an editor.
 * The asserts test relative order, shared layers, centring and the offset, not exact coordinates.
 */
package com.telrito.dfc.gui.graph.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

/** Placement rules of the layered flow layout and of the card layout. */
public class FlowLayouterTest {

	/** A -> B, A -> C, B -> D, C -> D. */
	static class Diamond extends FlowLayouter {
		/**
		 * Cells are keyed by name; the layout result uses the same names as keys.
		 */
		final Map<String, DefaultCell> cells = new TreeMap<String, DefaultCell>();
		final String[][] edges = { { "A", "B" }, { "A", "C" }, { "B", "D" }, { "C", "D" } };

		Diamond() {
			for (String k : Arrays.asList("A", "B", "C", "D")) {
				DefaultCell c = new DefaultCell(k);
				c.setVertex(true);
				cells.put(k, c);
			}
		}

		/**
		 * With getTargets the edges starting at oneEnd give their ends; without it the edges
		 * ending there give their starts. For example, "D" with false gives B and C.
		 */
		@Override
		public Set<LayoutNode> getAnotherEnd(String oneEnd, boolean getTargets) {
			Set<LayoutNode> ret = new TreeSet<LayoutNode>();
			for (String[] e : edges)
				if (e[getTargets ? 0 : 1].equals(oneEnd))
					ret.add(cells.get(e[getTargets ? 1 : 0]));
			return ret;
		}

		@Override
		public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
			// The cast holds because every node Diamond hands out is a DefaultCell.
			return new DefaultLink((DefaultCell) src, (DefaultCell) dst);
		}
	}

	@Test
	public void targetsGoInLayersBelowTheRootAndLinksAreMade() {
		Diamond d = new Diamond();
		// Laid out from A following targets. The asserts below show 10 and 20 as the x and y of
		// the top-left corner, and a result keyed by cell name and by "source-target" for links.
		Map<String, LayoutNode> ret = d.doLayoutOrg(d.cells.get("A"), true, null, 10, 20, true);

		assertEquals(new TreeSet<String>(Arrays.asList("A", "B", "C", "D", "A-B", "A-C", "B-D", "C-D")), ret.keySet());
		LayoutNode a = ret.get("A"), b = ret.get("B"), c = ret.get("C"), dd = ret.get("D");
		assertEquals(b.getY(), c.getY(), 0.001);
		assertTrue(a.getY() < b.getY() && b.getY() < dd.getY());
		assertTrue(b.getX() < c.getX());
		// the root is centred over its layer, and the top-left corner is at the offset
		assertEquals(a.getX() + a.getWidth() / 2.0, (b.getX() + c.getX() + c.getWidth()) / 2.0, 0.001);
		assertEquals(10, Math.min(a.getX(), b.getX()), 0.001);
		assertEquals(20, a.getY(), 0.001);
	}

	@Test
	public void sourcesGoBeforeTheRootInHorizontalLayouts() {
		Diamond d = new Diamond();
		// Laid out from D following sources with the last flag false; A, then B, then D by
		// increasing x shows the layers running along x.
		Map<String, LayoutNode> ret = d.doLayoutOrg(d.cells.get("D"), false, null, 0, 0, false);

		assertTrue(ret.get("A").getX() < ret.get("B").getX());
		assertTrue(ret.get("B").getX() < ret.get("D").getX());
		assertEquals(ret.get("B").getX(), ret.get("C").getX(), 0.001);
		assertTrue(ret.containsKey("B-D") && ret.containsKey("A-C"));
	}

	@Test
	public void cardsPlaceCellsByLayerAndBranch() {
		DefaultCell root = new DefaultCell("r"), s0 = new DefaultCell("s0"), s1 = new DefaultCell("s1");
		LayoutCard card = new LayoutCard();
		card.addNumber(0);
		root.setLayoutCard(card);
		// Each child card is a clone of the root's [0] extended by its branch number: s1 gets [0,
		// 1] and s0 gets [0, 0].
		LayoutCard c1 = card.cloneCard();
		c1.addNumber(1);
		s1.setLayoutCard(c1);
		LayoutCard c0 = card.cloneCard();
		c0.addNumber(0);
		s0.setLayoutCard(c0);

		// The list is passed as root, s1, s0, so the s0-before-s1 x order asserted below comes
		// from the branch numbers, not from list order.
		Layouter.layoutCellsVertical(Arrays.asList(root, s1, s0), true, false, 0, 0);

		// sources (layer 2) come above the root, in branch order
		assertTrue(s0.getY() < root.getY());
		assertEquals(s0.getY(), s1.getY(), 0.001);
		assertTrue(s0.getX() < s1.getX());
		assertEquals(root.getCenterX(), (s0.getCenterX() + s1.getCenterX()) / 2, 0.001);
	}
}
