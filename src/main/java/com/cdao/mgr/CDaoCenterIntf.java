package com.cdao.mgr;

import com.cdao.dto.CPager;
import com.cdao.model.CDoBasic;
import com.telrito.ms.cmn.DtoIntf;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.dao.Cnd;

/**
 * The CDao centre as the GUI and the agents call it (over CRpc).
 */
public interface CDaoCenterIntf {

	/**
	 * Children of a tree node: with no key the entity classes (CDoModel), with a class name the
	 * rows of that class, with a uuid the rows that belong to that row.
	 */
	List<DtoIntf> cqueryChildDo(String key, Cnd cnd, CPager pager) throws Exception;

	void updateDo(CDoBasic o) throws Exception;

	/** Sets the given field values on the rows of the class with these uuids. */
	void updateDos(String className, Set<String> uuids, Map<String, Object> values) throws Exception;
}
