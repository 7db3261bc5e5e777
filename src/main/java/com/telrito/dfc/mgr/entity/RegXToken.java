package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.ToolUtilities;

import java.util.Collection;

/**
 * 此类描述了正则表达式中的一个词素。<br>
 */
public class RegXToken {
	// 当有正则表达式的常量字符。如{和}。
	// 或者字符串不符合要求，如字符串符合正则表达式格式，但是其中的一个字段不对。如月份只能为01到12。
	public static final String TYPE_UNMATCHED_KEY = "UNMATCHED_KEY";
	// 所描述的正则表达式中的可选项目，如{YEAR}。用户可选的替换值。
	public static final String TYPE_NORMAL = "NORMAL";
	/**
	 * Literal text. The one-argument constructor creates this type with key and value both set to
	 * the text.
	 */
	public static final String TYPE_CONST = "CONST";
	// 所描述的正则表达式中的未知字符串。
	public static final String TYPE_UNKNOWN_VALUE = "UNKNOWN_VALUE";

	/**
	 * 正则表达式的类型。<br>
	 * TYPE_UNMATCHED_KEY 当有正则表达式的常量字符，或者字符串不符合要求。<br>
	 * TYPE_NORMAL 此类正则表达式有固定格式，且信息可采集。 <br>
	 * TYPE_CONST 当有正则表达式的常量字符。 <br>
	 * TYPE_UNKNOWN_VALUE 未知类型。文本无法知道具体位置的用户输入字符串。
	 */
	String type = TYPE_UNMATCHED_KEY;
	/**
	 * 正则表达式的规则表示符。如{MONTH}，{DAY}的定义。{和}所包含的字符串。不包含大括号。
	 */
	String key = null;
	/**
	 * 具体消息的值。 当type=TYPE_NORMAL时，为正则表达式key定义的字符串值。如key=MONTH value=08 当type=TYPE_UNKNOWN_VALUE或type=TYPE_CONST时，为非key字段的输入字符串
	 */
	String value = null;

	/**
	 * 初始化一个TYPE_CONST的正则表达式。
	 * 
	 * @param constValue
	 */
	public RegXToken(String constValue) {
		// The text is used as both key and value, so encapsuleExp reproduces it word for word.
		this(TYPE_CONST, constValue, constValue);
	}

	/**
	 * 构造方法<br>
	 * 必须指定type<br>
	 * 此类描述了正则表达式中的一个词素
	 * 
	 * @param sType
	 *            正则表达式的类型
	 * @param key
	 *            正则表达式的规则表示符
	 * @param value
	 *            具体消息的值
	 */
	public RegXToken(String sType, String key, String value) {
		// Only the four TYPE_ constants are accepted. Any other type throws before any field is
		// set.
		if (ToolUtilities.isStringEqual(sType, TYPE_CONST) || ToolUtilities.isStringEqual(sType, TYPE_NORMAL)
				|| ToolUtilities.isStringEqual(sType, TYPE_UNMATCHED_KEY) || ToolUtilities
				.isStringEqual(sType, TYPE_UNKNOWN_VALUE)) {
			setType(sType);
			setKey(key);
			setValue(value);
		} else {
			throw new RuntimeException("Invalid type : " + sType);
		}
	}

	/**
	 * 获取type
	 * 
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * 修改type
	 * 
	 * @return 无
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 获取key
	 * 
	 * @return key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 修改key
	 * 
	 * @return 无
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 获取value
	 * 
	 * @return value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 修改value
	 * 
	 * @return 无
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 描述此词素的字符串。 <br>
	 * 形如：[type] : "key" = "value"
	 * 
	 * @return 描述此词素的字符串
	 */
	@Override
	public String toString() {
		return "[" + getType() + "] : \"" + getKey() + "\" = \"" + getValue() + "\"";
	}

	/**
	 * 把一个正则表达式字段集合封装成一个正则表达式验证字符串。由各词素的getValue拼接而成，值为null的词素被跳过。
	 * 
	 * @param tokenList
	 *            所描述的正则表达式中的词素集合.
	 * @return 综合描述这个正则表达式的验证字符串。
	 */
	public static String encapsuleExp(Collection<RegXToken> tokenList) {
		String exp = "";
		// A null or empty collection gives "".
		if (ToolUtilities.isCollectionEmpty(tokenList)) {
			return exp;
		}
		// For example, tokens with values "a", null and "b" give "ab".
		for (RegXToken token : tokenList) {
			if (token.getValue() == null) {
				continue;
			}
			exp += token.getValue();// 获取每个类型词素的解释文本
		}
		return exp;
	}
}
