/*
 * Serves CDao centre calls on a Nutz Dao and keeps a registry of entity classes by name that grows
 * as each class is first used. useClass creates the class's table when it is missing and registers
 * it, and inserts and updates go through it first. cqueryChildDo reads its key as empty (list the
 * registered classes), as a class name, or else as a foreign-key value searched across all
 * registered classes.
 */
package com.cdao.mgr;

import com.cdao.dto.CPager;
import com.cdao.model.CDoBasic;
import com.cdao.model.CDoModel;
import com.telrito.ms.cmn.DtoIntf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.pager.Pager;

/**
 * The CDao centre over a Nutz DAO: the table of an entity class is made on its first use.
 */
public class CDaoCenterService implements CDaoCenterIntf {
	private final Dao dao;
	/**
	 * Class name to class, for every class whose table has been ensured; getClasses returns a live
	 * view of it.
	 */
	private final Map<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

	public CDaoCenterService(Dao dao) {
		this.dao = dao;
	}

	public static CDaoConfig loadDaoConfig() {
		return new CDaoConfig();
	}

	public Dao getDao() {
		return dao;
	}

	/** The entity class, its table made when missing. */
	public Class<?> useClass(Class<?> cls) {
		// Double-checked: the concurrent map is read without a lock, and the check is repeated
		// under the lock, so dao.create runs once per class name; the false flag asks Nutz not to
		// drop an existing table.
		if (!classes.containsKey(cls.getName())) {
			synchronized (classes) {
				if (!classes.containsKey(cls.getName())) {
					dao.create(cls, false);
					classes.put(cls.getName(), cls);
				}
			}
		}
		return cls;
	}

	private Class<?> useClass(String className) throws ClassNotFoundException {
		Class<?> cls = classes.get(className);
		return cls != null ? cls : useClass(Class.forName(className));
	}

	public Collection<Class<?>> getClasses() {
		return classes.values();
	}

	/** Inserts the row; a row without uuid gets one, and the times are set. */
	public <T extends CDoBasic> T insertDo(T o) {
		useClass(o.getClass());
		// A row that already has a uuid keeps it; create and update times are both set to the same
		// instant.
		if (o.getUuid() == null)
			o.setUuid(UUID.randomUUID().toString());
		long now = System.currentTimeMillis();
		o.setCreateTime(now);
		o.setUpdateTime(now);
		return dao.insert(o);
	}

	public List<DtoIntf> cqueryChildDo(String key, Cnd cnd, CPager pager) throws Exception {
		List<DtoIntf> lst = new ArrayList<DtoIntf>();
		// Nutz pages start at 1: start 40 with size 20 gives page 3, and a start of 45 also rounds
		// down to page 3. Math.max keeps a size of zero from dividing by zero.
		Pager p = pager == null ? null : dao.createPager(pager.getStart() / Math.max(1, pager.getSize()) + 1, pager.getSize());
		if (key == null || key.isEmpty()) {
			for (Class<?> cls : classes.values())
				lst.add(new CDoModel(cls));
			return lst;
		}
		Class<?> cls = classes.get(key);
		// Only a key with a dot is tried as a class name; an unknown class falls through to the
		// foreign-key search, while other failures of table creation propagate.
		if (cls == null && key.contains(".")) {
			try {
				cls = useClass(key);
			} catch (ClassNotFoundException exp) {
				cls = null;
			}
		}
		if (cls != null) {
			for (Object o : dao.query(cls, cnd, p))
				lst.add((DtoIntf) o);
			return lst;
		}
		// The key is taken as a foreign-key value, and the cnd argument is not used here. The same
		// page is applied to each class on its own, so the result can hold more rows than one
		// page.
		for (Class<?> c : classes.values()) {
			Cnd byMaster = Cnd.where(CDoBasic.ForeignKey, "=", key);
			for (Object o : dao.query(c, byMaster, p))
				lst.add((DtoIntf) o);
		}
		return lst;
	}

	public void updateDo(CDoBasic o) throws Exception {
		useClass(o.getClass());
		o.setUpdateTime(System.currentTimeMillis());
		// An update that touches no row fails instead of inserting one.
		if (dao.update(o) == 0)
			throw new Exception("Row does not exist : " + o);
	}

	public void updateDos(String className, Set<String> uuids, Map<String, Object> values) throws Exception {
		Class<?> cls = useClass(className);
		// The class is resolved, and its table ensured, even when there is nothing to update.
		if (uuids == null || uuids.isEmpty() || values == null || values.isEmpty())
			return;
		// The update time is added to the given values, and all matching uuids change in a single
		// statement.
		Chain chain = Chain.from(values).add(CDoBasic.UpdateTime, System.currentTimeMillis());
		dao.update(cls, chain, Cnd.where(CDoBasic.Uuid, "in", uuids));
	}
}
