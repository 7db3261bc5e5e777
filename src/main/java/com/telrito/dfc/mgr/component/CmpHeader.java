/*
 * Describes one column header of a component's data meta, made of an integer id, a trimmed name,
 * an optional label and a logic type string that defaults to STRING. Headers round-trip through
 * JSON with the keys id, name, label and ltype. toJson and saveText write them, and fromJson,
 * loadFromText and loadFromJson read them back. The static helpers sort a logic type into string,
 * boolean or enum, where an enum type is the ENUM_ prefix followed by the enum name. verify checks
 * that the id and the name were set before the header is used.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 数据组件的数据头<br>
 * 此数据头不包含数据类型<br> 
 * type只在属性栏显示<br>
 */
public class CmpHeader implements Serializable
{
	private static final long serialVersionUID = 2741310214106913721L;
	
	public final static String ENUM_HEADER = "ENUM_";
	public final static String TYPE_STRING = "STRING"; 
	public final static String TYPE_BOOLEAN = "BOOLEAN"; 
	
	/**
	 * The value -1 means the id is unset, and verify rejects it.
	 */
	protected int _id = -1;
	protected String _name = "";
	protected String _lable = "";
	/**
	 * loadFromJson falls back to this same default when the JSON has no ltype.
	 */
	protected String _logicType = TYPE_STRING;
	
    public CmpHeader()
    {
        
    }
    
    public CmpHeader(int id, String name, String label)
    {
    	setId(id);
        setName(name);
        setLable(label);
    }
    
	public int getId()
	{
		return _id;
	}

	public void setId(int _id)
	{
		this._id = _id;
	}

	/**
     * 导出相关配置数据到字符串<br>
     */
    public String saveText()
    {
    	// This produces the same object as toJson, so the text can be read back with
    	// fromJson(String).
    	return toJson(this).toString();
    }
    
    public static CmpHeader fromJson(JSONObject obj)
    {
    	CmpHeader header = new CmpHeader();
    	header.loadFromJson(obj);
    	return header;
    }
    
    public JSONObject toJson(){
    	return toJson(this);
    }
    
    public static CmpHeader fromJson(String sText)
    {
    	CmpHeader header = new CmpHeader();
    	header.loadFromText(sText);
    	return header;
    }
    
    public void verify(){
    	if( getId() < 0 ){
    		// Any negative id fails here, including the -1 left by the no-argument constructor.
    		throw new RuntimeException(SrvRes.getString("Column id should not be empty"));
    	}
    	if( ToolUtilities.isStringEmpty(_name) ){
    		throw new RuntimeException(SrvRes.getString("Column name should not be empty"));
    	}
    }

    /**
     * 从字符串加载相关配置数据<br>
     * @param sText
     */
    public void loadFromText(String sText)
    {
    	try
    	{
            JSONObject obj = JSONObject.fromObject(sText);
            loadFromJson(obj);
    	}catch(Throwable err){
    		// Parse and load errors are handed to ToolUtilities.throwRuntimeException, so this
    		// method declares no checked exception.
    		ToolUtilities.throwRuntimeException(err);
    	}

    }
    
    public static JSONObject toJson(CmpHeader header)
    {
        JSONObject obj = new JSONObject();
        // The id is written as a string, for example "1", and loadFromJson turns it back into an
        // int with ToolUtilities.getInteger.
        obj.put("id", ""+header.getId());
        obj.put("name", header.getName());
        obj.put("label", header.getLabel());
        obj.put("ltype", header.getLogicType());
        return obj;
    }
    
    public void loadFromJson(JSONObject obj)
    {
    	try
    	{
            setId(ToolUtilities.getInteger(obj.get("id")));
            setName(obj.getString("name"));
            // The label is optional, and a missing label stays null rather than becoming "".
            setLable(obj.optString("label", null));
            try
            {
            	// json-lib's getString throws when the key is absent, so JSON without ltype loads
            	// with the logic type STRING.
            	setLogicType(obj.getString("ltype"));
            }catch(Exception exp){
            	setLogicType(TYPE_STRING);
            }
    	}catch(Throwable err){
    		ToolUtilities.throwRuntimeException(err);
    	}
    	
    }

