package com.telrito.ms.cmn;

import java.util.HashMap;
import java.util.Map;

/**
 * A model object as plain data: its ID, parent, model and table, and every attribute value by
 * name. Subclasses add fields filled from the object's getters.
 */
public class MoDto implements DtoIntf {

	private static final long serialVersionUID = 1L;

	protected long id;

	protected String pdn;

	protected String modelRDN;

	protected String DBAccessTable;

	protected Map<String, Object> data = new HashMap<String, Object>();

	public MoDto() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPdn() {
		return pdn;
	}

	public void setPdn(String pdn) {
		this.pdn = pdn;
	}

	public String getModelRDN() {
		return modelRDN;
	}

	public void setModelRDN(String modelRDN) {
		this.modelRDN = modelRDN;
	}

	public String getDBAccessTable() {
		return DBAccessTable;
	}

	public void setDBAccessTable(String table) {
		this.DBAccessTable = table;
	}

	public Object getData(String attr) {
		return data.get(attr);
	}

	public void setData(String attr, Object value) {
		data.put(attr, value);
	}

	/** The object's table and ID, as "table:id". */
	@Override
	public String getKey() {
		return DBAccessTable + ":" + id;
	}

	@Override
	public String toString() {
		Object name = data.get("name");
		return name != null ? name.toString() : getKey();
	}
}
