/*
 * Converts database entity definitions to and from XML, and expands table-name formats, where each
 * key is wrapped in a pair of @ signs, into SQL LIKE filters, regular expressions and per-token
 * splits of real table names. Key regexes come from entity rules looked up through an
 * EntityClassIntf, so every key in a format must have a rule before any of the format methods can
 * succeed. Table creation goes from an environment and the entity's ds name to a data source
 * variable, then to a DBTableCreater from the plugin factory, which supplies the qualified name
 * and the DDL that is run over an IConnectDB connection. Table and column lists are read straight
 * from JDBC metadata.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.env.EnvGetterIntf;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.DBDataSourceIntf;

import java.io.IOException;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Holds only static helpers and no state; the string constants are the element and attribute names
 * shared by parseXml and convert2Xml, so renaming one stops XML written with the old name from
 * being read back.
 */
public class DBEntityUtil extends EntityUtil {
	public static final String DB_ENTITY = "dbentity";
	public static final String SCHEMA = "SCHEMA";
	public static final String TABLE = "TABLE";
	public static final String DS = "DS";
	public static final String TD_MULTISET = "td_multiset";
	public static final String PARTITION = "partition";

	/**
	 * The attribute name and the default entity class are both the simple name of BasicDBEntity.
	 */
	public static final String ENTITY_CLASS = BasicDBEntity.class.getSimpleName();
	public static final String ENTITY_COLUMN = "column";