    public String getName()
    {
        return _name;
    }
    
    public String getLabel()
    {
        return _lable;
    }
    
    public void setName(String name)
    {
        // The name is never null: null becomes "" and other values are trimmed, so verify's empty
        // check also catches blank names.
        _name = name == null ? "" : name.trim();
    }

    /**
     * 设置国际化名称<br>
     */
	public void setLable(String label)
	{
		_lable = label == null?null:label.trim();
	}
    
    /**
     * 获取国际化的名称
     * @return
     */
    public String getNameText()
    {
    	// The label is preferred, and the name is used when the label is null or empty.
    	if( ToolUtilities.isStringEmpty(getLabel()) )
    	{
    		return getName();
    	}
        return getLabel();
    }

	public String getLogicType()
	{
		return _logicType;
	}

	public void setLogicType(String logicType)
	{
		this._logicType = logicType;
	}
	
	public void setEnumType(String enumName)
	{
		setLogicType(ENUM_HEADER + enumName);
	}
	
	public boolean isString()
	{
		return isString(getLogicType());
	}

	public static boolean isString(String ltype)
	{
		return ToolUtilities.isStringEqual(ltype, TYPE_STRING);
	}
	
	public boolean isBoolean()
	{
		return isBoolean(getLogicType());
	}

	public static boolean isBoolean(String ltype)
	{
		return ToolUtilities.isStringEqual(ltype, TYPE_BOOLEAN);
	}
	
	public boolean isEnum()
	{
		return isEnum(getLogicType());
	}

	public static boolean isEnum(String ltype)
	{
		// This prefix test is null-safe; for example "ENUM_Color" counts as an enum and null does
		// not.
		return ltype!=null&&ltype.startsWith(ENUM_HEADER);
	}
	
	public String getEnumName(){
		return getEnumName(getLogicType());
	}
	
	public static String getEnumName(String ltype){
		// For an enum the prefix is replaced by "", so "ENUM_Color" gives "Color"; any other type
		// gives "".
		return isEnum(ltype)?ToolUtilities.replaceFirst(ltype, ENUM_HEADER, ""):"";
	}
	
	public static String getEnumType(String enumName)
	{
		return ENUM_HEADER+enumName;
	}
	
	@Override
	public String toString()
	{
		// Shows the name when the label is empty or equal to the name, and otherwise shows the
		// label.
		if( ToolUtilities.isStringEmpty(getLabel())
				|| ToolUtilities.isStringEqual(getName(), getLabel()) ){
			return getName();
		}
		return getLabel();
	}
	
	/**
	 * Serializes each header with toJson into one JSON array; an empty list gives "[]".
	 */
	public static String toJason(List<CmpHeader> headers){
		JSONArray arr = new JSONArray();
		for(CmpHeader h : headers){
			arr.add(h.toJson());
		}
		return arr.toString();
	}
	
	public static void main(String[] args) {
		// The label holds commas, quotes and colons, which shows that the values survive JSON
		// escaping in the round trip.
		CmpHeader header = new CmpHeader(1, "test", "this , is a , \"test\" : \"header\"");
		String sJson = header.saveText();
		System.out.println(sJson);
		CmpHeader header2= CmpHeader.fromJson(sJson);
		System.out.println(header2.toString());
		
		header2.setId(2);
		header2.setName("test2");
		
		JSONArray arr = new JSONArray();
		arr.add(header.toJson());
		arr.add(header2.toJson());
		String sTextArr = arr.toString();
		System.out.println(sTextArr);
		
		JSONArray arr2 = JSONArray.fromObject(sTextArr);
		for(Object obj : arr2){
			System.out.println(obj);
		}
		
		List<CmpHeader> lstHeaders = new ArrayList();
		lstHeaders.add(header);
		lstHeaders.add(header2);
	}
}
