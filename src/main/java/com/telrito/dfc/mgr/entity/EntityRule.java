/*
 * Named rule that limits one variable of an entity name. Its type decides how the value is read:
 * as a date pattern, a comma-separated enumeration or a regular expression. getRegularExpression
 * turns the rule into a regex, and calcValue checks a variable against it. The setters reject
 * empty input, and setType accepts only the three type constants; formatDateTime fills a date
 * pattern with the parts of a given time.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 实体规则，用于规范实体名称的定义
 */
public class EntityRule implements Serializable {


    public static final String TYPE_DATE = "date";
    public static final String TYPE_ENUM = "enum";
    public static final String TYPE_REGEXP = "regexp";

    public static final String ENUM_SEPARATOR = ",";

    /**
     * 实体参数名称
     */
    public String name = null;
    /**
     * 参数类型
     */
    public String type = TYPE_DATE;
    /**
     * 参数取值范围或格式
     */
    public String value = null;

    /**
     * Only the name is set here; the type stays date and the value stays null until their setters
     * run.
     */
    public EntityRule(String sName) {
        this.setName(sName);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param objectRuleName the name to set
     */
    public void setName(String objectRuleName) {
        if (ToolUtilities.isStringEmpty(objectRuleName)) {
            throw new RuntimeException(SrvRes.getString("Can not set entity rule name as empty"));
        }
        this.name = objectRuleName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param objectType the type to set
     */
    public void setType(String objectType) {
        if (ToolUtilities.isStringEmpty(objectType)) {
            throw new RuntimeException(SrvRes.getString("Can not set entity rule type as empty"));
        }

        // Any other string is rejected, so only the three constants are stored through this
        // setter.
        if (!Utils.isIn(objectType, new String[]{TYPE_DATE, TYPE_ENUM, TYPE_REGEXP})) {
            throw new RuntimeException("Illegal type : " + objectType);
        }

        this.type = objectType;
    }

    /**
     * 取值是否是日期
     */
    public boolean isTypeDate() {
        return ToolUtilities.isStringEqual(getType(), TYPE_DATE);
    }

    /**
     * 取值是否在枚举值中存在
     */
    public boolean isTypeEnum() {
        return ToolUtilities.isStringEqual(getType(), TYPE_ENUM);
    }

    /**
     * 取值是否按正则表达式校验
     */
    public boolean isTypeNumber() {
        // True for the regexp type.
        return ToolUtilities.isStringEqual(getType(), TYPE_REGEXP);
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    public List<String> getEnumValue() {
        return ToolUtilities.getSplitedString(getValue(), ENUM_SEPARATOR, true);
    }

    /**
     * @param objectRuleValue the value to set
     */
    public void setValue(String objectRuleValue) {
        if (ToolUtilities.isStringEmpty(objectRuleValue)) {
            throw new RuntimeException(SrvRes.getString("Can not set entity rule value as empty"));
        }

        // Stored trimmed, so spaces around the value do not reach the expression.
        this.value = objectRuleValue.trim();
    }

    public String toString() {
        return getName() + "(" + getType() + ") : " + getValue();
    }

    /**
     * 根据规则的类型返回正则表达式
     */
    public String getRegularExpression() {
        String sExp = "";
        // Date tokens are replaced only when the value contains at least one of yyyy, mm, dd, hh,
        // min or ss. yyyy is replaced before yy so a four-digit year is not read as two two-digit
        // ones. For example, "yyyymmdd" becomes four digit classes followed by the month group
        // (0[1-9]|1[0-2]) and the day group.
        if (isTypeDate()) {
            sExp = getValue();
            if (sExp.indexOf("yyyy") >= 0 || sExp.indexOf("mm") >= 0 || sExp.indexOf("dd") >= 0
                    || sExp.indexOf("hh") >= 0 || sExp.indexOf("min") >= 0 || sExp.indexOf("ss") >= 0) {
                //防止通配符冲撞,通配符进行长度递减
                if (sExp.indexOf("yyyy") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "yyyy", "[0-9][0-9][0-9][0-9]");
                }

                if (sExp.indexOf("yy") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "yy", "[0-9][0-9]");
                }
                if (sExp.indexOf("mm") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "mm", "(0[1-9]|1[0-2])");
                }
                if (sExp.indexOf("dd") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "dd", "(0[1-9]|1\\d|2\\d|3[0-1])");
                }

                if (sExp.indexOf("hh") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "hh", "(0\\d|1\\d|2[0-3])");
                }
                if (sExp.indexOf("min") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "min", "(0\\d|[1-5]\\d)");
                }
                if (sExp.indexOf("ss") >= 0) {
                    sExp = ToolUtilities.replaceAll(sExp, "ss", "(0\\d|[1-5]\\d)");
                }
            }

        } else if (isTypeEnum()) {
            // Enumeration choices become an alternation, so "a,b" gives "(a|b)".
            sExp = "(";
            List<String> enums = getEnumValue();

            for (int i = 0; i < enums.size(); i++) {
                String enumValue = enums.get(i);
                sExp = sExp + (i == 0 ? "" : "|") + enumValue;
            }
            sExp = sExp + ")";
        } else if (isTypeNumber()) {
            // A regexp value is wrapped in a group as it is.
            sExp = "(" + getValue() + ")";
        }

        return sExp;
    }

    /**
     * 根据实体变量值集合计算且检验表名是否通过规则检验
     *
     * @param vars : 变量名--变量值的映射
     * @return : 返回计算后的名称
     * @throw : 检验不通过则抛出异常
     */
    public String calcValue(Map vars) throws Exception {
        if (ToolUtilities.isObjectEmpty(vars)) {
            throw new Exception(SrvRes.getString("Entity variable map should not be empty"));
        }

        // A missing variable counts as an empty string, and String.matches needs the whole value
        // to match. For example, enum "a,b" accepts "b" but rejects "ab" and a missing entry.
        String value = ToolUtilities.getString(vars.get(getName()), "");
        String sExp = getRegularExpression();
        if (!value.matches(sExp)) {
            throw new Exception(SrvRes.getString("Variable is not match entity rule") + "(" + getName() + ") : \"" + vars.get(getName()) + "\"");
        }

        return value;
    }

    /**
     * 替换时间格式
     *
     * @param dateString
     * @param lTime
     */
    public static String formatDateTime(String dateString, long lTime) {
        Calendar cal = ToolUtilities.time2Calendar(lTime);
        //防止通配符冲撞,可能的通配符进行长度递减
        dateString = ToolUtilities.replaceAll(dateString, "yyyy", String.format("%04d", cal.get(Calendar.YEAR)));
        // The tokens go longest first, as in getRegularExpression. yy takes the last two digits of
        // the zero-padded year, so a year of 987 gives "0987" and then "87".
        String sSY = String.format("%04d", cal.get(Calendar.YEAR));
        sSY = sSY.substring(2, 4);
        dateString = ToolUtilities.replaceAll(dateString, "yy", sSY);
        // Calendar months count from zero, hence the +1. Hours come from the 24-hour field, so
        // "hh:min" at five past nine in the evening gives "21:05".
        dateString = ToolUtilities.replaceAll(dateString, "mm", String.format("%02d", cal.get(Calendar.MONTH) + 1));
        dateString = ToolUtilities.replaceAll(dateString, "dd", String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
        dateString = ToolUtilities.replaceAll(dateString, "hh", String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
        dateString = ToolUtilities.replaceAll(dateString, "min", String.format("%02d", cal.get(Calendar.MINUTE)));
        dateString = ToolUtilities.replaceAll(dateString, "ss", String.format("%02d", cal.get(Calendar.SECOND)));

        return dateString;
    }

}
