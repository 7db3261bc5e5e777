/*
 * Resolves dotted paths against a root value taken from a debugged thread through JDI, and turns
 * what it finds into DebugValueInfo nodes for a tree view. getValueByPath walks a path from
 * topValue one segment at a time. A field name reads that field through the runtime class type, a
 * page marker is skipped, and an element marker steps into one array element. getChildValueInfo
 * expands a node: an array becomes DebugValuePage children of 100 elements each, a page node
 * becomes its element infos, and any other object becomes one info per field. The held thread is
 * passed to every getValueText call that builds value text.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.common.util.IntRange;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavad;
import com.sun.jdi.Field;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.tools.jdi.ArrayReferenceImpl;
import com.sun.tools.jdi.ClassTypeImpl;
import com.sun.tools.jdi.ObjectReferenceImpl;
import com.sun.tools.jdi.PrimitiveValueImpl;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DebugValueHolder {
	//一次请求child的最大个数，如 List中有很多个元素，只取前100个
	public final static int MAX_PAGE_SIZE = 100;

	/**
	 * Root of every path; getValueByPath only walks it when it is a JDI Value, otherwise
	 * getValueInfo falls back to describing it as a plain Java object.
	 */
	Object topValue = null;
	ThreadReference thread = null;

	public DebugValueHolder(ThreadReference thread, Object value) {
		this.thread = thread;
		this.topValue = value;
	}

	/**
	 * 将一个简单的对象转换为Info
	 * @param path
	 * @param simpleValue
	 * @return
	 */
	public DebugValueInfo toInfo(String path, Object simpleValue) {
		String name = DebugValueInfo.getSimpleNameFromPath(path);
		DebugValueInfo info = new DebugValueInfo(name, "", 10000);
		info.setPath(path);
		if (simpleValue == null) {
			// Concatenating a null reference with "" yields the four-character text "null", so a
			// null still shows a value.
			info.setValueText(simpleValue + "");// 此时 declareClass为空
		} else {
			info.setDeclareClass(simpleValue.getClass().getName());
			info.setValueText(ToolUtilities.logString(simpleValue, false));
		}
		return info;
	}

	public DebugValueInfo toInfo(String path, Field fd, Value v, int start, int pageSize, boolean invokeToString) {
		String name = DebugValueInfo.getSimpleNameFromPath(path);
		DebugValueInfo info = new DebugValueInfo(name, "" + fd, 2);
		info.setPath(path);
		// The runtime type of the value wins over the field's declared type, so a field declared
		// as List that holds an ArrayList reports the ArrayList class.
		if (v != null)
			info.setDeclareClass(v.type().name());
		else if (fd != null)
			info.setDeclareClass(fd.typeName());

		if (fd != null) {
			info.setIsStatic(fd.isStatic());
			if (fd.isPublic())
				info.setModifier(Modifier.PUBLIC);
			else if (fd.isProtected())
				info.setModifier(Modifier.PROTECTED);
			else if (fd.isPrivate())
				info.setModifier(Modifier.PRIVATE);
			else {
				// 1 << 8 is 256, a bit outside Modifier.PUBLIC (1), PRIVATE (2) and PROTECTED (4),
				// so package access cannot be confused with them.
				int packageTag = 1 << 8;// 非public、protected和private为 package
				info.setModifier(packageTag);
			}
		}

		// A failure while building the text becomes the node's value text, so one unreadable field
		// does not abort a whole child listing; the primitive, array and ID flags are then left at
		// their defaults.
		try {
			info.setValueText(getValueText(thread, v, start, pageSize, invokeToString));
			if (v != null) {
				info.setPrimitive((v instanceof PrimitiveValueImpl));
				info.setIsArray((v instanceof ArrayReferenceImpl));
				if (v instanceof ObjectReferenceImpl)
					info.setUniqID(((ObjectReferenceImpl) v).uniqueID());
			}
		} catch (Exception exp) {
			info.setValueText(exp.getMessage());
		}
		return info;
	}

	/**
	 * 如果v是数组，则按pageSize大小 获取valueText；<br>
	 * 如果 非数组，则直接调用toString获取String
	 * 
	 * @param v
	 * @param startPos
	 * @param pageSize 最多只取前100个
	 * @return
	 * @throws Exception
	 */
	public static String getValueText(ThreadReference thread, Value v, int startPos, int pageSize, boolean invokeToString)
			throws Exception {
		// For arrays, a negative start becomes 0 and a negative pageSize becomes the full length;
		// for example, a 250-element array with (-1, -1) fetches all 250, renders the first 100
		// lines and, since 250 > 100, appends "more ... ...".
		if (v instanceof ArrayReferenceImpl) {
			ArrayReferenceImpl arr = (ArrayReferenceImpl) v;
			if (startPos < 0)
				startPos = 0;
			if (pageSize < 0)
				pageSize = arr.length();

			List<Value> lstValues = arr.getValues(startPos, pageSize);
			// An empty slice falls back to the generic text of the array reference itself.
			if (ToolUtilities.isObjectEmpty(lstValues))
				return ToolUtilities.getString(v, null);
			String s = "";
			if(invokeToString) {
				for (int i = 0; i < MAX_PAGE_SIZE && i < lstValues.size(); i++) {
					Value av = lstValues.get(i);
					String vText = LvJavad.getLeafValueText(av, thread, invokeToString);
					s += vText + "\n";
				}
				if (pageSize > MAX_PAGE_SIZE)
					s += "more ... ...";
			}else {
				// Without invokeToString no elements are read for the text; the "instance of"
				// prefix is what DebugValueInfo.isValueInstanceof tests for.
				s="instance of Array";
			}
			return s;
		}
		// Object references try LvJavad first and use the generic text only when it returns null;
		// primitives and null go straight to the generic text.
		if (v instanceof ObjectReferenceImpl) {
			String textV = LvJavad.getLeafValueText((ObjectReferenceImpl) v, thread, invokeToString);
			if (textV != null)
				return textV;
		}
		return ToolUtilities.getString(v, null);
	}

	public static String _doGetValue(ObjectReference objRef, ThreadReference thread, Method tryMth) throws Exception {
		// Calls the method with no arguments; INVOKE_SINGLE_THREADED resumes only this thread
		// during the call, and the result is returned as its toString text, or null when the call
		// yields null.
		Value vText = objRef.invokeMethod(thread, tryMth, new ArrayList<Value>(), ObjectReference.INVOKE_SINGLE_THREADED);
		if (vText != null)
			return vText.toString();
		return null;
	}

	/**
	 * 返回在数组截取的element 列表
	 * 
	 * @param v
	 * @param startPos
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public static List<Value> getArrayValue(Value v, int startPos, int pageSize) throws Exception {

		// Applies the same start and pageSize normalization as getValueText, and returns null for
		// anything that is not an array.
		if (v instanceof ArrayReferenceImpl) {
			ArrayReferenceImpl arr = (ArrayReferenceImpl) v;

			if (startPos < 0) {
				startPos = 0;
			}
			if (pageSize < 0) {
				pageSize = arr.length();
			}
			return arr.getValues(startPos, pageSize);
		}
		return null;
	}

	public static List<Value> getValueInfoList(ArrayReferenceImpl v, int startPos, int pageSize) throws Exception {

		// The instanceof test fails only when v is null, which yields null; otherwise this matches
		// getArrayValue.
		if (v instanceof ArrayReferenceImpl) {
			ArrayReferenceImpl arr = v;

			if (startPos < 0) {
				startPos = 0;
			}
			if (pageSize < 0) {
				pageSize = arr.length();
			}
			return arr.getValues(startPos, pageSize);
		}
		return null;
	}

	/**
	 * 根据名称获取某个字段的值
	 *
	 * 如果字段属于一个对象，则返回xxx instance of YYY
	 * 
	 * @param fullPath 顶层的一个字段的名称
	 * @return 如果topValue不存在，或者topValue下面的某个字段不存在 返回null
	 */
	public DebugValueInfo getValueInfo(String fullPath, boolean invokeToString) throws Exception {
		// Passing -1, -1 means that, when the resolved value is an array, the whole array is
		// fetched for its text.
		return getValueInfo(fullPath, -1, -1, invokeToString);
	}

	public DebugValueInfo getValueInfo(String fullPath, int start, int pageSize, boolean invokeToString) throws Exception {

		// A path that cannot be resolved, or a root that is not a JDI Value, is described as the
		// plain topValue under the requested path.
		Pair<Field, Value> pair = getValueByPath(fullPath);
		if (pair == null)
			return toInfo(fullPath, topValue);
		else
			return toInfo(fullPath, pair.left, pair.right, start, pageSize, invokeToString);
	}

	/**
	 * 获取arrayPath的数组元素，从start 获取pageSize个
	 * 
	 * @param arrayPath
	 * @param start
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public List<DebugValueInfo> getArrayElementsInfo(String arrayPath, int start, int pageSize, boolean invokeToString) throws Exception {
		// Each element gets the display name "arr(5)" and the path arrayPath +
		// "._PAGE_ELEMENT{arr,5}_", where 5 is start + i, the absolute index in the array.
		String pName = DebugValueInfo.getSimpleNameFromPath(arrayPath);
		List<DebugValueInfo> lstInfo = new ArrayList<>();
		Pair<Field, Value> pair = getValueByPath(arrayPath);
		if (pair == null || pair.getValue() == null)
			return lstInfo;

		Field fd = pair.left;
		Value rootV = pair.right;

		List<Value> lstV = getArrayValue(rootV, start, pageSize);
		for (int i = 0; i < lstV.size(); i++) {
			int absPos = start + i;
			DebugValueInfo eleInfo = new DebugValueInfo(pName + "(" + absPos + ")", "", DebugValueInfo.ARRAY_ELEMENT);
			Value eleV = lstV.get(i);
			String name = DebugValuePage.createPageElementName(pName, absPos);
			eleInfo.setFullPath(arrayPath, name);
			if (eleV == null) {
				eleInfo.setValueText(null);// 此时 declareClass为空
			} else {
				eleInfo.setDeclareClass(eleV.type().name());
				// Elements are rendered with (-1, -1), so a nested array shows at most its first
				// MAX_PAGE_SIZE entries.
				eleInfo.setValueText(getValueText(thread, eleV, -1, -1, invokeToString));// 只显示前100个
				eleInfo.setPrimitive((eleV instanceof PrimitiveValueImpl));
				eleInfo.setIsArray((eleV instanceof ArrayReferenceImpl));
				if (eleV instanceof ObjectReferenceImpl)
					eleInfo.setUniqID(((ObjectReferenceImpl) eleV).uniqueID());
			}
			lstInfo.add(eleInfo);
		}
		return lstInfo;
	}

	/**
	 * 根据path，找到Field名称字段的值
	 *
	 * @param fullPath
	 * @return 找不到时返回null
	 */
	public Pair<Field, Value> getValueByPath(String fullPath) throws Exception {
		// Example: "a._PAGE{0,99}_._PAGE_ELEMENT{a,5}_.x" reads field a, skips the page segment,
		// takes element 5 of a, then reads field x of that element.
		List<String> lstPath = DebugValueInfo.getPathList(fullPath);
		if (topValue != null && topValue instanceof Value) {
			Field field = null;
			Value v = (Value) topValue;
			for (String fieldName : lstPath) {
				if (DebugValuePage.isPage(fieldName))//如果是page：标记节点，则直接忽略 直接使用父节点的对象
					continue;
								
				if (DebugValuePage.isPageElement(fieldName))//如果是【数组元素】：标记节点，则只取第index个元素  （使用当前的数组对象）
				{
					Pair<String, Integer> pair = DebugValuePage.getPageElementIndex(fieldName);
					// The element index is absolute, so exactly one element is fetched at that
					// position in the current array.
					List<Value> lst = getArrayValue(v, pair.right, 1);
					if (ToolUtilities.isObjectEmpty(lst))
						return null;
					v = lst.get(0);
					continue;
				}
				Type type = v.type();
				// Only class types can have fields looked up, so reaching a primitive, an array or
				// an interface-typed value in the middle of a path returns null.
				if (!(type instanceof ClassTypeImpl))
					return null;
				ClassTypeImpl clsType = (ClassTypeImpl) type;
				field = clsType.fieldByName(fieldName);
				if (field == null)
					return null;
				if (v instanceof ObjectReference) {
					v = ((ObjectReference) v).getValue(field);
				}
			}
			// The field is the last one read; for a path ending in an element marker it is the
			// array's field, while the value is the element.
			return new Pair<Field, Value>(field, v);
		}
		return null;
	}

	/**
	 * 根据 parentPath获取对应的parent结点，并返回所有的child结点；
	 * 
	 * @param parentPath
	 * @param includeStatic 是否包含static字段
	 * @return
	 */
	public List<DebugValueInfo> getChildValueInfo(String parentPath, boolean includeStatic, boolean invokeToString)
			throws Exception {
		List<DebugValueInfo> lstInfo = new ArrayList<>();
		String simpleName = DebugValueInfo.getSimpleNameFromPath(parentPath);
		// Example: "x.arr._PAGE{100,199}_" resolves to the array at "x.arr" and to elements 100
		// through 199, a count of 199 - 100 + 1 = 100.
		if (DebugValuePage.isPage(simpleName)) {// 如果是 page结点，则返回 parentnode的 page元素
			String parentParent = DebugValueInfo.getParentPath(parentPath);
			IntRange intRange = DebugValuePage.getIntRange(simpleName);
			lstInfo = getArrayElementsInfo(parentParent, intRange.getStart(), (intRange.getEnd() - intRange.getStart() + 1),
					invokeToString);
		} else {// if the pair is array,add sevral pages according to its length
			Pair<Field, Value> pair = getValueByPath(parentPath);
			if (pair == null || pair.getValue() == null)
				return lstInfo;

			if (pair.getValue() instanceof ArrayReferenceImpl) {
				ArrayReferenceImpl arrV = (ArrayReferenceImpl) pair.getValue();
				// A 250-element array gives pageCnt 2 and remainder 50, so the pages are [0..99],
				// [100..199] and [200..249]; each page's text covers only its own slice, and the
				// path is resolved again for every page.
				int pageSize = 100;
				int length = arrV.length();
				int pageCnt = length / pageSize;
				int remainder = length % pageSize;
				int start, end;
				for (int i = 0; i < pageCnt; i++) {
					start = i * pageSize;
					end = start + pageSize - 1;
					DebugValuePage page = DebugValuePage.convertFrom(getValueInfo(parentPath, start, pageSize, invokeToString), start, end);
					lstInfo.add(page);
				}
				if (remainder > 0) {
					start = pageCnt * pageSize;
					end = start + remainder - 1;
					DebugValuePage page = DebugValuePage.convertFrom(getValueInfo(parentPath, start, remainder, invokeToString), start, end);
					lstInfo.add(page);
				}

			} else if (pair.getValue() instanceof ObjectReference) {
				ObjectReference thisV = (ObjectReference) pair.getValue();
				// below get the field of thisV's type, instead of regarding thisV as instance of Object
				Type type = thisV.type();
				if (!(type instanceof ClassTypeImpl))
					return lstInfo;

				// allFields also lists inherited fields; each one is then resolved again through
				// getValueInfo by its name.
				List<Field> lstChild = ((ClassTypeImpl) type).allFields();
				for (Field fd : lstChild) {
					if (fd.isStatic() && !includeStatic)// 不包含static
						continue;
					String fdName = fd.name();
					// A null parent path makes the bare field name the child's path.
					DebugValueInfo vInfo = getValueInfo(parentPath == null ? fdName : (parentPath + "." + fdName),
							invokeToString);
					if (vInfo != null)
						lstInfo.add(vInfo);
				}
			}
		}
		return lstInfo;
	}

}
