/*
 * Represents one table row as a list of cells that are found by their column id rather than by
 * list position.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PIMETableRow extends ArrayList<PIMETableCell>{

	public PIMETableRow() {
		super();
	}
	public PIMETableRow(List<PIMETableCell> rows) {
		super();
		this.addAll(rows);
	}
	
	/**
	 * Cells sharing a column id collapse here to the last one, while get returns the first.
	 */
	public Map<Integer, PIMETableCell> toRowMap() {
		Map<Integer, PIMETableCell> rowMap = new TreeMap<>();
		for(PIMETableCell cell : this) {
			rowMap.put(cell.getColumnId(), cell);
		}
		return rowMap;
	}
	
	/**
	 * Replaces index-based get: get(2) returns the cell with column id 2 or null, not the third
	 * element; other inherited index methods such as remove(int) still use positions.
	 */
	@Override
	public PIMETableCell get(int id) {
		for(PIMETableCell cell : this) {
			if(cell.getColumnId() == id) {
				return cell;
			}
		}
		return null;
	}
	public String getString(int colID, String defualtValue) {
		return ToolUtilities.getString(get(colID), defualtValue);
	}
	public int getInteger(int colID, int defualtValue) {
		return ToolUtilities.getInteger(get(colID), defualtValue);
	}
	public long getLong(int colID, long defualtValue) {
		return ToolUtilities.getLong(get(colID), defualtValue);
	}

	
	/**
	 * Updates the existing cell in place or appends a new one, so a row built only this way keeps
	 * one cell per id.
	 */
	public void setValue(int colID, String v) {
		PIMETableCell existCell = get(colID);
		if(existCell != null) {
			existCell.setValue(v);
		}else {
			existCell = new PIMETableCell(colID, v); 
			this.add(existCell);
		}
	}
	
	public void setValues(List<PIMETableCell> cells) {
		for(PIMETableCell c : cells) {
			setValue(c.getColumnId(), c.getValue());
		}
	}
}
