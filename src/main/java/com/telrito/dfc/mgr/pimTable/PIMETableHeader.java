/*
 * Describes one table column: a numeric id that rows use to tag cells, a name used for lookups, an
 * optional label and description, a logic type string and free extension-config text. Headers
 * round-trip through JSON objects or their text, and toJason writes a whole list as a JSON array.
 * The logic type drives the isString, isBoolean, isEnum and isAttachFileMap checks, with enum
 * types written as ENUM_ followed by the enum name.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.mda.PIMBase;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PIMETableHeader implements Serializable {
	private static final long serialVersionUID = 2741310214106913721L;
	
	/**
	 * Prefix that marks an enum logic type; getEnumType("Color") and setEnumType("Color") both
	 * produce "ENUM_Color".
	 */
	public static final String ENUM_HEADER = "ENUM_";
	public static final String TYPE_STRING = "STRING";
	public static final String TYPE_BOOLEAN = "BOOLEAN";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_ATTACH_FILE_MAP = "FT_AtcFileMap";
	
	public PIMETableHeader() {
		super();
	}

	public PIMETableHeader(int id, String name, String label) {
		super();
		setId(id);
		setName(name);
		setLable(label);
	}
	
	public int getId() {
		return _id;
	}
	
	public void setId(int _id) {
		this._id = _id;
	}

	public String saveText() {
		return toJson(this).toString();
	}
	
	public static PIMETableHeader fromJson(JSONObject obj) {
		PIMETableHeader header = new PIMETableHeader();
		header.loadFromJson(obj);
		return header;
	}

	public JSONObject toJson() {
		return toJson(this);
	}
	
	public static PIMETableHeader fromJson(String sText) {
		PIMETableHeader header = new PIMETableHeader();
		header.loadFromText(sText);
		return header;
	}

	/**
	 * 检查数据合法性
	 */
	public void verify() {
		// The default id is -1, so a header made with the no-argument constructor fails here until
		// setId gives it 0 or more.
		if(getId() < 0) {
			throw new RuntimeException(SrvRes.getString("Column id should not be empty"));
		}
		if(ToolUtilities.isStringEmpty(_name)) {
			throw new RuntimeException(SrvRes.getString("Column name should not be empty"));
		}
	}
	
	public void loadFromText(String sText) {
		try {
			// A parse failure, including text that is not a JSON object, is passed to
			// ToolUtilities.throwRuntimeException.
			JSONObject obj = JSONObject.fromObject(sText);
			loadFromJson(obj);
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
		}
	}

	public static JSONObject toJson(PIMETableHeader header) {
		JSONObject obj = new JSONObject();
		// The id is written as a string, e.g. "1", and loadFromJson reads it back through
		// ToolUtilities.getInteger.
		obj.put("id", "" + header.getId());
		obj.put("name", header.getName());
		obj.put("label", header.getLabel());
		obj.put("desc", header.getDesc());
		obj.put("ltype", header.getLogicType());
		obj.put("extConfig", header.getExtendConfig());
		return obj;
	}

	public void loadFromJson(JSONObject obj) {
		try {
			setId(ToolUtilities.getInteger(obj.get("id")));
			// json-lib's getString throws when the key is missing, so an object without "name"
			// fails the whole load through the outer catch.
			setName(obj.getString("name"));
			// A missing label leaves the current value, which is "" on a new header.
			if(obj.containsKey("label")) {
				setLable(obj.getString("label"));
			}
			if(obj.containsKey("desc")) {
				setDesc(obj.getString("desc"));
			}
			// A missing ltype makes getString throw, so the type falls back to STRING.
			try {
				setLogicType(obj.getString("ltype"));
			}catch(Exception exp) {
				setLogicType(PIMETableHeader.TYPE_STRING);
			}
			// A missing extConfig is ignored, keeping the current text, which is "" on a new
			// header.
			try {
				setExtendConfig(obj.getString("extConfig"));
			}catch(Exception e) {
				;
			}
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
		}
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _lable;
	}

	public String getDesc() {
		return _desc;
	}
	public void setName(String name) {
		// Names are trimmed and null becomes "", while labels and descriptions keep null as null.
		_name = name == null ? "" : name.trim();
	}

	public void setLable(String label) {
		_lable = label == null ? null : label.trim();
	}

	public void setDesc(String desc) {
		_desc = desc == null ? null : desc.trim();
	}
	
	/**
	 * Example: name "qty" with label "Quantity" gives "Quantity"; with an empty label it gives
	 * "qty".
	 */
	public String getNameText() {
		if(ToolUtilities.isStringEmpty(getLabel())) {
			return this.getName();
		} else {
			return this.getLabel();
		}
	}

	public String getLogicType() {
		return _logicType;
	}

	public void setLogicType(String logicType) {
		this._logicType = logicType;
	}

	
	/* 列的扩展配置文本 */
	public String getExtendConfig() {
		return _extendConfig;
	}

	public void setExtendConfig(String extendConfig) {
		this._extendConfig = extendConfig;
	}
	
	public void setEnumType(String enumName) {
		setLogicType(PIMETableHeader.ENUM_HEADER + enumName);
	}
	
	public boolean isString() {
		return PIMETableHeader.isString(this.getLogicType());
	}
	public static boolean isString(String ltype) {
		return ToolUtilities.isStringEqual(ltype, TYPE_STRING);
	}
	
	public boolean isBoolean() {
		return PIMETableHeader.isBoolean(this.getLogicType());
	}
	public static boolean isBoolean(String ltype) {
		return ToolUtilities.isStringEqual(ltype, TYPE_BOOLEAN);
	}
	
	public boolean isEnum() {
		return PIMETableHeader.isEnum(this.getLogicType());
	}
	/**
	 * Any type beginning with ENUM_ counts, and a null type is never an enum.
	 */
	public static boolean isEnum(String ltype) {
		return (ltype != null && ltype.startsWith(PIMETableHeader.ENUM_HEADER));
	}
	
	public boolean isAttachFileMap() {
		return PIMETableHeader.isAttachFileMap(this.getLogicType());
	}
	/**
	 * Uses a prefix test, so any type beginning with FT_AtcFileMap also matches.
	 */
	public static boolean isAttachFileMap(String ltype) {
		return (ltype != null && ltype.startsWith(PIMETableHeader.TYPE_ATTACH_FILE_MAP));
	}
	
	public String getEnumName() {
		return getEnumName(this.getLogicType());
	}
	/**
	 * Returns "" for non-enum types; otherwise ToolUtilities.replaceFirst is given the type, the
	 * ENUM_ prefix and an empty replacement.
	 */
	public static String getEnumName(String ltype) {
		return !isEnum(ltype) ? "" : ToolUtilities.replaceFirst(ltype, PIMETableHeader.ENUM_HEADER, "");
	}
	
	public static String getEnumType(String enumName) {
		return PIMETableHeader.ENUM_HEADER + enumName;
	}

	/**
	 * 取得表头名称或Lable的String值
	 */
	@Override
	public String toString() {
		// Gives the same text as getNameText, since a label equal to the name yields the name
		// either way.
		if(ToolUtilities.isStringEmpty(getLabel())) {
			return getName();
		} else if (ToolUtilities.isStringEqual(getName(), getLabel())) {
			return getName();
		} else {
			return getLabel();
		}
	}
	
	/**
	 * 把自定义实体类的表头描述，转换为json字符串。
	 * @param headers
	 * @return
	 */
	public static String toJason(List<PIMETableHeader> headers) {
		JSONArray arr = new JSONArray();
		for(PIMETableHeader h : headers) {
			arr.add(h.toJson());
		}
		return arr.toString();
	}
	
	/**
	 * Demonstration run: builds three headers, prints their JSON text singly and as an array,
	 * parses the array back, then passes the list through PIMBase.convertETableHeader2ExtType and
	 * PIMBase.getETableHeader and prints the results.
	 */
	public static void main(String[] args) {
		PIMETableHeader header = new PIMETableHeader(1, "test", "this , is a , \"test\" : \"header\"");
		String sJson = header.saveText();
		System.out.println(sJson);
		PIMETableHeader header2 = PIMETableHeader.fromJson(sJson);
		System.out.println(header2);
		header2.setId(2);
		header2.setName("test2");
		
		PIMETableHeader header3 = new PIMETableHeader(3, "test3", "test3");
		header3.setLogicType("FT_SelectUser");
		header3.setExtendConfig("{\"userSelectMode\":\"SingleSelect\", \"userGroup\":\"e441fa36_dd6f_4b31_865d_267fd46de39a\", \"groupName\":\"示例用户组\"}");
		System.out.println(header3);

		JSONArray arr = new JSONArray();
		arr.add(header.toJson());
		arr.add(header2.toJson());
		arr.add(header3.toJson());
		String sTextArr = arr.toString();
		System.out.println(sTextArr);
		
		JSONArray arr2 = JSONArray.fromObject(sTextArr);
		for(Object obj : arr2) {
			System.out.println(obj);
		}
		
		ArrayList<PIMETableHeader> lstHeaders = new ArrayList<PIMETableHeader>();
		lstHeaders.add(header);
		lstHeaders.add(header2);
		lstHeaders.add(header3);

		System.out.println("============  PIM  =============");
		String pimDef = PIMBase.convertETableHeader2ExtType(lstHeaders);
		System.out.println(pimDef);
		List<PIMETableHeader> lstHeader = PIMBase.getETableHeader(pimDef);
		System.out.println(ToolUtilities.logString(lstHeader, true));
		System.out.println(PIMBase.getETableHeader("etable"));
		
	}
	
	/**
	 * 表头ID，是表头列的唯一标识。
	 * */
	protected int _id = -1;
	protected String _name = "";
	protected String _lable = "";
	protected String _desc = "";
	protected String _logicType = PIMETableHeader.TYPE_STRING;
	protected String _extendConfig = "";
}
