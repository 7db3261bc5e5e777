/*
 * Picks the handler for a tree node. Each class pair from getDefaultMapping is tested in order,
 * and the first whose first class matches the node's DTO gives the handler class, built
 * reflectively. No mapping, as here, or no match yields a plain DtoNodeProc.
 */
package com.telrito.dfc.gui.dto;

import com.telrito.common.util.javac.ClassFactory;

public class DtoNodeFactory {

	public DtoTreeView tree;

	public DtoNodeFactory(DtoTreeView tree) {
		this.tree = tree;
	}

	public DtoTreeView getTree() {
		return tree;
	}

	public DtoNodeProc createProc(DtoTreeNode node) throws Exception {
		Class[][] map = getDefaultMapping();

		if (map != null) {
			for (Class[] cc : map) {
				if (cc[0].isInstance(node.getDto())) {
					return newProc(cc[1], node);
				}
			}
		}
		// default here
		return new DtoNodeProc(getTree(), node);
	}

	/**
	 * The tree and node are passed as constructor arguments, matching DtoNodeProc's own
	 * constructor.
	 */
	public DtoNodeProc newProc(@SuppressWarnings("rawtypes") Class procClass, DtoTreeNode node) throws Exception {
		return (DtoNodeProc) ClassFactory.newInstance(procClass,
				new Object[] { getTree(), node });
	}

	@SuppressWarnings("rawtypes")
	public Class[][] getDefaultMapping() {
		return null;
	}

}
