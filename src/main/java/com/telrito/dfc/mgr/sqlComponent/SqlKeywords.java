/*
 * Builds a sorted set of SQL keywords and standard type names once, when the class loads, for
 * lookup in several letter cases. Clause words are stored in lowercase and uppercase. Each type
 * name also keeps its enum spelling, so Varchar appears as Varchar, varchar and VARCHAR, while
 * other mixed-case spellings such as Select are not in the set.
 */
package com.telrito.dfc.mgr.sqlComponent;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SqlKeywords {
    /**
     * The static block replaces this with the TreeSet from initKeyWords, so the set actually held
     * is sorted and compares strings case-sensitively.
     */
    static Set<String> setKeywords = new HashSet<>();
    static{
        setKeywords=initKeyWords();
    }
    public static Set<String> initKeyWords() {
        Set<String> keyWords=new TreeSet<String>();
        keyWords.add("select");
        keyWords.add("with");
        keyWords.add("as");
        keyWords.add("from");
        keyWords.add("join");
        keyWords.add("inner");
        keyWords.add("left");
        keyWords.add("right");
        keyWords.add("full");
        keyWords.add("inner join");
        keyWords.add("left join");
        keyWords.add("right join");
        keyWords.add("full join");
        keyWords.add("on");
        keyWords.add("union");
        keyWords.add("where");
        keyWords.add("and");
        keyWords.add("or");
        keyWords.add("not");
        keyWords.add("order");
        keyWords.add("group");
        keyWords.add("by");
        keyWords.add("desc");
        keyWords.add("asc");
        keyWords.add("into");
        keyWords.add("like");
        for(SQL_STD_TYPE type:SQL_STD_TYPE.values()) {
            keyWords.add(type.name().toLowerCase());
            // Both the lowercase and the enum spelling are added here; the uppercase form comes
            // from the second pass.
            keyWords.add(type.name());
        }
        // The uppercase pass writes into a copy because adding to keyWords while iterating over it
        // would throw ConcurrentModificationException.
        Set<String> keyWords2=new TreeSet<String>(keyWords);
        for(String s:keyWords) {
            keyWords2.add(s.toUpperCase());
        }
        return keyWords2;
    }
    public static Set<String> getKeywords(){
        // Returns the shared static set itself, so any change a caller makes is seen by every
        // later caller.
        return setKeywords;
    }

    /**
     * Its constant names are the only source of the type keywords above; adding a constant adds
     * three spellings of its name.
     */
    public enum SQL_STD_TYPE{
        Bit,//位
        Int,//整数
        Smallint,//小整数
        Tinyint,//微小整数
        Decimal,//定长小数
        Numeric,//变长小数
        Money,//几乎等同小数
        Float,//近似小数
        Real,//中等近似小数
        Datetime,//日期加时间
        Smalldatetime,//小日期加时间
        Timestamp,//时间戳
        Uniqueidentifier,//全局唯一标识
        Char,//定长字符
        Varchar,//变长字符
        Text,//无限长度文本
        Nchar,//定长字符
        Ntext,//无限长度文本
        Binary,//二进制
        Image,
    }
}
