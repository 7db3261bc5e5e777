/*
 * Pairs a DP name with an RS name and identifies the pair by the text key "DP->RS", which also
 * serves as its string form.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class RSNamePaire implements Serializable {

    private static final long serialVersionUID = 8187816343642125480L;
    protected String m_sDPName = "";
    protected String m_sRSName = "";

    public RSNamePaire() {

    }

    public RSNamePaire(String sDPName, String sRSName) {
        m_sDPName = sDPName;
        m_sRSName = sRSName;
    }


    public String getDPName() {
        return m_sDPName;
    }

    public void setDPName(String name) {
        m_sDPName = name;
    }

    public String getRSName() {
        return m_sRSName;
    }

    public void setRSName(String name) {
        m_sRSName = name;
    }

    @Override
    public String toString() {
        return getUniqueKey();
    }

    public String getUniqueKey() {
        // For DP "src" and RS "rows" the key is "src->rows"; a null part prints as "null".
        return m_sDPName + "->" + m_sRSName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof RSNamePaire) {
            RSNamePaire o = (RSNamePaire) obj;
            // Two pairs are equal when ToolUtilities.compareString reports 0 for both names;
            // anything that is not an RSNamePaire, null included, is unequal.
            return ToolUtilities.compareString(getDPName(), o.getDPName()) == 0
                    && ToolUtilities.compareString(getRSName(), o.getRSName()) == 0;

        }
        return false;
    }

}
