/*
 * CmpField holds one row, which can be a metadata, property or data row, as a list of
 * column-id/value cells plus a row uuid. Lookups by column id scan the list and return the first
 * match. setValue updates a matching cell or appends a new one, keeping column ids unique within
 * the row. Rows round-trip through JSON as objects with "uuid" and "cells". Every constructor
 * gives the row a fresh uuid.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 字段，用于描述一行内的全部单元格的值，字段可以是一个元数据行，或一个属性行，或一个数据行<br>
 * <p>组成：UUID[单元格] <br>
 * 单元格：CmpFieldCell，由列ID和内容组成<br>
 */
public class CmpField extends ArrayList<CmpFieldCell> {

	/**
	 * Generated uuids include the surrounding double-quote characters.
	 */
	String uuid=null;
	
	public CmpField(){
		allocateNewUuid();
	}

	/**
	 * 
	 * @param rows
	 */
	public CmpField(List<CmpFieldCell> rows){
		// this() assigns the uuid before the given cells are added.
		this();
		this.addAll(rows);
	}
	
	/**
	 * 分配新的UUID给这个行
	 */
	public void allocateNewUuid(){
		uuid = allocateFieldUuid();
	}

	public static String allocateFieldUuid(){
		// Format: a double quote, the letter C, the generated id and a closing double quote.
		return "\""+"C"+ToolUtilities.allockUUIDWithUnderline()+"\"";
	}
	
	/**
	 * 将字段单元格列表转为MAP处理，处理前提时必须要求一行内的字段维持单元格字段唯一<br>
	 * 注意：
	 * 返回一个TreeMap，按列ID排序
	 * @return
	 */
	public Map<Integer,CmpFieldCell> toRowMap() {
		// The TreeMap orders cells by column id. If ids repeat, the last cell wins and null cells
		// are skipped.
		Map<Integer,CmpFieldCell> rowMap = new TreeMap<Integer,CmpFieldCell>();
		for (CmpFieldCell cell : this) {
			if (cell == null)
				continue;
			rowMap.put(cell.getColumnId(), cell);
		}
		return rowMap;
	}
	
	/**
	 * 获得本行内指定列号的单元格，如果不存在，反馈NULL<br>
	 * 由于```字段（行）```中只能保持唯一的单元格列ID，因此简单处理。
	 * @param id
	 * @return
	 */
	public CmpFieldCell get(int id){
		// Scans linearly, skipping null cells, and returns the first cell with the id.
		for (CmpFieldCell cell : this) {
			if(cell==null) continue;
			if(cell.getColumnId()==id) return cell;
		}
		return null;
	}
	
	/**
	 * 获得指定列的单元格，转为值内容返回
	 * @param id
	 * @return 如果行内没有该列，或单元格内没有值，则反馈NULL
	 */
	public String getValue(int id){
		CmpFieldCell f = get(id);
		if(f==null) return null;
		return f.getValue();
	}
	
	/**
	 * 获得本单位内指定列号的内容，如果不存在，则反馈缺省值
	 * 
	 * @param colID
	 * @param defualtValue
	 * @return
	 */
	public String getString(int colID, String defualtValue) {
		// A missing column gives a null value, which the converter replaces with the default. The
		// same holds for the typed getters below.
		return ToolUtilities.getString(getValue(colID),defualtValue);
	}

	/**
	 * 获得本单位内指定列号的内容，如果不存在，则反馈缺省值
	 * 
	 * @param colID
	 * @param defualtValue
	 * @return
	 */
	public int getInteger(int colID, int defualtValue) {
		return ToolUtilities.getInteger(getValue(colID),defualtValue);
	}

	/**
	 * 获得本单位内指定列号的内容，如果不存在或不是LONG类型，则反馈缺省值
	 * 
	 * @param colID
	 * @param defualtValue
	 * @return
	 */
	public long getLong(int colID, long defualtValue) {
		return ToolUtilities.getLong(getValue(colID),defualtValue);
	}

	/**
	 * 获得本单位内指定列号的内容，如果不存在或不是BOOLEAN类型，则反馈缺省值
	 * 
	 * @param colID
	 * @param defualtValue
	 * @return
	 */
	public boolean getBoolean(int colID, boolean defualtValue) {
		return ToolUtilities.getBoolean(getValue(colID),defualtValue);
	}
	
	/**
	 * 1、先判断该行内有无该字段类型，如果有，则替换内容，如果没有则添加该单元格<br>
	 * 2、注意这里并不进行字段是否超过最大值，是否为空，或是否符合日期，整数，浮点类型要求进行校验，内部以字符串方式保存。
	 * @param colID
	 * @param v
	 */
	public void setValue(int colID,String v){
		// Reusing the existing cell keeps column ids unique. The new value still goes through the
		// cell's normalization for columns 1–3.
		CmpFieldCell existCell = this.get(colID);
		if (existCell != null) {
			existCell.setValue(v);
		} else {
			existCell = new CmpFieldCell(colID, v);
			this.add(existCell);
		}
	}
	
	public void setValues(List<CmpFieldCell> cells) {
		for (CmpFieldCell c : cells) {
			this.setValue(c.getColumnId(), c.getValue());
		}
	}
	
	/**
	 * 一般情况下，是自动分配的，如果有特别需要控制的，可通过该UUID来进行控制<br>
	 * @return
	 */
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public static CmpField fromJson(JSONObject jObj){
		CmpField field = new CmpField();
		// A missing "uuid" gets a freshly generated one.
		field.setUuid(ToolUtilities.getJsonString(jObj, "uuid",allocateFieldUuid()));
		JSONArray jsonCells = jObj.getJSONArray("cells");
		for (int i = 0; i < jsonCells.size(); i++) {
			JSONObject jCell=(JSONObject) jsonCells.get(i);
			// A cell with an empty value decodes to null and is still added. Other methods skip
			// these null entries.
			field.add(CmpFieldCell.fromJson(jCell));
		}
		return field;
	}
	
	public JSONObject toJson(){
		JSONObject jsonField = new JSONObject();
		jsonField.put("uuid", getUuid());
		JSONArray jsonCells = new JSONArray();
		for (CmpFieldCell cell : this) {
			if(cell==null) continue;
			jsonCells.add(CmpFieldCell.toJson(cell));
		}
		jsonField.put("cells", jsonCells);
		return jsonField;
	}
	
	public static String list2Json(List<CmpField> rows) {
		if (rows == null)
			return null;
		JSONArray allRow = new JSONArray();
		for (CmpField field : rows) {
			allRow.add(field.toJson());
		}
		return allRow.toString();
	}

	public static List<CmpField> listFromJson(String sData) {
		List<CmpField> lstRows = new ArrayList<CmpField>();
		// Empty or unparsable input gives an empty list, never null.
		if (ToolUtilities.isStringEmpty(sData))
			return lstRows;
		JSONArray jArr = null;
		try {
			jArr = JSONArray.fromObject(sData);
		} catch (Throwable err) {
			return lstRows;
		}

		for (int i = 0; i < jArr.size(); i++) {
			jArr.get(i);
			// Each array element must be a JSON object, or the cast fails.
			JSONObject jO = (JSONObject) jArr.get(i);
			lstRows.add(fromJson(jO));
		}
		return lstRows;
	}
	
	/**
	 * Deep-copies the cells but keeps the same uuid, so the copy stands for the same row.
	 */
	public CmpField clone(){
		CmpField o = new CmpField();
		for (CmpFieldCell cell : this) {
			if(cell==null) continue;
			o.add(cell.clone());
		}
		o.setUuid(getUuid());
		return o;
	}
}
