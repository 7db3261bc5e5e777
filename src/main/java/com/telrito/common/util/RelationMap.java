package com.telrito.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Directed relations between named nodes. The sources of a node have a relation to it; its
 * targets are the nodes it has a relation to.
 */
public class RelationMap {
	private final Map<String, Set<String>> _src2Tgt = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> _tgt2Src = new HashMap<String, Set<String>>();

	public synchronized void addRelation(String src, String dst) {
		addRelation_Unsafe(src, dst);
	}

	/** addRelation without taking the lock, for callers that hold it. */
	public void addRelation_Unsafe(String src, String dst) {
		_src2Tgt.computeIfAbsent(src, k -> new TreeSet<String>()).add(dst);
		_tgt2Src.computeIfAbsent(dst, k -> new TreeSet<String>()).add(src);
	}

	public synchronized void removeRelation(String src, String dst) {
		remove(_src2Tgt, src, dst);
		remove(_tgt2Src, dst, src);
	}

	private static void remove(Map<String, Set<String>> map, String key, String v) {
		Set<String> s = map.get(key);
		if (s != null) {
			s.remove(v);
			if (s.isEmpty())
				map.remove(key);
		}
	}

	/** Removes the node with all its relations. */
	public synchronized void removeOneNode(String node) {
		for (String t : getTarget(node))
			remove(_tgt2Src, t, node);
		for (String s : getSource(node))
			remove(_src2Tgt, s, node);
		_src2Tgt.remove(node);
		_tgt2Src.remove(node);
	}

	public synchronized void clearAll() {
		_src2Tgt.clear();
		_tgt2Src.clear();
	}

	public synchronized boolean containsRelation(String src, String dst) {
		Set<String> s = _src2Tgt.get(src);
		return s != null && s.contains(dst);
	}

	/** The nodes with a relation to the node (a copy; empty when none). */
	public synchronized Set<String> getSource(Object node) {
		Set<String> s = _tgt2Src.get(node);
		return s == null ? new TreeSet<String>() : new TreeSet<String>(s);
	}

	/** The nodes the node has a relation to (a copy; empty when none). */
	public synchronized Set<String> getTarget(Object node) {
		Set<String> s = _src2Tgt.get(node);
		return s == null ? new TreeSet<String>() : new TreeSet<String>(s);
	}

	public synchronized int getSourceCount(String node) {
		Set<String> s = _tgt2Src.get(node);
		return s == null ? 0 : s.size();
	}

	public synchronized int getTargetCount(String node) {
		Set<String> s = _src2Tgt.get(node);
		return s == null ? 0 : s.size();
	}

	public boolean hasSource(String node) {
		return getSourceCount(node) > 0;
	}

	public boolean hasTarget(String node) {
		return getTargetCount(node) > 0;
	}

	/** Targets but no source: the node starts a flow (a node with no relation is alone). */
	public boolean isFirstLayer(String node) {
		return hasTarget(node) && !hasSource(node);
	}

	/** No target: the node ends a flow. */
	public boolean isLastLayer(String node) {
		return !hasTarget(node);
	}

	/** Neither source nor target. */
	public boolean isAloneNode(String node) {
		return !hasSource(node) && !hasTarget(node);
	}

	/** Copy of every node's targets. */
	public synchronized Map<String, Set<String>> getAllSource2Target() {
		return copy(_src2Tgt);
	}

	/** Copy of every node's sources. */
	public synchronized Map<String, Set<String>> getAllTarget2Source() {
		return copy(_tgt2Src);
	}

	private static Map<String, Set<String>> copy(Map<String, Set<String>> m) {
		Map<String, Set<String>> r = new HashMap<String, Set<String>>();
		for (Map.Entry<String, Set<String>> e : m.entrySet())
			r.put(e.getKey(), new TreeSet<String>(e.getValue()));
		return r;
	}

	/** Every node reached from the node through its targets (the node itself not included). */
	public synchronized Set<String> getAllTarget(String node) {
		Set<String> all = new LinkedHashSet<String>();
		collect(_src2Tgt, node, all);
		all.remove(node);
		return all;
	}

	private static void collect(Map<String, Set<String>> map, String node, Set<String> all) {
		Set<String> next = map.get(node);
		if (next != null)
			for (String n : next)
				if (all.add(n))
					collect(map, n, all);
	}

	/** src reaches node through relations. */
	public synchronized boolean isSourceOfNode(String src, String node) {
		Set<String> all = new HashSet<String>();
		collect(_src2Tgt, src, all);
		return all.contains(node);
	}

	/**
	 * The node and every node it depends on (its sources, their sources...), ordered so that each
	 * node comes after its sources; the node itself is last.
	 */
	public synchronized NodePath<String> getSourcePath(String node) {
		NodePath<String> path = new NodePath<String>();
		addSourcesFirst(node, path, new HashSet<String>());
		return path;
	}

	private void addSourcesFirst(String node, NodePath<String> path, Set<String> visiting) {
		if (path.contains(node) || !visiting.add(node))
			return;
		Set<String> srcs = _tgt2Src.get(node);
		if (srcs != null)
			for (String s : srcs)
				addSourcesFirst(s, path, visiting);
		path.add(node);
	}

	/** Every path (without cycles) from src to dst, each from src to dst. */
	public synchronized List<NodePath<String>> getAllPathBetween(String src, String dst) {
		List<NodePath<String>> lst = new ArrayList<NodePath<String>>();
		NodePath<String> cur = new NodePath<String>(src);
		walk(src, dst, cur, lst);
		return lst;
	}

	private void walk(String node, String dst, NodePath<String> cur, List<NodePath<String>> lst) {
		Set<String> next = _src2Tgt.get(node);
		if (next == null)
			return;
		for (String n : next) {
			if (n.equals(dst)) {
				NodePath<String> p = new NodePath<String>();
				p.addAll(cur);
				p.add(n);
				lst.add(p);
			} else if (!cur.contains(n)) {
				cur.add(n);
				walk(n, dst, cur, lst);
				cur.remove(cur.size() - 1);
			}
		}
	}
}
