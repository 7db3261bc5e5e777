/*
 * Swing tree node holding one DTO, whose string form is the node text and whose key identifies the
 * node; both methods tolerate a null DTO.
 */
package com.telrito.dfc.gui.dto;

import com.telrito.ms.cmn.DtoIntf;

import javax.swing.tree.DefaultMutableTreeNode;

public class DtoTreeNode extends DefaultMutableTreeNode {

	public DtoTreeNode(DtoIntf dto) {
		this.dto = dto;
	}

	public DtoIntf dto;

	public String toString() {
		return "" + dto;
	}

	public DtoIntf getDto() {
		return dto;
	}

	public void setDto(DtoIntf dto) {
		this.dto = dto;
	}

	public String getKey() {
		return getDto() == null ? null : getDto().getKey();
	}
}
