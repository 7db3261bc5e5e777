/*
 * Holds key/value rows as an ArrayList of Pair<String, Object> and exposes them through a
 * cursor-based result-set interface with two fixed columns, KEY at index 0 and VALUE at index 1.
 * Rows are appended with addRow, and the cursor moves with next, previous, absolute and relative.
 * getValue, getRowData and getRowPair read the row under the cursor and return null when it lies
 * outside the list. The column layout comes from a static META shared by all instances; setMeta
 * and the open and close methods do nothing.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleDPResult extends ArrayList<Pair<String, Object>>
        implements DPResultSet {

    /**
     * These indexes and names must stay in step with the order of attributes added to META below
     * and with the findColumn lookups.
     */
    public static final int _i_Key = 0;
    public static final int _i_Value = 1;
    public static final String _s_Key = "KEY";
    public static final String _s_Value = "VALUE";
    private static final long serialVersionUID = -7744023649645031244L;
    /**
     * One object shared by every instance and filled once in the static block, so any change to it
     * is seen by all results.
     */
    public static final DPResultSetMeta META = new DPResultSetMeta("");
    
    
    static {
        META.addAttribute(new RowAttribute(_s_Key, false, "String"));//$NON-NLS-1$
        META.addAttribute(new RowAttribute(_s_Value, false, "ByteArray"));//$NON-NLS-1$
    }

    DPResultSetMeta _meta = META;
    DataProviderIntf _ownerDp;

    public void setMeta(DPResultSetMeta meta) throws Exception {
        // do nothing
    }

    public DataProviderIntf getDataProvider() {
        return _ownerDp;
    }

    public void setDataProvider(DataProviderIntf dp) {
        _ownerDp = dp;
    }

    /**
     * Starts at 0, not -1, so a new result already points at its first row; on an empty list that
     * position is out of range and reads return null.
     */
    int _cursor = 0;

    public String getMetaName() {
        return null;
    }

    public DPResultSetMeta getMeta() {
        return _meta;
    }

    public boolean isBeforeFirst() throws Exception {
        return _cursor < 0;
    }

    public boolean isAfterLast() throws Exception {
        return _cursor >= size();
    }

    public boolean isFirst() throws Exception {
        return _cursor == 0;
    }

    public boolean isLast() throws Exception {
        return _cursor == size() - 1;
    }

    public void beforeFirst() throws Exception {
        _cursor = -1;
    }

    public void afterLast() throws Exception {
        _cursor = size();
    }

    public boolean first() throws Exception {
        return _cursor == 0;
    }

    /**
     * On an empty list this sets the cursor to -1 and still returns true.
     */
    public boolean last() throws Exception {
        _cursor = size() - 1;
        return true;
    }

    public int getRow() throws Exception {
        return _cursor;
    }

    /**
     * Advances only when a later row exists. With 3 rows and the cursor at 0, next moves to 1 and
     * then 2, then returns false and leaves the cursor on 2; on an empty list it returns false at
     * once. Call beforeFirst first so a while(next()) loop also visits row 0.
     */
    public boolean next() throws Exception {
        if (_cursor >= size() - 1) {
            return false;
        }
        _cursor++;
        return true;
    }

    public boolean previous() throws Exception {
        if (isFirst()) {
            return false;
        }
        _cursor--;
        return true;
    }

    public boolean wasNull() throws Exception {
        return isEmpty();
    }

    /**
     * Rows outside 0 to size()-1 leave the cursor where it was.
     */
    public boolean absolute(int row) throws Exception {
        if (row >= 0 && row < size()) {
            this._cursor = row;
            return true;
        }
        return false;
    }

    /**
     * Example: with the cursor at 2, rows -1 gives absolute(1); a target past either end returns
     * false without moving.
     */
    public boolean relative(int rows) throws Exception {
        int pos = _cursor + rows;
        return absolute(pos);
    }
    // ============================== 读取列值 ==============================

    public Object getValue(int attrIndex) throws Exception {
        final Pair<String, Object> v = getRowPair();
        if (v == null) {
            return null;
        }
        if (attrIndex == _i_Key) {
            return v.getKey();
        }
        if (attrIndex == _i_Value) {
            return v.getValue();
        }
        // Any index other than 0 or 1 yields null, the same result as a cursor outside the list.
        return null;
    }

    public Object getValue(String attrName) throws Exception {
        final Pair<String, Object> v = getRowPair();
        if (v == null) {
            return null;
        }
        if (ToolUtilities.isStringEqual(attrName, _s_Key)) {
            return v.getKey();
        }
        if (ToolUtilities.isStringEqual(attrName, _s_Value)) {
            return v.getValue();
        }
        return null;
    }

    public ManagedData getRowMO() throws Exception {
        return null;
    }

    public List getRowData() throws Exception {
        Pair<String, Object> p = getRowPair();
        if (p == null) {
            return null;
        }
        return ToolUtilities.newArrayList(p.getKey(), p.getValue());
    }

    /**
     * 当前游标上所指的数据，没有返回null
     *
     * @return
     */
    public Pair<String, Object> getRowPair() {
        // This check also covers the -1 set by beforeFirst and the size() set by afterLast.
        if (_cursor < 0 || _cursor >= size()) {
            return null;
        }
        return get(_cursor);
    }
    // ============================== 查询列索引 ==============================

    public int findColumn(String attrName) throws Exception {
        if (ToolUtilities.isStringEqual(attrName, _s_Key)) {
            return _i_Key;
        }
        if (ToolUtilities.isStringEqual(attrName, _s_Value)) {
            return _i_Value;
        }
        return -1;
    }

    public String findColumn(int attrIndex) throws Exception {
        if (attrIndex == _i_Key) {
            return _s_Key;
        }
        if (attrIndex == _i_Value) {
            return _s_Value;
        }
        return null;
    }

    public int findColumn(String columnName, boolean blIgnorCase) {
        if (ToolUtilities.isStringEqual(columnName, _s_Key, true)) {
            return _i_Key;
        }
        if (ToolUtilities.isStringEqual(columnName, _s_Value, true)) {
            return _i_Value;
        }
        return -1;
    }
    // ============================== 生命周期 ==============================

    public void clear() {
        // The cursor is not reset, so after clear and new addRow calls it keeps its old position
        // against the new rows.
        super.clear();
    }

    public void addRow(String key, Object value) {
        this.add(new Pair<>(key, value));
    }

    public void remove() {// 删除当前记录
        if (_cursor >= 0 && _cursor < size()) {
            // Since _cursor is an int, this resolves to ArrayList.remove(int index). The cursor
            // stays put and then points at the following row, or past the end if the last row was
            // removed.
            remove(_cursor);
        }
    }

    /**
     * Opening does nothing; rows come only from addRow or the inherited ArrayList methods.
     */
    public void open(Map params) throws Exception {
        // do nothing
    }

    public void open(Map params, boolean blVerifyAttribute) throws Exception {
        // do nothing
    }

    public void open() throws Exception {
        // do nothing
    }

    public void open(boolean blVerifyAttribute) throws Exception {
        // do nothing
    }

    public void close() throws Exception {
        // do nothing
    }

}
