package com.telrito.dfc.gui.graph.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Places cells by their layout cards: the card's layer gives the row (or column), the order of
 * the cards within a layer gives the place in it.
 */
public class Layouter {

	/**
	 * Places every vertex that has a layout card; links and cells without a card stay. Layer 1
	 * comes first when blTop2Bottom, last otherwise; layers run down (vertical) or right. Each
	 * layer is centred on the widest one and the layout starts at (x, y).
	 */
	public static void layoutCellsVertical(Collection<DefaultCell> allCells, boolean blLayoutVertical, boolean blTop2Bottom, double x, double y) {
		Map<Integer, List<DefaultCell>> layers = new TreeMap<Integer, List<DefaultCell>>();
		int maxLayer = 0, maxCount = 0;
		for (DefaultCell cell : allCells) {
			if (cell.isEdge() || cell.getLayoutCard() == null)
				continue;
			int iLayer = cell.getLayoutCard().getLayer();
			layers.computeIfAbsent(iLayer, k -> new ArrayList<DefaultCell>()).add(cell);
			maxLayer = Math.max(maxLayer, iLayer);
		}
		for (List<DefaultCell> lst : layers.values()) {
			lst.sort((a, b) -> a.getLayoutCard().compareTo(b.getLayoutCard()));
			maxCount = Math.max(maxCount, lst.size());
		}
		for (Map.Entry<Integer, List<DefaultCell>> e : layers.entrySet()) {
			int iLayer = e.getKey();
			List<DefaultCell> lst = e.getValue();
			double main = ((blTop2Bottom ? iLayer - 1 : maxLayer - iLayer) + 0.5) * FlowLayouter.LAYER_GAP;
			for (int i = 0; i < lst.size(); i++) {
				DefaultCell cell = lst.get(i);
				double cross = (i + (maxCount - lst.size()) / 2.0 + 0.5) * FlowLayouter.NODE_GAP;
				double cx = x + (blLayoutVertical ? cross : main);
				double cy = y + (blLayoutVertical ? main : cross);
				cell.setX(cx - cell.getWidth() / 2.0);
				cell.setY(cy - cell.getHeight() / 2.0);
			}
		}
	}
}
