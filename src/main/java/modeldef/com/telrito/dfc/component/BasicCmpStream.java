/*
 * Defines a named model object for component streams, whose attribute definitions are the parent's
 * plus those from CmpUtil.createDefaultAttribute(), built once and cached in a static map under
 * lock_. Most members are static helpers that read or write one attribute on any ManagedData.
 * Structured values (SQL document, set operation, black SQL, batch SQL, extend info) are stored as
 * JSON text. Their getters return null, or an empty map, when the stored text is empty, and parse
 * it only otherwise. getFixedAttr, isAttrFixed and isAttrVisible sort attribute names into groups
 * that callers check by name.
 */
package modeldef.com.telrito.dfc.component;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CmpBatchSql;
import com.telrito.dfc.mgr.component.CmpBlackSql;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpHeader;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * Base class of the component streams, with name, description, SQL and meta attributes
 *
 *
 */
public class BasicCmpStream extends NamedMO {
	/** The component package name */
	public static final String	PACKAGE														= "modeldef.com.telrito.dfc.component";
	/** Attribute names */
	public final static String	attr_Desc													= "desc";
	/**
	 * Attribute name constants; getters and setters below pass these strings to
	 * MDUtil.getAttrString and setAttribute, so renaming one changes which stored attribute is
	 * read.
	 */
	public final static String	attr_Meta													= "meta";
	public final static String	attr_setOperation											= "setOperation";
	public final static String	attr_sql													= "sqlContent";
	public final static String	attr_extendInfo												= "extendInfo";
	public final static String	attr_blackSql												= "blackSql";
	public final static String	attr_batchSql												= "batchSql";
	public final static String	attr_ReferOutput											= "referOutput";
	public final static String	attr_Width													= "width";
	public final static String	attr_Height													= "height";
	/** Previous table */
	public final static String	attr_prevTable												= "prevTable";


	/** Construct */
	public BasicCmpStream() throws McValidationException {
		// Derives the class name from the class object through MDUtil and delegates to the named
		// constructor.
		this(MDUtil.getClassNameForSysteMO(BasicCmpStream.class));
	}

	/** Construct */
	public BasicCmpStream(String ClassName) throws McValidationException {
		super(ClassName);
		// Every new instance starts with the localized "Basic Component Stream" description; a
		// validation failure here propagates out of the constructor.
		setDesc(SrvRes.getString("Basic Component Stream"));
	}

	/** Record objects and related content */
	private static HashMap<String, AttributeType> basicNameTypesMap								= null;

