package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import java.util.List;

/**
 * Implemented by panels that reload their contents from selected backlog items.
 */
public interface SvchangeListIntf {
	/**
	 * 显示变更列表
	 * @param selItems 选中的待办项
	 * @throws Exception
	 */
	public void showChangelistOfItems(List<String> selItems) throws Exception;
}
