/*
 * Holds a selection setting: a selection key, a multi-select switch and a list of display columns,
 * with JSON conversion through CJson. The display columns are stored as one #-joined string. The
 * list setter and getter convert to and from that one string, so both views always reflect the
 * same field.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectPdcSetting {

    public static final String splitChar = "#";
    /**
     * Used as the regex for split; # has no special meaning in Java regex, so it matches
     * literally.
     */
    public static final String regSplitChar = "#";

    protected String selectCdc;
    protected String displayColumn;

    protected boolean isMultiSelect = false;

    public SelectPdcSetting() {
    }

    public SelectPdcSetting(String selectCdc, String dispCol) {
        this.setSelectCdc(selectCdc);
        this.setDisplayColumn(dispCol);
    }

    public SelectPdcSetting(String selectCdc, List<String> dispCols) {
        this.setSelectCdc(selectCdc);
        this.setDisplayColumns(dispCols);
    }

    public String getSelectCdc() {
        return selectCdc;
    }

    public void setSelectCdc(String selectCdc) {
        this.selectCdc = selectCdc;
    }

    public String getDisplayColumn() {
        return displayColumn;
    }

    /**
     * Example: 'a#b#a' splits to [a, b, a], and the LinkedHashSet drops the repeat while keeping
     * first-seen order, giving [a, b]; an empty string yields an empty list.
     */
    public List<String> getDisplayColumns() {
        if (ToolUtilities.isStringEmpty(displayColumn)) {
            return new ArrayList<String>();
        }

        String[] displayColumnArr = displayColumn.split(regSplitChar);

        Set<String> displayColumns = new LinkedHashSet<String>(Arrays.asList(displayColumnArr));
        return new ArrayList<String>(displayColumns);
    }

    public void setDisplayColumn(String displayColumn) {
        this.displayColumn = displayColumn;
    }

    /**
     * Joins without a trailing separator, so [a, b] becomes 'a#b' and an empty list stores ''; a
     * null list throws NullPointerException in the loop.
     */
    public void setDisplayColumns(List<String> displayColumns) {
        StringBuffer sb = new StringBuffer();
        for (String dispCol : displayColumns) {
            if (sb.length() > 0) {
                sb.append(splitChar);
            }
            sb.append(dispCol);
        }
        setDisplayColumn(sb.toString());
    }

    public boolean isMultiSelect() {
        return isMultiSelect;
    }

    public void setMultiSelect(boolean isMultiSelect) {
        this.isMultiSelect = isMultiSelect;
    }

    public String toJson() {
        return CJson.toJson(this);
    }

    public static SelectPdcSetting fromJson(String json) throws Exception {
        return (SelectPdcSetting) CJson.fromJson(json);
    }

}
