/*
 * Describes a global-table component as a managed-data model. It extends the basic stream
 * component's attribute types with environment, data source, schema, table, auto-rebuild,
 * clear-SQL and extend-clause entries, and offers typed accessors over the generic
 * getAttribute/setAttribute store. The clear SQL is kept as JSON text and converted to and from
 * SqlDocument by paired instance and static methods, the static ones working on any ManagedData.
 * verifyConfig checks the required fields before the component is used.
 */
package modeldef.com.telrito.dfc.component;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.List;

public class CmpGlobalTable extends modeldef.com.telrito.dfc.component.BasicCmpStream {

	public static final String	PACKAGE					= "modeldef.com.telrito.dfc.component";

	/**
	 * Attribute keys; the extend-clause key is stored as "extClause", which differs from the
	 * constant's name.
	 */
	public static final String	//
			attr_Schema				= "schema",		//
			attr_Table				= "table",		//
			attr_Env				= "env",		//
			attr_Ds					= "ds",			//
			attr_isAutoRebuild		= "isAutoRebuild",	//
			attr_sqlOfClear			= "sqlOfClear",	//
			attr_extendClause		= "extClause";	//

	public CmpGlobalTable() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(CmpGlobalTable.class));
	}

	public CmpGlobalTable(String ClassName) throws McValidationException {
		super(ClassName);
		this.setDesc(SrvRes.getString("Basic Component Stream"));
	}

	/**
	 * Built on the first call and shared by all instances; each later call returns this same map.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Clones the parent's map so the entries added below do not change the map the
				// parent class returns.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				AttributeType att;
				try {
					AttributeType attEnv;
					nameTypesMap.put(//
							attr_Env, attEnv = new AttributeType(//
									attr_Env, "",//
									String.class.getSimpleName(), String.class, (String) null, "256", //
									true, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					attEnv.setLable(SrvRes.getString("Env"));

					nameTypesMap.put(//
							attr_Ds, att = new AttributeType(//
									attr_Ds, "",//
									String.class.getSimpleName(), String.class, "0", "256", true, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					// The data-source attribute is the only one tagged with a customer extension,
					// keyed by its own attribute name.
					att.setCustomerExtension(attr_Ds);
					att.setLable(SrvRes.getString("DS"));

					nameTypesMap.put(//
							attr_Schema, att = new AttributeType(//
									attr_Schema, "",//
									String.class.getSimpleName(), String.class, "0", "256", true, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					att.setLable(SrvRes.getString("Schema"));

					nameTypesMap.put(//
							attr_Table, att = new AttributeType(//
									attr_Table, "",//
									String.class.getSimpleName(), String.class, "0", "512", true, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					att.setLable(SrvRes.getString("Table"));

					nameTypesMap.put(//
							attr_isAutoRebuild, att = new AttributeType(attr_isAutoRebuild, "true", Boolean.class.getSimpleName(), Boolean.class, null, null, //
									false, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					att.setLable(SrvRes.getString("Auto Rebuild"));

					AttributeType attSqlCelar;
					nameTypesMap.put(//
							attr_sqlOfClear, attSqlCelar = new AttributeType(//
									attr_sqlOfClear, "",//
									String.class.getSimpleName(), String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					attSqlCelar.setLable(SrvRes.getString("SQL Of Clear"));

					AttributeType attExtClause;
					nameTypesMap.put(//
							attr_extendClause, attExtClause = new AttributeType(//
									attr_extendClause, "",//
									String.class.getSimpleName(), String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE//
							)
					);
					attExtClause.setLable(SrvRes.getString("Extend Clause"));
				} catch (McValidationException e) {
					e.printStackTrace();
					// A validation failure while building any entry ends the process with exit
					// status 2, so the caller never gets a return from this call.
					System.exit(2);
				}

			}
			return nameTypesMap;
		}
	}

	@Override
	public List<String> getAttributeList() {
		// Appends to the list returned by the parent; env, ds, schema, table and isAutoRebuild are
		// added in that order, while sqlOfClear and extClause, though typed in
		// getAttributeNameTypes, are not added.
		List<String> attrList = super.getAttributeList();
		attrList.add(attr_Env);
		attrList.add(attr_Ds);
		attrList.add(attr_Schema);
		attrList.add(attr_Table);
		attrList.add(attr_isAutoRebuild);
		return attrList;
	}


	public String getSchema() {
		return this.getAttribute(attr_Schema).toString();
	}

	public void setSchema(String schema) throws McValidationException {
		this.setAttribute(attr_Schema, schema);
	}

	public String getDs() {
		return this.getAttribute(attr_Ds).toString();
	}

	public void setDs(String ds) throws McValidationException {
		this.setAttribute(attr_Ds, ds);
	}

	public String getEnv() {
		return this.getAttribute(attr_Env).toString();
	}

	public void setEnv(String sEnv) throws McValidationException {
		this.setAttribute(attr_Env, sEnv);
	}

	public String getTable() {
		return this.getAttribute(attr_Table).toString();
	}

	public void setTable(String table) throws McValidationException {
		this.setAttribute(attr_Table, table);
	}

	public void setAutoRebuild(boolean autoRebuild) throws McValidationException {
		this.setAttribute(attr_isAutoRebuild, autoRebuild);
	}

	public boolean isAutoRebuild() {
		// Reads through MDUtil with true as the fallback, matching the "true" passed when the
		// attribute type was declared.
		return MDUtil.getAttrBoolean(this, attr_isAutoRebuild, true);
	}

	public String getAttributeLable(String attrName) {
		// Builds a resource key from a fixed prefix; for example, "schema" looks up
		// "GLOBAL_TABLE_ATTR_schema".
		return SrvRes.getString("GLOBAL_TABLE_ATTR_" + attrName);
	}


	public SqlDocument getSqlOfClear() {
		return getSqlOfClear(this);
	}

	/**
	 * Parses the stored JSON text; the static form lets callers read the clear SQL from any
	 * ManagedData, not only from a CmpGlobalTable.
	 */
	public static SqlDocument getSqlOfClear(ManagedData mo) {
		return SqlDocument.loadJson(getSqlOfClearText(mo));
	}

	public String getSqlOfClearText() {
		return getSqlOfClearText(this);
	}

	public static String getSqlOfClearText(ManagedData mo) {
		return MDUtil.getAttrString(mo, attr_sqlOfClear, null);
	}

	public void setSqlOfClear(SqlDocument sqlDoc) throws McValidationException {
		setSqlOfClear(this, sqlDoc);
	}

	public static void setSqlOfClear(ManagedData mo, SqlDocument sqlStr) throws McValidationException {
		// A null document stores null text; otherwise the document is written as JSON, the same
		// form getSqlOfClear parses back.
		setSqlOfClearText(mo, (sqlStr == null) ? null : sqlStr.toJson());
	}

	public static void setSqlOfClearText(ManagedData mo, String sqlText) throws McValidationException {
		mo.setAttribute(attr_sqlOfClear, sqlText);
	}


	public String getExtendClause() {
		return this.getAttribute(attr_extendClause).toString();
	}

	public void setExtendClause(String extClause) throws McValidationException {
		setExtendClause(this, extClause);
	}

	/**
	 * Static setter so the extend clause can be written on any ManagedData.
	 */
	public static void setExtendClause(ManagedData mo, String extClause) throws McValidationException {
		mo.setAttribute(attr_extendClause, extClause);
	}


	public void verifyConfig() throws Exception {
		// Checks name, schema, data source and table in that order and throws at the first empty
		// one, so only one message is reported per call; env, auto-rebuild and the SQL fields are
		// not checked.
		if (ToolUtilities.isStringEmpty(this.getName())) {
			throw (new Exception("Please input name"));
		}
		if (ToolUtilities.isStringEmpty(this.getSchema())) {
			throw (new Exception("Please input schema"));
		}
		if (ToolUtilities.isStringEmpty(this.getDs())) {
			throw (new Exception("Please input Data-Source name"));
		}
		if (ToolUtilities.isStringEmpty(this.getTable())) {
			throw (new Exception("Please input table name"));
		}
	}

}
