/*
 * Collects pending changes of one element type in three lists: objects to create, objects to
 * delete, and before/after pairs to modify. The setters store the given list reference, so later
 * add calls append to the caller's list.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class CUDAction<T>
{

	public CUDAction()
	{
	}

	public List<T> getListDelete()
	{
		return _lstDelete;
	}

	public void setListDelete(List<T> delete)
	{
		_lstDelete = delete;
	}

	public List<Pair<T, T>> getListModify()
	{
		return _lstModify;
	}

	public void setListModify(List<Pair<T, T>> modify)
	{
		_lstModify = modify;
	}

	public List<T> getListCreate()
	{
		return _lstCreate;
	}

	public void setListCreate(List<T> create)
	{
		_lstCreate = create;
	}

	public void addCreateObject(T createMo)
	{
		_lstCreate.add(createMo);
	}

	public void addDeletedObject(T deleteMo)
	{
		_lstDelete.add(deleteMo);
	}

	/**
	 * Left holds the first argument and right the second; DCoreCacheUpdater's checkin treats left
	 * as the old object and right as the replacement.
	 */
	public void addModifyObject(T orgMo, T newMo)
	{
		_lstModify.add(new Pair<T, T>(orgMo, newMo));
	}

	List<T> _lstDelete = new ArrayList<T>();
	List<Pair<T, T>> _lstModify = new ArrayList<>();
	List<T> _lstCreate = new ArrayList<>();
}