	/** Attribute definitions */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (basicNameTypesMap == null) {
				// Cloning the parent's map lets putAll below add entries without altering the
				// parent's own map; the result is static, so it is shared by every instance
				// whatever class name it was built with.
				basicNameTypesMap = (HashMap<String, AttributeType>) (super.getAttributeNameTypes().clone());
				try {

					HashMap<String, AttributeType> mapAttrs = CmpUtil.createDefaultAttribute();

					// putAll replaces any inherited definition that has the same attribute name as
					// a default one.
					basicNameTypesMap.putAll(mapAttrs);

				} catch (McValidationException e) {
					e.printStackTrace();
					// A failed definition leaves no usable attribute set, so the process exits
					// with status 2 instead of returning a partial map.
					System.exit(2);
				}
			}
			return basicNameTypesMap;
		}

	}

	/** Attributes shown in the form */
	public List<String> getAttributeList() {
		// A new list is built on each call, so callers may change it freely; the order is name,
		// desc, width, height.
		ArrayList<String> lstS = new ArrayList<String>();
		lstS.add("name");
		lstS.add("desc");
		lstS.add(attr_Width);
		lstS.add(attr_Height);
		return lstS;
	}

	public String getDesc() {
		return (getAttribute(attr_Desc)).toString();
	}

	public void setDesc(String sDesc) throws McValidationException {
		setAttribute(attr_Desc, sDesc);
	}

	public static SqlDocument getSql(ManagedData componentSQL) {
		String sJson = getSqlText(componentSQL);
		// The text comes straight from the sqlContent attribute, so a missing attribute reaches
		// loadJson as null.
		return SqlDocument.loadJson(sJson);
	}

	public static String getSqlText(ManagedData componentSQL) {
		return MDUtil.getAttrString(componentSQL, attr_sql, null);
	}

	public static void setSql(ManagedData componentSQL, SqlDocument doc) throws McValidationException {
		// A null document stores null, clearing the attribute instead of writing empty JSON.
		setSqlText(componentSQL, doc == null ? null : doc.toJson());
	}

	public static void setSqlText(ManagedData componentSQL, String sSqlText) throws McValidationException {
		componentSQL.setAttribute(attr_sql, sSqlText);
	}

	public static JsonMap getExtendInfo(ManagedData componentSQL) {
		JsonMap jsonMap = new JsonMap();
		String jsonText = getExtendInfoText(componentSQL);
		// Missing or empty text yields an empty JsonMap rather than null, so callers such as
		// setFilterText can put into the result without a check.
		if (!ToolUtilities.isStringEmpty(jsonText)) {
			jsonMap.load(jsonText);
		}
		return jsonMap;
	}

	public static String getExtendInfoText(ManagedData componentSQL) {
		return MDUtil.getAttrString(componentSQL, attr_extendInfo, null);
	}

	public static void setExtendInfo(ManagedData componentSQL, JsonMap jsonMap) throws McValidationException {
		String exntendInfo = null;
		if (jsonMap != null) {
			exntendInfo = jsonMap.saveText();
		}
		setExtendInfoText(componentSQL, exntendInfo);
	}

	public static void setExtendInfoText(ManagedData componentSQL, String exntendInfo) throws McValidationException {
		componentSQL.setAttribute(BasicCmpStream.attr_extendInfo, exntendInfo);
	}

	public static void setFilterText(ManagedData componentSQL, String sFilter) throws McValidationException {
		// Read-modify-write: other keys already in extendInfo survive, only "filter" is replaced,
		// and the whole map is serialized back with saveText.
		JsonMap extendInfo = BasicCmpStream.getExtendInfo(componentSQL);
		extendInfo.put("filter", sFilter);
		BasicCmpStream.setExtendInfo(componentSQL, extendInfo);
	}

	public String getMetaString() {
		return (getAttribute(attr_Meta)).toString();
	}

	public static void setMetaString(ManagedData cmpS, String sMetaText) throws McValidationException {
		cmpS.setAttribute(BasicCmpStream.attr_Meta, sMetaText);
	}

	public static void setMetaRows(ManagedData cmpS, List<CmpField> lstRows) throws McValidationException {
		setMetaString(cmpS, PIMBase.convertCmpFields2(lstRows));
	}

	public List<CmpHeader> getMetaHeader() throws McValidationException {

		// Headers come from the customer extension of the meta attribute's type, not from its
		// value; with no such type the result is an empty list.
		if (getAttributeType("meta") == null) {
			return new ArrayList<>();
		}
		return PIMBase.getCmpHeader(getAttributeType("meta").getCustomerExtension());
	}

	/** Get the fields described by the meta attribute */
	public List<CmpField> getMeta() {
		// Parses the stored meta value, unlike getMetaHeader, which reads the attribute type.
		return PIMBase.getCmpFieldsEx(getMetaString());
	}

	// ====================================Begin of set operation
	// ===========================================//
	public static void setSetOperation(ManagedData cmpS, CmpSetOperation op) throws McValidationException {
		// Stores the JSON text of the operation; passing null clears the attribute, after which
		// isSetOperation returns false.
		cmpS.setAttribute(attr_setOperation, op == null ? null : op.toJson().toString());
	}

	public static CmpSetOperation getSetOperation(ManagedData cmpS) {
		String opS = MDUtil.getAttrString(cmpS, BasicCmpStream.attr_setOperation, null);

		// Empty or missing text returns null, so fromJson only ever receives non-empty text.
		if (ToolUtilities.isStringEmpty(opS)) {
			return null;
		}
		return CmpSetOperation.fromJson(opS);
	}

	public static boolean isSetOperation(ManagedData cmpS) {
		String opS = MDUtil.getAttrString(cmpS, attr_setOperation, null);
		// True for any non-empty text; the JSON itself is not parsed or checked here.
		return !ToolUtilities.isStringEmpty(opS);
	}

	// ====================================End of set operation
	// ===========================================//

	public static boolean isBlackSql(ManagedData cmpS) {
		String blkSql = MDUtil.getAttrString(cmpS, attr_blackSql, null);
		return !ToolUtilities.isStringEmpty(blkSql);
	}

	public static CmpBlackSql getBlackSql(ManagedData componentSQL) {
		String blkSql = MDUtil.getAttrString(componentSQL, attr_blackSql, null);
		// Same pattern as getSetOperation: null for empty text, otherwise CmpBlackSql.fromJson.
		if (ToolUtilities.isStringEmpty(blkSql)) {
			return null;
		}

		return CmpBlackSql.fromJson(blkSql);
	}

	public static void setBlackSql(ManagedData componentSQL, CmpBlackSql blkSql) throws McValidationException {
		componentSQL.setAttribute(attr_blackSql, blkSql == null ? null : blkSql.toJson().toString());
	}

	public static boolean isPrevTable(ManagedData cmpS) {
		String prevTable = MDUtil.getAttrString(cmpS, attr_prevTable, null);
		// prevTable is kept as plain text, not JSON, so the check and the getter read the raw
		// string.
		return !ToolUtilities.isStringEmpty(prevTable);
	}

	public static String getPrevTable(ManagedData componentSQL) {
		return MDUtil.getAttrString(componentSQL, attr_prevTable, null);
	}

	public static void setPrevTable(ManagedData componentSQL, String prevTable) throws McValidationException {
		componentSQL.setAttribute(attr_prevTable, prevTable);
	}

	public static boolean isBatchSql(ManagedData cmpS) {
		String blkSql = MDUtil.getAttrString(cmpS, attr_batchSql, null);
		return !ToolUtilities.isStringEmpty(blkSql);
	}

	public static CmpBatchSql getBatchSql(ManagedData componentSQL) {
		String blkSql = MDUtil.getAttrString(componentSQL, attr_batchSql, null);
		// Null for empty text, otherwise the text is parsed by CmpBatchSql.fromJson.
		if (ToolUtilities.isStringEmpty(blkSql)) {
			return null;
		}
		return CmpBatchSql.fromJson(blkSql);
	}

	public static void setBatchSql(ManagedData componentSQL, CmpBatchSql blkSql) throws McValidationException {
		componentSQL.setAttribute(attr_batchSql, blkSql == null ? null : blkSql.toJson().toString());
	}

	public static boolean isReferOutput(ManagedData cmpS) {
		String referOutput = MDUtil.getAttrString(cmpS, attr_ReferOutput, null);
		return !ToolUtilities.isStringEmpty(referOutput);
	}

	public static String getReferOutput(ManagedData cmpS) {
		// Returns the raw string, null when the attribute is absent.
		String referOutput = MDUtil.getAttrString(cmpS, attr_ReferOutput, null);
		return referOutput;
	}

	public static void setReferOutput(ManagedData cmpS, String outStream) throws McValidationException {
		cmpS.setAttribute(attr_ReferOutput, outStream == null ? null : outStream);
	}

	/** Get the meta description of the component from its meta attribute */
	public static CmpMeta getMeta(ManagedData cmpS) {
		// Reads the attribute by the literal "meta", which equals attr_Meta.
		return PIMBase.getCmpMeta(cmpS, "meta");
	}

	// #region Core Structure
	// ----------------------------------------------------------------------------------------

	/** Parent relationship definition */
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>	parentClasses		= null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			// The list is created once and shared; it holds a single composition relationship with
			// a null class, a minimum of 1 and a maximum of Integer.MAX_VALUE.
			if (parentClasses == null) {
				parentClasses = new LinkedList<>();
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, 1,
						Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	public static boolean isMetaField(String fieldName) {
		// Compares against attr_Meta, so only the name "meta" matches.
		return ToolUtilities.isStringEqual(attr_Meta, fieldName);
	}

	static Set<String>	_setFixedAttr	= null;

	public static synchronized Set<String> getFixedAttr() {

		// Built lazily under the class lock; the returned set is the cached instance itself, so
		// adding to it changes the answer of isAttrFixed for all callers.
		if (_setFixedAttr == null) {
			_setFixedAttr = new HashSet<String>();
			_setFixedAttr.add("name");
			_setFixedAttr.add(attr_Desc);
			_setFixedAttr.add(attr_sql);
			_setFixedAttr.add(attr_extendInfo);
			_setFixedAttr.add(BasicCmpStream.attr_blackSql);
			_setFixedAttr.add(BasicCmpStream.attr_Meta);
			_setFixedAttr.add(BasicCmpStream.attr_setOperation);
			_setFixedAttr.add(BasicCmpStream.attr_Width);
			_setFixedAttr.add(BasicCmpStream.attr_Height);
			// ds, schema and table are fixed by literal name although no constants are defined for
			// them here; prevTable, batchSql and referOutput are left out of the set.
			_setFixedAttr.add("ds");
			_setFixedAttr.add("schema");
			_setFixedAttr.add("table");
		}
		return _setFixedAttr;
	}

	/** Whether the attribute is fixed */
	public static boolean isAttrFixed(String sAttrName) {
		// For example "sqlContent" returns true and "prevTable" returns false, since only the
		// first is in the fixed set.
		return getFixedAttr().contains(sAttrName);
	}

	public static boolean isAttrVisible(String sAttrName) {
		// Hides meta, width, height, sqlContent, blackSql, setOperation and extendInfo, plus four
		// literal names; this list differs from the fixed set, so "desc" is both fixed and
		// visible, while "batchSql" is visible and not fixed.
		return !isMetaField(sAttrName) && !ToolUtilities.isStringEqual(sAttrName, BasicCmpStream.attr_Width)
				&& !ToolUtilities.isStringEqual(sAttrName, BasicCmpStream.attr_Height)
				&& !ToolUtilities.isStringEqual(sAttrName, attr_sql)
				&& !ToolUtilities.isStringEqual(sAttrName, BasicCmpStream.attr_blackSql)
				&& !ToolUtilities.isStringEqual(sAttrName, "SMUserID")
				&& !ToolUtilities.isStringEqual(sAttrName, "SMDomainID")
				&& !ToolUtilities.isStringEqual(sAttrName, "sqlOfClear")
				&& !ToolUtilities.isStringEqual(sAttrName, "extClause")
				&& !ToolUtilities.isStringEqual(sAttrName, BasicCmpStream.attr_setOperation)
				&& !ToolUtilities.isStringEqual(sAttrName, BasicCmpStream.attr_extendInfo);
	}

}
