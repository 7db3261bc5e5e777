/*
 * Builds and parses the path segments that split an array into pages and address single elements,
 * and stands for a page node in the tree. A page segment is "_PAGE{start,end}_" with both ends
 * inclusive, and an element segment is "_PAGE_ELEMENT{name,index}_". DebugValueHolder creates
 * pages with convertFrom and element names with createPageElementName. It recognizes both kinds of
 * segment while walking a path, using isPage, getIntRange, isPageElement and getPageElementIndex.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.common.util.IntRange;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;

import java.util.List;

public class DebugValuePage extends DebugValueInfo {
	int startPos = -1;
	int endPos = -1;
	// 数组被平均 切分为多个page，方便分页展示，每个page是一个树结点
	public static final String PAGE_PREFIX = "_PAGE{";// 表示这是一个page结点
	public static final String PAGE_SUFFIX = "}_";// PAGE_PREFIX + child数组的index 范围 + SUFFIX
	public static final String START_END_SPLITOR = ",";

	public static final String PAGE_CHILD_IDX_PREFIX = "_PAGE_ELEMENT{";// 表示这是一个page结点的某个元素
	public static final String PAGE_CHILD_IDX_SUFFIX = "}_";// PAGE_CHILD_IDX_PREFIX + parent+ PAGE_ELEMENT_SPLITOR+idx +SUFFIX
	public static final String PAGE_ELEMENT_SPLITOR = ",";

	public DebugValuePage(String parentPath, int start, int end) {
		// For start 0 and end 99 the display name is "[0...99]" and the path segment is
		// "_PAGE{0,99}_".
		super("[" + start + "..." + end + "]", "", 10000);
		String name = PAGE_PREFIX + start + START_END_SPLITOR + end + PAGE_SUFFIX;
		setFullPath(parentPath, name); // path= parentPath + "." + _PAGE{start,end}_
		setStartPos(start);
		setEndPos(end);

	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public static boolean isPage(String name) {
		// Element names begin "_PAGE_ELEMENT{", whose sixth character is "_" rather than "{", so
		// they never count as pages even though both kinds end in "}_".
		return (name != null && name.startsWith(PAGE_PREFIX) && name.endsWith(PAGE_SUFFIX));
	}

	public static IntRange getIntRange(String name) {
		if (!isPage(name))
			throw new RuntimeException(name + " is not a page node");

		// Example: "_PAGE{100,199}_" leaves "100,199", which becomes the range 100 to 199.
		String range = name.substring(PAGE_PREFIX.length(), name.length() - PAGE_SUFFIX.length());
		List<String> lst = ToolUtilities.getSplitedString(range, START_END_SPLITOR);
		if (ToolUtilities.getObjectSize(lst) != 2)
			throw new RuntimeException(name + " is not a valid page node");
		try {
			return new IntRange(ToolUtilities.getInteger(lst.get(0)), ToolUtilities.getInteger(lst.get(1)));
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

	public static boolean isPageElement(String name) {
		return (name != null && name.startsWith(PAGE_CHILD_IDX_PREFIX) && name.endsWith(PAGE_CHILD_IDX_SUFFIX));
	}

	public static boolean isPageElement(DebugValueInfo info) {
		return info != null && info.isArrayElemen();
	}

	public static Pair<String, Integer> getPageElementIndex(String name){
		if (!isPageElement(name))
			throw new RuntimeException(name + " is not a page element node");

		String range = name.substring(PAGE_CHILD_IDX_PREFIX.length(), name.length() - PAGE_CHILD_IDX_SUFFIX.length());
		List<String> lst = ToolUtilities.getSplitedString(range, PAGE_ELEMENT_SPLITOR,false);
		if (ToolUtilities.getObjectSize(lst) != 2)
			throw new RuntimeException(name + " is not a valid page element");
		try {
			// Both parts are trimmed; getValueByPath uses only the integer index, not the name.
			return new Pair<String, Integer> (lst.get(0).trim(),  ToolUtilities.getInteger(lst.get(1).trim()));
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}
	
	public static String createPageElementName(String parentName, int index){
		// Example: ("arr", 5) gives "_PAGE_ELEMENT{arr,5}_"; getPageElementIndex needs exactly two
		// comma-separated parts back.
		return PAGE_CHILD_IDX_PREFIX + parentName + PAGE_ELEMENT_SPLITOR + index + PAGE_CHILD_IDX_SUFFIX;
	}
	
	public static DebugValuePage convertFrom(DebugValueInfo pageValue, int start, int end) {
		// The page is placed under the array node's own path and takes that node's text for the
		// slice, so a child page path is arrayPath + "._PAGE{start,end}_".
		DebugValuePage page= new DebugValuePage(pageValue.getPath(), start, end);
		page.setValueText(pageValue.getValueText());
		page.setDeclarationName(pageValue.getDeclarationName());
		return page;
	}
}