	/**
	 * Returns null for empty or unparsable XML instead of throwing. A missing attribute gives a
	 * null schema, table or ds, a false multiset flag, an empty partition and the BasicDBEntity
	 * class name. Columns are read only when entityMgrIntf is given, because building them needs
	 * the class model; without it the entity has no columns set.
	 */
	public static DBEntity parseXml(EntityClassIntf entityMgrIntf, String sXml) throws Exception {
		if (ToolUtilities.isStringEmpty(sXml)) {
			return null;
		}
		Element ele = null;
		try {
			ele = ToolUtilities.xmlString2Element(sXml);
		} catch (DocumentException exp) {
			return null;
		}
		String sSchema = ele.attributeValue(SCHEMA);
		String sName = ele.attributeValue(TABLE);
		String sDs = ele.attributeValue(DS);
		boolean isMultiSet = ToolUtilities.getBoolean(ele.attributeValue(TD_MULTISET), false);
		String sEntPartition = ToolUtilities.getString(ele.attributeValue(PARTITION), "");

		String sEntityClass = ToolUtilities.getString(ele.attributeValue(ENTITY_CLASS),
				BasicDBEntity.class.getSimpleName());

		DBEntity entity = new DBEntity();
		entity.setSchema(sSchema);
		entity.setTable(sName);
		entity.setDs(sDs);
		entity.setTDMultiSet(isMultiSet);
		entity.setPartition(sEntPartition);
		entity.setEntityClass(sEntityClass);
		// Column objects need the entity class model, which only entityMgrIntf can supply.
		if (entityMgrIntf != null) {
			@SuppressWarnings("unchecked")
			List<Element> lstColEle = ele.elements(ENTITY_COLUMN);
			if (!ToolUtilities.isCollectionEmpty(lstColEle)) {
				entity.setColumns(parseColumnXml(entityMgrIntf, sEntityClass, lstColEle));
			}
		}
		return entity;
	}
 
	
	/**
	 * Inverse of parseXml. DS is written only when set, so a null ds reads back as null. Each
	 * column becomes one child element, in list order, through convertColumn2Xml.
	 */
	public static String convert2Xml(DBEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}
		Element ele = DocumentFactory.getInstance().createElement(DB_ENTITY);
		ele.addAttribute(SCHEMA, entity.getSchema());
		ele.addAttribute(TABLE, entity.getTable());
		if (entity.getDs() != null) {
			ele.addAttribute(DS, entity.getDs());
		}
		// The flag is written as the text true or false, which parseXml reads back with
		// getBoolean.
		ele.addAttribute(TD_MULTISET, "" + entity.isTDMultiSet());
		ele.addAttribute(PARTITION, entity.getPartition());
		ele.addAttribute(ENTITY_CLASS, entity.getEntityClass());
		List<ManagedData> lstColMo = entity.getColumns();
		if (!ToolUtilities.isCollectionEmpty(lstColMo)) {
			for (ManagedData colMo : lstColMo) {
				ele.add(convertColumn2Xml(colMo));
			}
		}
		return ToolUtilities.xmlElement2String(ele);
	}

 
	/**
	 * Writes only the attributes that BasicDBEntity.getVisibleAttr reports for the column. An
	 * attribute that is missing or not valid is skipped, so parseColumnXml later sees it as an
	 * empty string.
	 */
	public static Element convertColumn2Xml(ManagedData colMo) {
		Element ele = DocumentFactory.getInstance().createElement(ENTITY_COLUMN);

		Collection<String> lstAttrs = BasicDBEntity.getVisibleAttr(colMo);
		for (String attr : lstAttrs) {
			MOFMOAttribute aValue = colMo.getAttribute(attr);
			if (aValue == null || !aValue.isValid()) {
				continue;
			}
			String sValue = aValue.toString();
			ele.addAttribute(attr, sValue);
		}
		return ele;
	}
 
	/**
	 * Builds one new entity object per element, in element order, and fills every attribute type
	 * of the entity class from the XML attribute with the same name; a missing attribute counts as
	 * an empty string. A failure on one attribute is swallowed, with a stack trace only in debug
	 * mode, so that attribute is left as it was and the column is still added.
	 */
	public static List<ManagedData> parseColumnXml(EntityClassIntf entityMgrIntf, String entityClass,
			List<Element> lstColEles) throws Exception {
		List<ManagedData> lstReturn = new ArrayList<ManagedData>();
		// The class named by entityClass must be known to entityMgrIntf, because its model is used
		// directly to get the RDN.
		Model entityModel = entityMgrIntf.getEntityClass(entityClass);
		List<Attribute> lstAttr = entityMgrIntf.getEntityAttrTypes(entityModel.getRDN());
		for (Element eleXml : lstColEles) {
			ManagedData colMo = entityMgrIntf.newEntityMo(entityModel);
			for (Attribute attr : lstAttr) {
				String sValue = ToolUtilities.getString(eleXml.attributeValue(attr.getName()), "");
				try {
					// An empty value first sets the attribute to null; setAttributeValue is then
					// still called with the empty string.
					if (ToolUtilities.isStringEmpty(sValue)) {
						colMo.setAttribute(attr.getName(), (Object) null);
					}
					MoAttributePanel.setAttributeValue(attr, colMo, attr.getName(), sValue);
				} catch (Throwable err) {
					if (ToolUtilities.isDebug()) {
						err.printStackTrace();
					}
				}
			}
			lstReturn.add(colMo);
		}
		return lstReturn;
	}

	/**
	 * From table name format To SQL table filter
	 */
	public static String getTableSQLFilter(String sTable) {
		// Keeps literal text and turns each key into a single %. The tokenizer returns each @ as
		// its own token, which flips between literal and key mode. For example,
		// kpi_@yyyymmdd@_@cityid@ gives kpi_%_%, and @cityid@@yyyy@ gives %% because adjacent @
		// signs yield no empty token. An unclosed @ makes the rest of the text a key.
		String sRet = "";
		StringTokenizer tokenList = new StringTokenizer(sTable, "@", true);
		boolean isKey = false;
		while (tokenList.hasMoreTokens()) {
			String token = tokenList.nextToken();
			if (token.equals("@")) {
				isKey = !isKey;
				continue;
			}
			if (isKey) {
				sRet += "%";
			} else {
				sRet += token;
			}
		}
		return sRet;
	}

	/**
	 * From table name format To regular expression
	 */
	public static String getTableRegularExp(String sTable, boolean toLowerCase, EntityClassIntf entIntf)
			throws Exception {
		// Literal parts are escaped with replaceRegularExpKeyword, and each key is replaced by its
		// rule's regex through convertKey2Regular. When toLowerCase is set, the whole expression
		// is lowercased, the key regexes included, so callers must lowercase the name they test;
		// queryDBEntityInstance does this.
		String sRet = "";
		StringTokenizer tokenList = new StringTokenizer(sTable, "@", true);
		boolean isKey = false;
		while (tokenList.hasMoreTokens()) {
			String token = tokenList.nextToken();
			if (token.equals("@")) {
				isKey = !isKey;
				continue;
			}
			if (isKey) {
				sRet += convertKey2Regular(token, entIntf);
			} else {
				sRet += replaceRegularExpKeyword(token);
			}
		}
		if (toLowerCase) {
			return sRet.toLowerCase();
		} else {
			return sRet;
		}
	}

	/**
	 * Get all the keys from table name format
	 */
	public static Collection<String> getKeyList(String sTable) {
		// Returns keys in order of appearance with duplicates kept. For example,
		// @yyyy-mm-dd@_x_@yyyy-mm-dd@ gives two equal entries.
		List<String> lstKey = new ArrayList<String>();
		StringTokenizer tokenList = new StringTokenizer(sTable, "@", true);
		boolean isKey = false;
		while (tokenList.hasMoreTokens()) {
			String token = tokenList.nextToken();
			if (token.equals("@")) {
				isKey = !isKey;
				continue;
			}
			if (isKey) {
				lstKey.add(token);
			}
		}
		return lstKey;
	}

	/**
	 * Walks the lowercased format and consumes the lowercased real name from left to right,
	 * emitting a token per part. A key whose rule regex is exactly .* is not matched at once; it
	 * waits in sLastToken and takes the text skipped before the next match, or the text left at
	 * the end. For example, with format kpi_@x@ where x maps to .*, and real name kpi_abc, the
	 * result is CONST kpi_ and then NORMAL x = abc. Text skipped with no waiting key becomes
	 * UNKNOWN_VALUE, and a part that cannot be found becomes UNMATCHED_KEY with no value and
	 * consumes nothing.
	 */
	public static Collection<RegXToken> getRegularExpToken(String sTableFormat, String sRealTable,
			EntityClassIntf entIntf) throws Exception {
		sTableFormat = sTableFormat.toLowerCase();
		sRealTable = sRealTable.toLowerCase();

		List<RegXToken> lstTokens = new ArrayList<RegXToken>();
		StringTokenizer tokenList = new StringTokenizer(sTableFormat, "@", true);
		boolean isKey = false;
		String sLastToken = "";
		while (tokenList.hasMoreTokens()) {
			String token = tokenList.nextToken();
			if (token.equals("@")) {
				isKey = !isKey;
				continue;
			}
			if (isKey) {
				String sRegX = convertKey2Regular(token, entIntf);
				// A wildcard key would match everything at once, so its value is only known once
				// the next part is located.
				if (sRegX.equals(".*")) {
					sLastToken = token;
					continue;
				}
				// ------------------ Key match ---------------------

				Pattern pattern = Pattern.compile(sRegX);
				Matcher matcher = pattern.matcher(CharBuffer.wrap(sRealTable));
				if (matcher.find()) {// ----- found matched ------
					String sFound = matcher.group(0);

					// The start is taken as the first occurrence of the matched text, and
					// everything before it is credited to the waiting key or marked unknown.
					int iPos = sRealTable.indexOf(sFound);
					if (iPos >= 0) {
						if (iPos > 0) {
							String sLastText = sRealTable.substring(0, iPos);
							if (ToolUtilities.isStringEmpty(sLastToken)) {
								lstTokens.add(new RegXToken("UNKNOWN_VALUE", null, sLastText));
							} else {
								lstTokens.add(new RegXToken("NORMAL", sLastToken, sLastText));
							}
						}
						// Drops the consumed prefix so later parts are searched only after this
						// match.
						sRealTable = sRealTable.substring(iPos + sFound.length());
					}
					lstTokens.add(new RegXToken("NORMAL", token, sFound));
				} else {
					lstTokens.add(new RegXToken("UNMATCHED_KEY", token, null));
				}
			} else {
				// ------------------ Constant match ---------------------
				int iPos = sRealTable.indexOf(token);
				if (iPos >= 0) {// ----- found matched ------
					if (iPos > 0) {
						String sLastText = sRealTable.substring(0, iPos);
						if (ToolUtilities.isStringEmpty(sLastToken)) {
							lstTokens.add(new RegXToken("UNKNOWN_VALUE", null, sLastText));
						} else {
							lstTokens.add(new RegXToken("NORMAL", sLastToken, sLastText));
						}
					}
					lstTokens.add(new RegXToken("CONST", token, token));
					sRealTable = sRealTable.substring(iPos + token.length());
				} else {
					lstTokens.add(new RegXToken("UNMATCHED_KEY", token, null));
				}
			}
			// A waiting wildcard key is cleared after any other part, matched or not, so it can
			// only claim text skipped by the very next part.
			sLastToken = "";
		}
		// Text left after the last part goes to a trailing wildcard key, or else is kept as
		// UNKNOWN_VALUE, so the tokens still cover the whole name.
		if (!ToolUtilities.isStringEmpty(sLastToken)) {
			lstTokens.add(new RegXToken("NORMAL", sLastToken, sRealTable));
		} else if (sRealTable != null && !sRealTable.equals("")) {
			lstTokens.add(new RegXToken("UNKNOWN_VALUE", null, sRealTable));
		}

		return lstTokens;
	}

	/**
	 * Backslash comes first, so the backslashes inserted for the later characters are not escaped
	 * a second time.
	 */
	public static final String[] RegularKeyword = new String[] { "\\", ".", "*", "$", "^", "?", "+", "-", "{", "}",
			"[", "]", "," };

	/**
	 * Prefixes each listed character with a backslash so it matches literally; for example, a.b
	 * becomes a\.b.
	 */
	public static String replaceRegularExpKeyword(String sExp) {
		for (int i = 0; i < RegularKeyword.length; i++) {
			sExp = ToolUtilities.replaceAll(sExp, RegularKeyword[i], "\\" + RegularKeyword[i]);
		}
		return sExp;
	}

	/**
	 * Rules are found under the key as written, as calcRealEntityName finds them. A key without a
	 * rule is an error, not a literal.
	 */
	public static String convertKey2Regular(String sExp, EntityClassIntf entIntf) throws Exception {
		// getRegularExpToken lowercases the format before calling this method, so its lookups use
		// lowercase keys, while getTableRegularExp passes each key as written.
		EntityRule entityRule = entIntf.getEntityRule(sExp);
		if (entityRule == null) {
			throw new Exception(SrvRes.getString("Entity rule is note defined") + " : " + sExp);
		}
		return entityRule.getRegularExpression();
	}

	/**
	 * Manual check that prints the names calcRealEntityName builds from a variable map. For the
	 * formats that should match, it checks that the regex matches the real name and that
	 * RegXToken.encapsuleExp rebuilds the name from the tokens. It repeats these checks for the
	 * formats that should fail. Unexpected outcomes go to standard error. Every key used must have
	 * a rule in EntityClassMgr, or the run stops with an exception.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("\n=============  Matched Real Convert =============\n");

		String[][] testConvert = new String[][] {
				new String[] { "kpi_test.*_{2001/02/03}_tianjing", "kpi_test.*_{@yyyy/mm/dd@}_@cityid@" },
				new String[] { "ID34_Tianjing2011-01-01_23:59:59&&1890-05-09",
						"@id@_@cityid@@yyyy-mm-dd@_@hh:min:ss@&&@yyyy-mm-dd@" },
				new String[] { "kpi_te+st-tianjing02//03//2010", "kpi_te+st-@cityid@@mm//dd//yyyy@" },
				new String[] { "kpi_test_2001-12-03_tianjing", "kpi_test_@yyyy-mm-dd@_@cityid@" },
				new String[] { "kpi_$test$_2001_01_02_tianjing", "kpi_$test$_@yyyy_mm_dd@_@cityid@" },
				new String[] { "kpi_test_20010203-tianjing", "kpi_test_@yyyymmdd@-@cityid@" },
				new String[] { "kpi_te,st3_changsha02\\02\\03,2012", "kpi_te,st3_@cityid@@hh\\mm\\dd,yyyy@" },
				new String[] { "kpi_??test_^^2001-02-03 23:55:50-tianjing",
						"kpi_??test_^^@yyyy-mm-dd hh:min:ss@-@cityid@" },
				new String[] { "kpi_test-tian?jing02/03/2010 02,59,59", "kpi_test-@cityid@@mm/dd/yyyy hh,min,ss@" },
				new String[] { "Akpi_???test3_15:30:00_changsha02//02/03,2012",
						"Akpi_???test3_@hh:min:ss@_@cityid@//@mm/dd,yyyy@" }, };

		Map<String, Object> mapVars = new TreeMap<String, Object>();
		mapVars.put("cityid", "NewYork");
		for (int i = 0; i < testConvert.length; i++) {
			String[] ss = testConvert[i];
			String sRealTableName = ss[0];
			String sTableFormat = ss[1];
			try {
				System.out.println("Format = " + sTableFormat + ", Real Table = "
						+ calcRealEntityName(sTableFormat, mapVars, EntityClassMgr.getInstance()));
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}

		System.out.println("\n=============  Matched Testing =============\n");

		String[][] testOK = new String[][] {
				new String[] { "kpi_test.*_{2001/02/03}_tianjing", "kpi_test.*_{@yyyy/mm/dd@}_@cityid@" },
				new String[] { "ID34_Tianjing2011-01-01_23:59:59&&1890-05-09",
						"@id@_@cityid@@yyyy-mm-dd@_@hh:min:ss@&&@yyyy-mm-dd@" },
				new String[] { "kpi_te+st-tianjing02//03//2010", "kpi_te+st-@cityid@@mm//dd//yyyy@" },
				new String[] { "kpi_test_2001-12-03_tianjing", "kpi_test_@yyyy-mm-dd@_@cityid@" },
				new String[] { "kpi_$test$_2001_01_02_tianjing", "kpi_$test$_@yyyy_mm_dd@_@cityid@" },
				new String[] { "kpi_test_20010203-tianjing", "kpi_test_@yyyymmdd@-@cityid@" },
				new String[] { "kpi_te,st3_changsha02\\02\\03,2012", "kpi_te,st3_@cityid@@hh\\mm\\dd,yyyy@" },
				new String[] { "kpi_??test_^^2001-02-03 23:55:50-tianjing",
						"kpi_??test_^^@yyyy-mm-dd hh:min:ss@-@cityid@" },
				new String[] { "kpi_test-tian?jing02/03/2010 02,59,59", "kpi_test-@cityid@@mm/dd/yyyy hh,min,ss@" },
				new String[] { "Akpi_???test3_15:30:00_changsha02//02/03,2012",
						"Akpi_???test3_@hh:min:ss@_@cityid@//@mm/dd,yyyy@" }, };

		for (int i = 0; i < testOK.length; i++) {
			String[] ss = testOK[i];
			String sRealTableName = ss[0];
			String sTableFormat = ss[1];
			String sTableRegx = getTableRegularExp(sTableFormat, true, EntityClassMgr.getInstance());
			boolean blmatch = sRealTableName.matches(sTableRegx);
			String sMsg = "match=" + blmatch + "   :  " + sRealTableName + " ==> (" + sTableFormat + ")    ====> ["
					+ sTableRegx + "]";
			if (blmatch) {
				System.out.println(sMsg);
			} else {
				System.err.println(sMsg);
			}

			Collection<RegXToken> tokenLst = getRegularExpToken(sTableFormat, sRealTableName,
					EntityClassMgr.getInstance());
			System.out.println(ToolUtilities.listToLog(tokenLst, true));

			String sReEncapsule = RegXToken.encapsuleExp(tokenLst);
			// The tokens must rebuild the exact real name; otherwise the split lost or reordered
			// text.
			if (!ToolUtilities.isStringEqual(sReEncapsule, sRealTableName)) {
				System.err.println("Found encapsule errror : " + sReEncapsule + "   !=  OLD:[" + sRealTableName + "]");
			}
			System.out.println("...................");
		}

		System.out.println("\n=============  Unmatched Testing =============\n");

		String[][] testFailed = new String[][] {

				new String[] { "kpi_test3_2015-9-10 11:00:60", "kpi_test3_@yyyy-mm-dd@ @hh:min:ss@" },
				new String[] { "kpi_te+st-tianjing02//03//2010", "kpi_test-@cityid@@mm//dd//yyyy@" },
				new String[] { "kpi_test-2001/02/03_tianjing", "kpi_test_@yyyy/mm/dd@_@cityid@" },
				new String[] { "kpi_test_2001-02-03_tianjing", "kpi_test-@yyyy-mm-dd@_@cityid@" },
				new String[] { "kpi_test_2001_02_03_tianjing", "kpi_test@yyyy_mm_dd@@cityid@" },
				new String[] { "kpi_$test$_2001_03_31_tianjing", "kpi_test$_@yyyy_mm_dd@_@cityid@" },
				new String[] { "kpi_test_12-43-tianjing", "kpi_test_@mm-dd@-@cityid@" },
				new String[] { "kpi_test-tianjing02/43/2010", "kpi_test-@cityid@@mm/dd/yyyy@" },
				new String[] { "kpi_test3_changsha02//02/03,4012", "kpi_test3@cityid@//@mm/dd,yyyy@" },
				new String[] { "kpi_test_2001-02-03 34:55:00-tianjing", "kpi_test_@yyyy-mm-dd hh:min:ss@-@cityid@" },
				new String[] { "kpi_test-tianjing02/03/2010 2:56:00", "kpi_test-@cityid@@mm/dd/yyyy hh:min@" },
				new String[] { "kpi_test3_15:30:00_changsha02//02/03,2012",
						"kpi_test3_@yyyy-hh:min:ss@_@cityid@//@mm/dd,yyyy@" },
				new String[] { "kpi_test_2001-02-03 23:65:5-tianjing", "kpi_test_@yyyy-mm-dd hh:min:ss@-@cityid@" },
				new String[] { "kpi_test-tianjing-13/13/2010 02,59,60", "kpi_test-@cityid@-@mm/dd/yyyy hh,min,ss@" },
				new String[] { "kpi_test3_15:30:00_changsha0//0/03,2012",
						"kpi_test3_@hh:min:ss@_@cityid@//@mm/dd,yyyy@" }, };

		for (int i = 0; i < testFailed.length; i++) {
			String[] ss = testFailed[i];
			String sRealTableName = ss[0];
			String sTableFormat = ss[1];
			String sTableRegx = getTableRegularExp(sTableFormat, true, EntityClassMgr.getInstance());
			boolean blmatch = sRealTableName.matches(sTableRegx);
			String sMsg = "match=" + blmatch + "   :  " + sRealTableName + " ==> (" + sTableFormat + ")    ====> ["
					+ sTableRegx + "]";
			if (blmatch) {
				System.err.println(sMsg);
			} else {
				System.out.println(sMsg);
			}

			Collection<RegXToken> tokenLst = getRegularExpToken(sTableFormat, sRealTableName,
					EntityClassMgr.getInstance());
			System.out.println(ToolUtilities.listToLog(tokenLst, true));

			String sReEncapsule = RegXToken.encapsuleExp(tokenLst);
			if (!ToolUtilities.isStringEqual(sReEncapsule, sRealTableName)) {
				System.err.println("Found encapsule error : " + sReEncapsule + "   !=  OLD:[" + sRealTableName + "]");
			}
			System.out.println("........................");
			ToolUtilities.sleep(10L);
		}
	}

	/**
	 * @see #getTableCreater(DBEntity, EnvMO, EnvGetterIntf)
	 */
	@Deprecated
	public static DBTableCreater getTableCreater(DBEntity entity, String sEnv, EnvGetterIntf envGetter)
			throws Exception {
		// An empty environment name is rejected before lookup. The entity's ds must name a
		// variable of that environment that is a data source.
		if (ToolUtilities.isStringEmpty(sEnv)) {
			throw new Exception(SrvRes.getString("Please select valid environment"));
		}
		EnvVariable envVar = envGetter.getEnvVar(sEnv, entity.getDs());
		if (envVar == null || !envVar.isDatasource()) {
			throw new Exception(entity.getDs() + " " + SrvRes.getString("is not a valid data source"));
		}
		return getTableCreater(entity, envVar.getDBDatasource());
	}

	/**
	 * Get DB table creater
	 */
	public static DBTableCreater getTableCreater(DBEntity entity, EnvMO env, EnvGetterIntf envGetter) throws Exception {
		// Makes the same checks as the name-based overload, but takes the environment object.
		if (env == null) {
			throw new Exception(SrvRes.getString("Please select valid environment"));
		}
		EnvVariable envVar = envGetter.getEnvVar(env, entity.getDs());
		if (envVar == null || !envVar.isDatasource()) {
			throw new Exception(entity.getDs() + " " + SrvRes.getString("is not a valid data source"));
		}
		return getTableCreater(entity, envVar.getDBDatasource());
	}

	/**
	 * Both environment overloads end here. A new DBEntityFactory plugin instance is made on each
	 * call, and creation is delegated to it. A null data source is rejected with a message that is
	 * not passed through SrvRes.
	 */
	@SuppressWarnings("deprecation")
	public static DBTableCreater getTableCreater(DBEntity entity, DBDataSourceIntf ds) throws Exception {
		if (ds == null) {
			throw new Exception(entity.getDs() + " is not a valid data source");
		}

		DBEntityFactory factory = SysPluginMgr.newInstance(DBEntityFactory.class);
		return factory.getTableCreater(entity, ds);
	}

	/**
	 * Creates the database entity and returns its table name with schema
	 */
	public static String createDBEntity(DBEntity entity, EnvMO env, Map<String, String> vars, EntityClassIntf entIntf)
			throws Exception {
		// Resolves the ds variable through the EnvMgr singleton, then builds the qualified name
		// and the DDL before connecting, so errors in generation occur while no connection is
		// open. SQL errors are wrapped with the statement text. The connection is released in
		// finally on every path, and the name computed before execution is returned.
		if (entity == null) {
			throw new Exception(SrvRes.getString("Entity is null, can not be created"));
		}
		if (env == null) {
			throw new Exception(SrvRes.getString("Please select valid environment"));
		}

		DBEntity dbEnt = entity;

		EnvVariable dsVar = EnvMgr.getInstance().getEnvVar(env, dbEnt.getDs());
		if (dsVar == null) {
			throw new Exception(String.format(SrvRes.getString("Can not find ds in env"), env.getName(), dbEnt.getDs()));
		}

		if (!dsVar.isDatasource()) {
			throw new Exception("(" + dbEnt.getDs() + ") " + SrvRes.getString("is not a DB datasource"));
		}
		// The name and the SQL come from the same creator and variables, so the returned name
		// matches the created table.
		DBTableCreater creater = getTableCreater(dbEnt, dsVar.getDBDatasource());
		String sTableName = creater.generateTableNameWithSchema(vars, env, entIntf);
		String sSQL = creater.generateTableSQL(vars, env, entIntf);

		IConnectDB dbConn = null;
		try {
			dbConn = IConnectDB.connectDB(dsVar.getDBDatasource());
			dbConn.executeSQL(sSQL);
			return sTableName;
		} catch (SQLException sqlError) {
			throw new Exception(
					SrvRes.getString("Failed to execute SQL") + " : " + sqlError.getMessage() + "\nSQL : " + sSQL,
					sqlError);
		} finally {
			IConnectDB.release(dbConn);
		}
	}

	/**
	 * Checks the entity's DDL by creating a table from sample variables built from the current
	 * time, then dropping it by the same qualified name. A create failure is wrapped with the name
	 * and SQL; an error from the drop statement is thrown as is. Returns the name of the table
	 * that was created and dropped.
	 */
	public static String testCreateAndDropEntity(DBEntity entity, EnvMO envMo, DBDataSourceIntf ds) throws Exception {
		IConnectDB conn = null;
		try {
			DBTableCreater creater = getTableCreater(entity, ds);
			Map<String, String> vars = EntityRuleMgr.getIntance().buildSampleData(System.currentTimeMillis());

			String sFullTableName = creater.generateTableNameWithSchema(vars, envMo, EntityClassMgr.getInstance());
			String sSQL = creater.generateTableSQL(vars, envMo, EntityClassMgr.getInstance());

			conn = IConnectDB.connectDB(ds);
			try {
				conn.executeSQL(sSQL);
			} catch (Exception exp) {
				throw new Exception(
						SrvRes.getString("Failed to create table") + " : " + sFullTableName + "\nSQL : " + sSQL, exp);
			}

			conn.executeSQL("drop table " + sFullTableName);

			return sFullTableName;
		} finally {
			IConnectDB.release(conn);
		}
	}

	/**
	 * Delegates to the factory for the database-specific query that lists tables in a schema
	 * matching the LIKE filter.
	 */
	public static String getTableSQL(String sDBType, String sSchema, String tableNameFilter) {
		return DBEntityFactory.getFactory().getTableSql(sDBType, sSchema, tableNameFilter);
	}
 
	/**
	 * Returns column labels on the left and matching rows on the right. The LIKE filter narrows
	 * rows on the server, and then the format regex is applied to the second result column,
	 * lowercased and trimmed, because % accepts values that the key rules reject. Rows whose
	 * second column is empty are dropped. When the result has no columns, an empty pair is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public static Pair<List<String>, List<List<String>>> queryDBEntityInstance(DBDataSourceIntf ds, String schema,
			String sTableFormat) throws Exception {

		Pair<List<String>, List<List<String>>> ret = new Pair(new ArrayList<String>(), new ArrayList<List<String>>());
		IConnectDB conn = null;
		try {
			conn = IConnectDB.connectDB(ds);
			String sSql = getTableSQL(ds.getDBType(), schema, getTableSQLFilter(sTableFormat));
			if (ToolUtilities.isDebug()) {
				System.out.println(sSql);
			}
			IResultset rs = conn.query(sSql);
			int iColCnt = rs.getMetaData().getColumnCount();
			if (iColCnt <= 0) {
				return ret;
			}
			for (int i = 0; i < iColCnt; i++) {
				int icol = i + 1;
				String sLabel = rs.getMetaData().getColumnLabel(icol);
				ret.left.add(sLabel);
			}

			// The regex is built once and lowercased to agree with the lowercased names it is
			// tested against.
			String sRegX = getTableRegularExp(sTableFormat, true, EntityClassMgr.getInstance());
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				int icol = 0;
				String sTableName = null;
				for (int i = 0; i < iColCnt; i++) {
					icol = i + 1;
					row.add(i, (String) rs.getObject(icol));
					// The query is expected to return the table name in its second column.
					if (icol == 2) {
						sTableName = rs.getString(icol);
					}
				}
				if (ToolUtilities.isStringEmpty(sTableName)) {
					continue;
				}
				sTableName = sTableName.toLowerCase().trim();
				if (!sTableName.matches(sRegX)) {
					continue;
				}
				ret.right.add(row);
			}

			return ret;
		} finally {
			IConnectDB.release(conn);
		}

	}

	/**
	 * Lists base tables through JDBC metadata with any catalog and any table name. The result is
	 * sorted with ToolUtilities.compareString, and duplicates across schemas are kept.
	 */
	public static List<String> queryTablesFromDB(DBDatasource db, String schemaPattern) throws Exception {
		ResultSet rs = null, rsC = null;
		Connection conn = ToolUtilities.connectDB(db.getDriverClass(), db.getUrl(), db.getUserName(), db.getPassword());
		try {
			List<String> tables = new ArrayList<>();
			DatabaseMetaData meta = conn.getMetaData();
			String types[] = { "TABLE" };

			// An empty schema pattern becomes %, which lists tables in every schema.
			rs = meta.getTables(null, ToolUtilities.isStringEmpty(schemaPattern) ? "%" : schemaPattern, "%", types);
			while (rs.next()) {
				String sTable = rs.getString("TABLE_NAME");
				if (ToolUtilities.isStringEmpty(sTable)) {
					continue;
				}
				tables.add(sTable);
			}
			// When the given schema finds nothing, the query is retried with it uppercased, since
			// many databases store unquoted identifiers in upper case.
			if (tables.isEmpty() && !ToolUtilities.isStringEmpty(schemaPattern)) {
				rs = meta.getTables(null, schemaPattern.toUpperCase(), "%", types);
				while (rs.next()) {
					String sTable = rs.getString("TABLE_NAME");
					if (ToolUtilities.isStringEmpty(sTable)) {
						continue;
					}
					tables.add(sTable);
				}
			}

			Collections.sort(tables, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return ToolUtilities.compareString("" + o1, "" + o2);
				}
			});

			return tables;
		} finally {
			ToolUtilities.closeRsConn(conn, new ResultSet[] { rs, rsC });
		}
	}

 
	/**
	 * Reads the columns of sTable from JDBC metadata across all schemas, then keeps only those
	 * whose schema passes isStringEqual with schemaPattern, so schemaPattern is compared as a
	 * value, not used as a pattern. Since JDBC treats sTable as a pattern, an underscore or % in
	 * the name acts as a wildcard. Each JDBC type code is mapped to a type name, and any code not
	 * listed becomes VARCHAR.
	 */
	public static List<BasicDBEntity> queryColumnsFromDB(DBDatasource db, String schemaPattern, String sTable)
			throws Exception {
		List<BasicDBEntity> lstCols = new ArrayList<>();
		ResultSet rsC = null;
		Connection conn = ToolUtilities.connectDB(db.getDriverClass(), db.getUrl(), db.getUserName(), db.getPassword());
		try {
			DatabaseMetaData meta = conn.getMetaData();
			rsC = meta.getColumns(null, "%", sTable, "%");
			while (rsC.next()) {
				String schema = rsC.getString("TABLE_SCHEM");
				if (!ToolUtilities.isStringEqual(schema, schemaPattern, true)) {
					continue;
				}
				rsC.getString("TYPE_NAME");
				int datasize = rsC.getInt("COLUMN_SIZE");
				int digits = rsC.getInt("DECIMAL_DIGITS");
				int nullable = rsC.getInt("NULLABLE");

				String columnName = rsC.getString("COLUMN_NAME");

				int colType = rsC.getInt("DATA_TYPE");
				BasicDBEntity colMo = new BasicDBEntity();
				colMo.setColName(columnName);
				// JDBC reports 0 for no nulls, 1 for nullable and 2 for unknown, so unknown is
				// treated as nullable here.
				colMo.setCanBeNull(nullable > 0);
				colMo.setSize(datasize);

				switch (colType) {
				case java.sql.Types.CHAR:
					colMo.setDataType("CHAR");
					break;
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
					// Numbers with decimal digits map to DECIMAL, with those digits stored as the
					// precision. Whole numbers pick the smallest integer type by size. For
					// example, size 9 with 0 digits gives INTEGER, while size 12 with 2 digits
					// gives DECIMAL.
					if (digits > 0) {
						colMo.setDataType("DECIMAL");
						colMo.setPrecision(digits);
					} else {
						// The bounds are inclusive: size 2 gives BYTEINT, 3 gives SMALLINT, and 10
						// gives BIGINT.
						if (datasize <= 2) {
							colMo.setDataType("BYTEINT");
						} else if (datasize <= 4) {
							colMo.setDataType("SMALLINT");
						} else if (datasize <= 9) {
							colMo.setDataType("INTEGER");
						} else {
							colMo.setDataType("BIGINT");
						}
					}
					break;

				case java.sql.Types.BOOLEAN:
					// Booleans are stored as a one-byte integer type.
					colMo.setDataType("BYTEINT");
					break;

				case java.sql.Types.CLOB:
				case 2011:
					colMo.setDataType("CLOB");
					break;

				case java.sql.Types.BLOB:
					colMo.setDataType("BLOB");
					break;
				case java.sql.Types.TIMESTAMP:// 93
					colMo.setDataType("TIMESTAMP");
					break;
				default: {// Unknown. Using string instead
					colMo.setDataType("VARCHAR");
				}
				}

				// The default is read in its own try, so a driver failure on COLUMN_DEF drops only
				// the default, not the column.
				try {
					String sDefault = rsC.getString("COLUMN_DEF");
					if (!ToolUtilities.isStringEmpty(sDefault)) {
						colMo.setDefaultValue(sDefault);
					}
				} catch (Throwable e) {
				}

				lstCols.add(colMo);
			}
			return lstCols;
		} finally {
			ToolUtilities.closeRsConn(conn, new ResultSet[] { rsC });
		}
	}
}
