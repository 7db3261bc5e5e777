package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 字符串Token<br>
 */
public class StringToken {
	public static final int TYPE_TEXT = 0;
	/**
	 * Switch statements compare against these values, so renumbering changes how tokens are read.
	 */
	public static final int TYPE_VAR = 2;

	/**
	 * 描述Token的类型<br>
	 * 0：常量文本。如：ABC<br>
	 * 2：实体规则关键字。如KEY（实体规则名）内的字符串,Key定义为KEY(@)，如：@YEAR@
	 * 
	 */
	int _type = 0;

	/**
	 * 描述的内容。<br>
	 */
	String _sValue = "";

	/**
	 * 构造函数
	 * 
	 * @param value
	 *            描述的内容
	 * @param type
	 *            描述Token的类型，（整形）
	 */
	public StringToken(String value, int type) {
		super();
		setValue(value);
		setType(type);
	}

	/**
	 * 获取Token类型
	 * 
	 * @return 类型（整形）
	 */
	public int getType() {
		return _type;
	}

	/**
	 * 设置Token类型
	 * 
	 * @param _type
	 *            类型（整形）
	 * @return 无
	 */
	public void setType(int _type) {
		this._type = _type;
	}

	/**
	 * 获取Token的类型名,String类型
	 * 
	 * @return Token的类型名
	 */
	public String getTypeName() {
		switch (getType()) {
		// Any unknown type is reported as "text".
		case TYPE_VAR:
			return "variable";
		case TYPE_TEXT:
		default:
			return "text";
		}
	}

	/**
	 * 获取sValue。
	 * 
	 * @return sValue
	 */
	public String getValue() {
		return _sValue;
	}

	/**
	 * 设置sValue。
	 * 
	 * @param _sValue
	 *            sValue
	 * @return 无
	 */
	public void setValue(String _sValue) {
		this._sValue = _sValue;
	}

	/**
	 * 描述Token信息的字符串，<br>
	 * 形如MONTH(variable),_(text)<br>
	 * 
	 * @return 描述Token信息的字符串
	 */
	@Override
	public String toString() {
		return getValue() + "(" + getTypeName() + ")";
	}

	/**
	 * 将用户的实体字符串(sFormatTableName)解析为各个Token。<br>
	 * 成对的关键字(sKey)之间的内容为TYPE_VAR，其余为TYPE_TEXT。<br>
	 * 如sKey为"@"，sFormatTableName为"@YEAR@_@MONTH@_task"，
	 * 则为TYPE_TEXT[""],TYPE_VAR["YEAR"],TYPE_TEXT["_"],TYPE_VAR["MONTH"],TYPE_TEXT["_task"]<br>
	 * 
	 * @param sFormatTableName
	 *            用户的实体字符串
	 * @param sKey
	 *            标识变量部分的关键字
	 * @param varNames
	 *            参数名集合
	 * @return 解析成的Token列表
	 * @throws RuntimeException
	 *             关键字未成对出现时
	 */
	public static List<StringToken> parsToken(String sFormatTableName, String sKey, Set<String> varNames) {
		List<StringToken> lstToken = new ArrayList<StringToken>();

		// 上一次找到的关键字位置
		int iLastPos = -1;
		// 本次找到的关键字位置
		int iPos = -1;
		// 为true时，表示处于一对关键字之间
		boolean isInToken = false;
		// Each search starts one past the last match, and substrings skip one character per match.
		// So only a one-character key such as "@" is fully removed.
		while ((iPos = sFormatTableName.indexOf(sKey, (iLastPos + 1))) >= 0) {
			// 两个关键字之间的文本
			int iLastPosOld = iLastPos;
			iLastPos = iPos;
			// Because iLastPos starts at -1, the first substring starts at 0. A leading key gives
			// an empty text token, and "@@" gives a variable named "".
			String sSubText = sFormatTableName.substring(iLastPosOld +1, iPos );
			// Matches take turns opening and closing a variable. An odd number of keys leaves
			// isInToken true.
			if (!isInToken) {
				isInToken = true;
				iLastPos = iPos;
				lstToken.add(new StringToken(sSubText, TYPE_TEXT));
			} else {
				isInToken = false;
				if (!ToolUtilities.isCollectionEmpty(varNames) && varNames.contains(sSubText)) {
					lstToken.add(new StringToken(sSubText, TYPE_VAR));
				} else {
					sSubText.toLowerCase();
					lstToken.add(new StringToken(sSubText, TYPE_VAR));
				}
			}
		}

		// For example "@YEAR_task" has one key and throws here.
		if (isInToken) {
			throw new RuntimeException(SrvRes.getString("Unbalanced key word") + " : " + sKey);
		}

		// 最后一个关键字之后的剩余文本
		if (iLastPos + 1 < sFormatTableName.length()) {
			String endText = sFormatTableName.substring(iLastPos + 1, sFormatTableName.length());
			lstToken.add(new StringToken(endText, TYPE_TEXT));
		}
		return lstToken;
	}
}
