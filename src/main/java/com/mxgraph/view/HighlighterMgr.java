package com.mxgraph.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mxgraph.swing.mxGraphComponent;

/**
 * Holds the highlighters shown on a graph, in groups named by a type, so a group can be
 * removed at once.
 */
public class HighlighterMgr {
	private final BaseGraph graph;
	private final Map<String, List<mxHighlighter>> _groups = new HashMap<String, List<mxHighlighter>>();

	public HighlighterMgr(BaseGraph graph) {
		this.graph = graph;
	}

	/** A new (hidden) highlighter for the cell; null when the graph has no component yet. */
	public mxHighlighter createNewHighlighter(Object cell) {
		mxGraphComponent cmp = graph.getGraphComponent();
		return cmp == null ? null : new mxHighlighter(cmp, cell);
	}

	/** Shows the highlighters and adds them to the group of that type. */
	public void addHighlighters(String type, List<mxHighlighter> lst) {
		if (lst == null)
			return;
		List<mxHighlighter> group = _groups.computeIfAbsent(type, k -> new ArrayList<mxHighlighter>());
		for (mxHighlighter h : lst) {
			h.show();
			group.add(h);
		}
	}

	/** Hides and drops every highlighter of the type. */
	public void removeAll(String type) {
		List<mxHighlighter> group = _groups.remove(type);
		if (group != null)
			for (mxHighlighter h : group)
				h.hide();
	}
}
