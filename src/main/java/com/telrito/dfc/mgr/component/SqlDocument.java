/*
 * Holds the clauses of a select query as plain strings, plus a distinct flag. It is stored as JSON
 * with one-letter keys, and toString renders it as readable query text.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;

import net.sf.json.JSONObject;

public class SqlDocument {

	public String select;
	public boolean distinct;
	public String from;
	public String where;
	public String orderBy;
	public String groupBy;
	public String having;
	public String limit;

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public String getHaving() {
		return having;
	}

	public void setHaving(String having) {
		this.having = having;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String toJson() {
		JSONObject jO = new JSONObject();
		jO.put("s", this.getSelect());
		jO.put("d", this.isDistinct());
		jO.put("f", this.getFrom());
		jO.put("w", this.getWhere());
		jO.put("o", this.getOrderBy());
		jO.put("g", this.getGroupBy());
		jO.put("h", this.getHaving());
		jO.put("l", this.getLimit());

		return jO.toString();
	}

	/**
	 * Empty or null text leaves the fields untouched. Otherwise every field is overwritten, and
	 * missing keys give null, or false for distinct.
	 */
	public void loadJsonText(String jsonTxt) {
		if (ToolUtilities.isStringEmpty(jsonTxt)) {
			return;
		}

		JSONObject jO = JSONObject.fromObject(jsonTxt);
		this.setSelect(ToolUtilities.getJsonString(jO, "s", null));
		this.setDistinct(ToolUtilities.getJsonBoolean(jO, "d", false));
		this.setFrom(ToolUtilities.getJsonString(jO, "f", null));
		this.setWhere(ToolUtilities.getJsonString(jO, "w", null));
		this.setOrderBy(ToolUtilities.getJsonString(jO, "o", null));
		this.setGroupBy(ToolUtilities.getJsonString(jO, "g", null));
		this.setHaving(ToolUtilities.getJsonString(jO, "h", null));
		this.setLimit(ToolUtilities.getJsonString(jO, "l", null));
	}

	/**
	 * Empty text yields a document whose clauses are all null and whose distinct flag is false.
	 */
	static public SqlDocument loadJson(String jsonTxt) {
		SqlDocument doc = new SqlDocument();
		doc.loadJsonText(jsonTxt);
		return doc;
	}

	@Override
	public String toString() {
		// Clauses are appended in the order select, distinct marker, from, where, group by,
		// having, order by, limit, and empty ones are skipped. For example, select "a,b" with
		// distinct, from "t" and limit "10" gives "select a,b [distinct]  from t limit 10".
		StringBuffer sb = new StringBuffer();
		if (!ToolUtilities.isStringEmpty(this.getSelect())) {
			sb.append("select ").append(this.getSelect());
		}
		if (this.isDistinct()) {
			sb.append(" [distinct] ");
		}
		if (!ToolUtilities.isStringEmpty(this.getFrom())) {
			sb.append(" from ").append(this.getFrom());
		}
		if (!ToolUtilities.isStringEmpty(this.getWhere())) {
			sb.append(" where ").append(this.getWhere());
		}
		if (!ToolUtilities.isStringEmpty(this.getGroupBy())) {
			sb.append(" group by ").append(this.getGroupBy());
		}
		if (!ToolUtilities.isStringEmpty(this.getHaving())) {
			sb.append(" having ").append(this.getHaving());
		}
		if (!ToolUtilities.isStringEmpty(this.getOrderBy())) {
			sb.append(" order by ").append(this.getOrderBy());
		}
		if (!ToolUtilities.isStringEmpty(this.getLimit())) {
			sb.append(" limit ").append(this.getLimit());
		}

		return sb.toString();
	}
}
