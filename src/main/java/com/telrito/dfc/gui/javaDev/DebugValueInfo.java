/*
 * Tree node for one debugger value, adding its dotted path from the root, display text, remote
 * object ID and primitive flag to CodeDeclareInfo's name, code text and type. Static helpers split
 * and join paths on "." for DebugValueHolder to walk.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvJavac;

import java.util.List;

public class DebugValueInfo extends CodeDeclareInfo {

	public static final int ARRAY_ELEMENT = 20;

	/**
	 * Page and element marker segments use "," and no ".", so splitting a path on "." keeps each
	 * marker whole.
	 */
	public static final String PATH_SPLITOR = ".";
	// 字段 到 根对象的路径；注意第一个元素是一个root节点。 一个示例如下
	// function2.a.b.x.y.c.d.e 或者 function2.abc_PAGE{0,19}_.f (此时yabc是一个数组);
	// 使用类似反射机制的 树遍历 获取值 通过 parent名称 到 parent.a 到 parent.a.b 到。。。
	// a是parent的字段名
	// b是 a的字段名 ，。。。
	// 可以通过 Field f=type. fieldByName 获取字段 f 的信息
	// 通过 ObjectReference. getValue(f) 获取 child对象
	String path = null;
	String valueText = null;// valueText toString内容
	/**
	 * -1 means no remote object ID was recorded, as with primitives, null values or plain Java
	 * objects.
	 */
	long uniqID = -1;
	boolean isPrimitive = false;

	public DebugValueInfo(String name, String codeText, int type) {
		super(name, codeText, type);
	}

	/**
	 * 获取路径
	 * 
	 * @return
	 */
	public String getPath() {
		return path;
	}
	
	public String getNameOfPath() {
		return getSimpleNameFromPath(getPath());
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * An empty parent gives just the name, e.g. ("", "a") becomes "a", while ("x", "a") becomes
	 * "x.a".
	 */
	public void setFullPath(String parentPath, String name) {
		if (ToolUtilities.isStringEmpty(parentPath))
			setPath(name);
		else
			setPath(parentPath + PATH_SPLITOR + name);
	}

	public static String getSimpleNameFromPath(String path) {
		return LvJavac.getSimpleName(path);
	}

	public static List<String> getPathList(String path) {
		return ToolUtilities.getSplitedString(path, PATH_SPLITOR);
	}

	/**
	 * Cuts at the last "."; "x.arr._PAGE{0,99}_" gives "x.arr", while "a", or a path whose only
	 * "." is its first character, gives null.
	 */
	public static String getParentPath(String path) {
		if (path != null) {
			int pos = path.lastIndexOf(PATH_SPLITOR);
			if (pos <= 0)
				return null;
			else
				return path.substring(0, pos);
		} else {
			return null;
		}

	}

	/**
	 * Matches the "instance of Array" text that DebugValueHolder.getValueText produces when
	 * toString calls are off.
	 */
	public boolean isValueInstanceof() {
		return getValueText() != null && getValueText().startsWith("instance of");
	}

	public String getValueText() {
		return valueText;
	}

	public void setValueText(String valueText) {
		this.valueText = valueText;
	}

	public long getUniqID() {
		return uniqID;
	}

	public void setUniqID(long uniqID) {
		this.uniqID = uniqID;
	}

	public boolean isPrimitive() {
		return isPrimitive;
	}

	public void setPrimitive(boolean isPrimitive) {
		this.isPrimitive = isPrimitive;
	}

	public boolean isNull() {
		return ToolUtilities.isStringEmpty(getValueText());
	}

	@Override
	public String toString() {
		return getName() + "=" + getValueText();
	}

	public boolean isArrayElemen() {
		return getType() == ARRAY_ELEMENT;
	}

	public static DebugValueInfo newNull() {
		// Placeholder node with no name, path or text and type -1.
		DebugValueInfo info = new DebugValueInfo(null, null, -1);
		info.setValueText(null);
		info.setPath(null);
		return info;
	}
}
