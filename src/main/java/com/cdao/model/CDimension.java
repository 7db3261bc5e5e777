package com.cdao.model;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;

/**
 * A row other rows refer to by its code (see the Dimension annotation).
 */
public class CDimension extends CDoBasic {
	private static final long serialVersionUID = -5310951104474612934L;

	public static final String Code = "code";
	@Column
	@ColDefine(type = ColType.VARCHAR, width = 512)
	@Comment("code")
	protected String code;

	public String getCode() {
		return code;
	}

	public CDimension setCode(String code) {
		this.code = code;
		return this;
	}
}
