/*
 * Holds one page of a paged result as a serializable bean: the page's rows, the position of its
 * first row in the whole, the whole's row count and a free user object. Callers set each number
 * themselves; nothing checks them against one another.
 */
package com.telrito.common.util.MultiPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One page of a larger result: the rows of the page, where it starts and the total count. */
public class MultiPageResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<T> _lstData = new ArrayList<T>();
	private int _startPos = 0;
	private int _totalCount = 0;
	private Object _userObject;

	public List<T> getListData() {
		return _lstData;
	}

	public void setListData(List<T> lst) {
		// A null list becomes an empty one, so addData and hasData never meet null.
		_lstData = lst == null ? new ArrayList<T>() : lst;
	}

	public void addData(T data) {
		_lstData.add(data);
	}

	public boolean hasData() {
		return !_lstData.isEmpty();
	}

	public int getStartPos() {
		return _startPos;
	}

	public void setStartPos(int pos) {
		_startPos = pos;
	}

	public int getTotalCount() {
		return _totalCount;
	}

	public void setTotalCount(int count) {
		_totalCount = count;
	}

	public Object getUserObject() {
		return _userObject;
	}

	public void setUserObject(Object o) {
		_userObject = o;
	}
}
