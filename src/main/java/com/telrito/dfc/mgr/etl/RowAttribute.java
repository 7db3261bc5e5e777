/*
 * Names the row data types as string constants and maps eight of them to their Java classes. The
 * constructors chain into the eleven-argument form, with the shorter ones supplying null for the
 * id and model id.
 */
package com.telrito.dfc.mgr.etl;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class RowAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    // 支持的所有数据类型定义
    public static final String DT_SHORT = "Short"; // 短整数
    public static final String DT_INTEGER = "Integer"; // 整数
    public static final String DT_LONG = "Long"; // 长整数
    public static final String DT_DOUBLE = "Double"; // 双精度小数
    public static final String DT_FLOAT = "Float"; // 单精度小数
    public static final String DT_STRING = "String"; // 字符串
    public static final String DT_BOOLEAN = "Boolean"; // 布尔值
    public static final String DT_DATE = "Date"; // 日期
    public static final String DT_SINGLE_ENUM = "SingleEnum"; // 单选枚举
    public static final String DT_MULTI_ENUM = "MultiEnum"; // 多选枚举
    public static final String DT_BYTE_ARRAY = "ByteArray"; // 二进制数组
    /**
     * A TreeMap, so keys iterate in name order; SingleEnum, MultiEnum and ByteArray have no entry,
     * leaving Short, Integer, Long, Float, Double, String, Boolean and Date.
     */
    private static final Map<String, Class<?>> SUPPORTED_DATATYPES = new TreeMap<>();

    static {
        // Float goes in before Double here, but the TreeMap orders by key, so the order of these
        // puts has no effect.
        SUPPORTED_DATATYPES.put(DT_SHORT, Short.class);
        SUPPORTED_DATATYPES.put(DT_INTEGER, Integer.class);
        SUPPORTED_DATATYPES.put(DT_LONG, Long.class);
        SUPPORTED_DATATYPES.put(DT_FLOAT, Float.class);
        SUPPORTED_DATATYPES.put(DT_DOUBLE, Double.class);
        SUPPORTED_DATATYPES.put(DT_STRING, String.class);
        SUPPORTED_DATATYPES.put(DT_BOOLEAN, Boolean.class);
        SUPPORTED_DATATYPES.put(DT_DATE, Date.class);
    }

    public RowAttribute() {

    }

    public RowAttribute(String name, boolean isNotNull, String dataType) {
        // Passes null for min and max as well as for the id and model id.
        this(null, name, null, isNotNull, dataType, null, null);
    }

    public RowAttribute(String name, boolean isNotNull, String dataType, String enumId) {
        this(null, name, null, isNotNull, dataType, null, null);
    }

    public RowAttribute(String name, boolean isNotNull, String dataType, String min, String max) {
        this(null, name, null, isNotNull, dataType, min, max);
    }


    public RowAttribute(String name, boolean isNotNull, String dataType, String min, String max, String defaultValue) {
        this(null, name, null, isNotNull, dataType, min, max);
    }



    /**
     * Fills enum id, default value, display name and description with null and passes the other
     * arguments on in order.
     */
    public RowAttribute(String id, String name, String modelId, boolean isNotNull, String dataType, String min, String max) {
        this(id, name, modelId, isNotNull, dataType, null, min, max, null, null, null);
    }


    public RowAttribute(String id, String name, String modelId, boolean isNotNull, String dataType, String enumId, String min, String max, String defaultValue, String displayName, String description) {

    }

    public String getName() {
        return "";
    }


}
