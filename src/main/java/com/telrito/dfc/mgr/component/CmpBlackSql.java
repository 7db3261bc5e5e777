/*
 * Holds one SQL string and converts it to and from a JSON object that stores it under the key "s".
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

import net.sf.json.JSONObject;

public class CmpBlackSql implements Serializable {
    private static final long serialVersionUID = -8850407602569924145L;
    String sql;

    public CmpBlackSql() {
    }

    public CmpBlackSql(String sql) {
        this.setSql(sql);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public JSONObject toJson() {
        JSONObject jsonO = new JSONObject();
        jsonO.put("s", this.getSql());
        return jsonO;
    }

    /**
     * Null or empty text gives null rather than an object; other text is parsed and handed to the
     * JSONObject overload.
     */
    public static CmpBlackSql fromJson(String jsonTxt) {
        return ToolUtilities.isStringEmpty(jsonTxt) ? null : fromJson(JSONObject.fromObject(jsonTxt));
    }

    /**
     * When "s" is absent, the getter's default leaves sql null.
     */
    public static CmpBlackSql fromJson(JSONObject jObj) {
        CmpBlackSql blkSql = new CmpBlackSql();
        String sSql = ToolUtilities.getJsonString(jObj, "s", null);
        blkSql.setSql(sSql);
        return blkSql;
    }
}
