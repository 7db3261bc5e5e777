package com.cdao.model;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;

/**
 * A row with a name and an icon for the trees.
 */
public class CDoNamed extends CDoBasic {
	private static final long serialVersionUID = -2296417315960432565L;

	@Column
	@ColDefine(type = ColType.VARCHAR, width = 256)
	public String name;

	@Column
	@ColDefine(type = ColType.VARCHAR, width = 256)
	public String icon;

	public String getName() {
		return name;
	}

	public CDoNamed setName(String name) {
		this.name = name;
		return this;
	}

	/** Icon name (user icon or image resource), null for the default one. */
	public String getIcon() {
		return icon;
	}

	public CDoNamed setIcon(String icon) {
		this.icon = icon;
		return this;
	}
}
