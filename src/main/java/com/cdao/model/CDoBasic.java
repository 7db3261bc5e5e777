/*
 * Base row of the nutz Dao entities: a uuid name key, an optional owner reference made of a class
 * name and its key, and create and update times as epoch-millisecond Longs formatted by CDtTime.
 * Setters return this so calls can be chained, and getKey and getTime derive a key and one time
 * from the fields. Each String constant holds its field's Java name.
 */
package com.cdao.model;

import com.cdao.entity.annotation.UserType;
import com.cdao.model.type.CDtTime;
import com.telrito.ms.cmn.DtoIntf;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Name;

/**
 * Base of the CDao entities: a row with a uuid key, the row it may belong to (foreign class and
 * key), and its create and update times.
 */
public class CDoBasic implements DtoIntf {
	private static final long serialVersionUID = 4703036346000838962L;

	public static final String Uuid = "uuid";
	@Name
	@ColDefine(type = ColType.VARCHAR, width = 64)
	@Comment("uuid")
	public String uuid;

	public static final String ForeignClass = "foreignClass";
	@Column
	@ColDefine(type = ColType.VARCHAR, width = 256)
	public String foreignClass;

	public static final String ForeignKey = "foreignKey";
	@Column
	@ColDefine(type = ColType.VARCHAR, width = 64)
	public String foreignKey;

	public static final String CreateTime = "createTime";
	@Column
	@ColDefine(type = ColType.INT, width = 20)
	@UserType(CDtTime.class)
	public Long createTime;

	public static final String UpdateTime = "updateTime";
	@Column
	@ColDefine(type = ColType.INT, width = 20)
	@UserType(CDtTime.class)
	public Long updateTime;

	public String getUuid() {
		return uuid;
	}

	/**
	 * Setters return CDoBasic, so a chain started on a subclass loses the subclass type after this
	 * call.
	 */
	public CDoBasic setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getForeignClass() {
		return foreignClass;
	}

	public CDoBasic setForeignClass(String foreignClass) {
		this.foreignClass = foreignClass;
		return this;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	public CDoBasic setForeignKey(String foreignKey) {
		this.foreignKey = foreignKey;
		return this;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public CDoBasic setCreateTime(Long createTime) {
		this.createTime = createTime;
		return this;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	public CDoBasic setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
		return this;
	}

	/** The uuid. */
	public String getKey() {
		return uuid;
	}

	/** Time of the row: last update, else creation, else 0. */
	public long getTime() {
		// updateTime wins when set; with updateTime null and createTime 1000 the result is 1000,
		// and with both null it is 0.
		return updateTime != null ? updateTime : createTime != null ? createTime : 0L;
	}

	@Override
	public String toString() {
		// getClass is the runtime class, so a CDimension with uuid "a1" prints "CDimension:a1".
		return getClass().getSimpleName() + ":" + uuid;
	}
}
