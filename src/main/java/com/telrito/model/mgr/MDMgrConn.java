package com.telrito.model.mgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.svn.SvnMgr;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.GlobalUniqueryIndex;
import com.telrito.model.inf.MDConstants;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget;
import com.telrito.model.inf.filter.InOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotInOPNameValue;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.filter.OPNameValue;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.MultiEnum;
import com.telrito.model.inf.usertype.SingleEnum;
import com.telrito.model.inf.versave.SVNDataMO;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import com.telrito.model.mgr.event.listener.MDEventListenerMgr;
import com.telrito.model.mgr.model.ModelMgr;
import com.telrito.model.mgr.model.ModelMgr.ModelInfo;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;

/**
 * A session on the model database: one JDBC transaction (auto commit off), in which model
 * objects are read, created, updated and deleted. The listeners of MDEventListenerMgr hear each
 * change (before/after hooks in the transaction, notify hooks after the commit); with versions on,
 * each change is also kept as a VersionDataMO. Close it in a finally block.
 */
public class MDMgrConn {
	/** One change made in the transaction: 1 create, 2 update, 3 delete. */
	public static class ActionRecord {
		private final int action_;
		private final MDDataEvent evet;

		public ActionRecord(int action, MDDataEvent evet) {
			this.action_ = action;
			this.evet = evet;
		}

		public int getAction_() {
			return action_;
		}

		public MDDataEvent getEvet() {
			return evet;
		}
	}

	public static final int ACT_CREATE = 1;
	public static final int ACT_UPDATE = 2;
	public static final int ACT_DELETE = 3;

	private Connection jdbc = null;
	private boolean closed = false;
	private final ModelMgr modelMgr;
	/** Changes are kept as versions unless the caller turns them off (a check-in tags them with its backlog). */
	private boolean versionEnable = true;
	private String requirementItem = null;
	private final List<ActionRecord> actions = new ArrayList<ActionRecord>();
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public MDMgrConn() throws McValidationException {
		this.modelMgr = new ModelMgr(this);
	}

	/** @param versionEnable whether the changes are kept as versions */
	public MDMgrConn(boolean versionEnable) throws McValidationException {
		this();
		this.versionEnable = versionEnable;
	}

	// ------------------------------------------------------------------ session

	private Connection jdbc() throws McException {
		if (closed) {
			throw new McException("The model connection is closed");
		}
		if (jdbc == null) {
			try {
				jdbc = MDMgr.getInstance().openConnection();
				jdbc.setAutoCommit(false);
			} catch (SQLException e) {
				throw new McException("Failed to connect to the model database: " + e.getMessage(), e);
			}
		}
		return jdbc;
	}

	public boolean isConnOpened() {
		return !closed;
	}

	public ModelMgr getModelMgr() {
		return modelMgr;
	}

	public void setVersionEnable(boolean enable) {
		versionEnable = enable;
	}

	public boolean isVersionEnable() {
		return versionEnable;
	}

	/** The requirement (backlog item) the following changes are made for; kept in their versions. */
	public void setRequirementItem(String item) {
		requirementItem = item;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	/** The changes made since the last commit or rollback. */
	public Collection<ActionRecord> getActionRecordLists() {
		return new ArrayList<ActionRecord>(actions);
	}

	/** Commits; then the syncNotify and notify hooks hear every change of the transaction. */
	public void commit() throws McException {
		if (jdbc != null) {
			try {
				jdbc.commit();
			} catch (SQLException e) {
				throw new McException("Commit failed: " + e.getMessage(), e);
			}
		}
		List<ActionRecord> done = new ArrayList<ActionRecord>(actions);
		actions.clear();
		for (ActionRecord a : done) {
			for (DefaultChangeListener l : MDEventListenerMgr.getListeners(a.getEvet().getSourceMO())) {
				try {
					if (a.getAction_() == ACT_CREATE) {
						l.syncNotifyCreate(a.getEvet());
					} else if (a.getAction_() == ACT_UPDATE) {
						l.syncNotifyUpdate((MDUpdateEvent) a.getEvet());
					} else {
						l.syncNotifyDelete(a.getEvet());
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
		for (ActionRecord a : done) {
			for (DefaultChangeListener l : MDEventListenerMgr.getListeners(a.getEvet().getSourceMO())) {
				try {
					if (a.getAction_() == ACT_CREATE) {
						l.notifyCreate(a.getEvet());
					} else if (a.getAction_() == ACT_UPDATE) {
						l.notifyUpdate((MDUpdateEvent) a.getEvet());
					} else {
						l.notifyDelete(a.getEvet());
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void rollback() throws McException {
		forgetChangedModels();
		actions.clear();
		if (jdbc != null) {
			try {
				jdbc.rollback();
			} catch (SQLException e) {
				throw new McException("Rollback failed: " + e.getMessage(), e);
			}
		}
	}

	private void forgetChangedModels() {
		for (ActionRecord a : actions) {
			ManagedData mo = a.getEvet().getSourceMO();
			if (mo instanceof Model) {
				ModelMgr.forgetUserModel(((Model) mo).getTableName());
			} else if (mo instanceof Attribute || mo instanceof Relationship) {
				ModelMgr.forgetUserModel(DNParser.getTableByModelRDN(
						mo instanceof Attribute ? mo.getPDN() : ((Relationship) mo).getSourceModel()));
			}
		}
	}

	/** Ends the session; what is not committed is rolled back. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (jdbc != null) {
			try {
				if (!actions.isEmpty()) {
					forgetChangedModels();
				}
				jdbc.rollback();
				jdbc.close();
			} catch (SQLException e) {
				// closing anyway
			}
			jdbc = null;
		}
		actions.clear();
	}

	/** Runs a statement as given (it is the caller's SQL). */
	public void runSQL(String sql) throws McException {
		try (Statement st = jdbc().createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new McException("SQL failed: " + e.getMessage(), e);
		}
	}

	/** Object reads go to the database each time; there is no table cache to drop. */
	public void invalidMOTableCache(String table) {
	}

	// ------------------------------------------------------------------ models

	private ModelInfo infoOf(ManagedData mo) throws McException {
		ModelInfo i = modelMgr.findInfoByTable(mo.getDBAccessTable());
		if (i == null) {
			i = modelMgr.getInfoByClassName(mo.getClassName());
		}
		ModelMgr.ensureTable(i);
		return i;
	}

	private ModelInfo infoOfClass(String className) throws McException {
		ModelInfo i = modelMgr.getInfoByClassName(className);
		ModelMgr.ensureTable(i);
		return i;
	}

	/** The RDN of the model with this class name. */
	public String getRDNFromClassPath(String className) throws McException {
		return modelMgr.getMOIDByClassName(className);
	}

	// ------------------------------------------------------------------ single objects

	/**
	 * The object with this RDN (or DN). Empty: the root.
	 *
	 * @throws McNotFoundException when it does not exist
	 */
	public ManagedData getMO(String rdnOrDn) throws McException {
		String rdn = DNParser.getRDN(rdnOrDn);
		if (rdn == null || rdn.isEmpty() || RootMD.ROOT_RDN.equals(rdn)) {
			return RootMD.getInstance();
		}
		if (DNParser.isModelRDN(rdn)) {
			Model m = modelMgr.getModelByRDN(rdn);
			if (m == null) {
				throw new McNotFoundException("No model " + rdn);
			}
			return m;
		}
		ModelInfo i = modelMgr.findInfoByTable(DNParser.getTableName(rdn));
		if (i == null) {
			throw new McNotFoundException("No model object " + rdn);
		}
		ModelMgr.ensureTable(i);
		List<Object> params = new ArrayList<Object>();
		params.add(DNParser.getID(rdn));
		List<ManagedData> l = select(i, col("ID") + " = ?", params, null, 0, 1);
		if (l.isEmpty()) {
			throw new McNotFoundException("No model object " + rdn);
		}
		return l.get(0);
	}

	/** Same as getMO: the stored values are read in full. */
	public ManagedData getMOWithRef(String rdn) throws McException {
		return getMO(rdn);
	}

	public ManagedData getMOClone(String rdn) throws McException {
		return (ManagedData) getMO(rdn).clone();
	}

	public boolean isExistsMO(String rdn) throws McException {
		try {
			getMO(rdn);
			return true;
		} catch (McNotFoundException e) {
			return false;
		}
	}

	/** The full attachment of an attribute. */
	public AttachObject getAttachObject(String rdn, String attr) throws McException {
		Object v = getMO(rdn).getAttribute(attr).getValue();
		return v instanceof AttachObject ? (AttachObject) v : null;
	}

	/** The DN of the object with this RDN. */
	public String getDN(String rdn) throws McException {
		ManagedData mo = getMO(rdn);
		if (mo instanceof RootMD) {
			return RootMD.ROOT_RDN;
		}
		return DNParser.makeDN(mo.getPDN(), mo.getRDN());
	}

	// ------------------------------------------------------------------ changes

	private List<DefaultChangeListener> listeners(ManagedData mo) {
		return MDEventListenerMgr.getListeners(mo);
	}

	/** Stores a new object (ID allocated when it has none); returns the stored object. */
	public ManagedData createMO(ManagedData mo) throws McException {
		ModelInfo i = infoOf(mo);
		ManagedData n = (ManagedData) mo.clone();
		n.setDBAccessTable(i.table);
		if (n.getID() <= 0) {
			n.setID(MDMgr.getInstance().allocID());
		}
		n.setPDN(parentDN(n.getPDN(), n));
		if (n instanceof MDRelationShip) {
			MDRelationShip r = (MDRelationShip) n;
			r.setEndPDNs(pdnOf(r.getSourceMO()), pdnOf(r.getTargetMO()));
		}
		verify(n, true);
		checkUnique(i, n);
		MDDataEvent evt = new MDDataEvent(n, this);
		try {
			for (DefaultChangeListener l : listeners(n)) {
				if (!l.beforeCreate(evt)) {
					throw new McValidationException("Creation refused: " + n.getRDN());
				}
			}
		} catch (McException e) {
			throw e;
		} catch (Exception e) {
			throw new McException(e.getMessage(), e);
		}
		insert(i, n);
		syncGlobalIndex(n, false);
		syncDependencies(n);
		if (versionEnable && !(n instanceof VersionDataMO)) {
			saveVersion(ACT_CREATE, null, n);
		}
		after(ACT_CREATE, evt);
		modelChanged(n);
		return (ManagedData) n.clone();
	}

	/** The PDN of the object with this RDN; null when there is none. */
	private String pdnOf(String rdn) throws McException {
		return rdn == null || !isExistsMO(rdn) ? null : getMO(rdn).getPDN();
	}

	/** Stores a new object; with keepID false a new ID is always allocated. */
	public ManagedData createMO(ManagedData mo, boolean keepID) throws McException {
		if (!keepID) {
			mo = (ManagedData) mo.clone();
			mo.setID(0);
		}
		return createMO(mo);
	}

	/** Stores the new state of an existing object; returns it. */
	public ManagedData updateMO(ManagedData mo) throws McException {
		ModelInfo i = infoOf(mo);
		ManagedData orig = getMO(mo.getRDN());
		ManagedData n = (ManagedData) mo.clone();
		n.setDBAccessTable(i.table);
		// No PDN given (as in an object rebuilt from a flow cache node): the object stays where it is.
		n.setPDN(n.getPDN() == null ? orig.getPDN() : parentDN(n.getPDN(), n));
		verify(n, false);
		checkUnique(i, n);
		MDUpdateEvent evt = new MDUpdateEvent(n, orig, this);
		try {
			for (DefaultChangeListener l : listeners(n)) {
				if (!l.beforeUpdate(evt)) {
					throw new McValidationException("Update refused: " + n.getRDN());
				}
			}
		} catch (McException e) {
			throw e;
		} catch (Exception e) {
			throw new McException(e.getMessage(), e);
		}
		StringBuilder sql = new StringBuilder("update t" + i.table + " set " + col("PDN") + " = ?");
		List<String> names = columns(i);
		for (String a : names) {
			sql.append(", ").append(col(i.types.get(a).getColumnDBName())).append(" = ?");
		}
		sql.append(" where ").append(col("ID")).append(" = ?");
		try (PreparedStatement ps = jdbc().prepareStatement(sql.toString())) {
			int k = 1;
			ps.setString(k++, stored(n.getPDN()));
			for (String a : names) {
				bind(ps, k++, i.types.get(a), n.getAttribute(a).getValue());
			}
			ps.setLong(k, n.getID());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new McException("Failed to update " + n.getRDN() + ": " + e.getMessage(), e);
		}
		syncGlobalIndex(n, false);
		syncDependencies(n);
		String oldPdn = orig.getPDN() == null ? "" : orig.getPDN();
		if (!oldPdn.equals(n.getPDN())) {
			movePDN(DNParser.makeDN(oldPdn, n.getRDN()), DNParser.makeDN(n.getPDN(), n.getRDN()));
		}
		if (versionEnable && !(n instanceof VersionDataMO)) {
			saveVersion(ACT_UPDATE, orig, n);
		}
		after(ACT_UPDATE, evt);
		modelChanged(n);
		return (ManagedData) n.clone();
	}

	/** Deletes an object, the objects under it and the relations from or to it. */
	public void deleteMO(String rdn) throws McException {
		ManagedData mo = getMO(rdn);
		if (mo instanceof RootMD || mo instanceof Model && ((Model) mo).getID() <= 0) {
			throw new McValidationException("Can not delete " + rdn);
		}
		MDDataEvent evt = new MDDataEvent(mo, this);
		try {
			for (DefaultChangeListener l : listeners(mo)) {
				if (!l.canBeDelete(evt)) {
					throw new McValidationException("Deletion refused: " + rdn);
				}
			}
		} catch (McException e) {
			throw e;
		} catch (Exception e) {
			throw new McException(e.getMessage(), e);
		}
		String dn = DNParser.makeDN(mo.getPDN(), mo.getRDN());
		for (String child : getChildDNList(dn, false)) {
			deleteMO(DNParser.getRDN(child));
		}
		if (!(mo instanceof MDRelationShip)) {
			String rel = MDUtil.getClassNameForSysteMO(MDRelationShip.class);
			// the relation objects that belong to this object alone (e.g. its folder link) go with it,
			// while it is there for their distinguishing IDs
			for (ManagedData r : getMOList(rel, new NameValuePair<String>(MDRelationShip.s_Target, mo.getRDN()))) {
				String src = ((MDRelationShip) r).getSourceMO();
				if (isExistsMO(src) && isOwnRelationOf(getMO(src), mo)) {
					deleteMO(src);
				}
			}
			for (String side : new String[] { MDRelationShip.s_Source, MDRelationShip.s_Target }) {
				for (ManagedData r : getMOList(rel, new NameValuePair<String>(side, mo.getRDN()))) {
					deleteMO(r.getRDN());
				}
			}
		}
		ModelInfo i = infoOf(mo);
		try (PreparedStatement ps = jdbc().prepareStatement("delete from t" + i.table + " where " + col("ID") + " = ?")) {
			ps.setLong(1, mo.getID());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new McException("Failed to delete " + rdn + ": " + e.getMessage(), e);
		}
		syncGlobalIndex(mo, true);
		if (versionEnable && !(mo instanceof VersionDataMO)) {
			saveVersion(ACT_DELETE, mo, null);
		}
		after(ACT_DELETE, evt);
		modelChanged(mo);
	}

	/** True when rel declares a one-to-one dependency on the class of target (a relation object of it). */
	private boolean isOwnRelationOf(ManagedData rel, ManagedData target) throws McException {
		if (!(rel instanceof SysMDBase)) {
			return false;
		}
		long dep = RelationShipType.getDependency().getID();
		for (RelationShipNumBetweenSourceAndTarget n : ((SysMDBase) rel).getReleateToClassName()) {
			ModelInfo i = n.getClassName() == null ? null : modelMgr.findInfoByClassName(n.getClassName());
			if (n.getSourceNum() == 1 && n.getTargetNum() == 1 && n.getRelationType() != null
					&& n.getRelationType().getID() == dep && i != null && i.javaClass != null
					&& i.javaClass.isInstance(target)) {
				return true;
			}
		}
		return false;
	}

	public void deleteMO(ManagedData mo) throws McException {
		deleteMO(mo.getRDN());
	}

	/**
	 * The PDN of an object of the tree under the root: a top object's is the root's RDN, so that
	 * its parent is the root (callers climb from PDN to PDN up to it). The framework's own
	 * objects (models, enums, relations...) are outside that tree: their top PDN stays "".
	 */
	static String topPDN(ManagedData mo) {
		return mo.getClass().getName().startsWith("com.telrito.model.") ? "" : RootMD.ROOT_RDN;
	}

	/** The stored form of a PDN: a top object's is "" (DNs leave the root out). */
	static String stored(String pdn) {
		return RootMD.ROOT_RDN.equals(pdn) ? "" : pdn;
	}

	/** The full DN of the parent named by a PDN (or just its RDN); for the root see topPDN. */
	private String parentDN(String pdn, ManagedData mo) throws McException {
		if (pdn == null || pdn.isEmpty() || RootMD.ROOT_RDN.equals(pdn)) {
			return topPDN(mo);
		}
		try {
			return getDN(DNParser.getRDN(pdn));
		} catch (McNotFoundException e) {
			throw new McValidationException("The parent " + pdn + " does not exist", e);
		}
	}

	private void after(int act, MDDataEvent evt) throws McException {
		try {
			for (DefaultChangeListener l : listeners(evt.getSourceMO())) {
				boolean ok = act == ACT_CREATE ? l.afterCreate(evt)
						: act == ACT_UPDATE ? l.afterUpdate((MDUpdateEvent) evt) : l.afterDelete(evt);
				if (!ok) {
					throw new McValidationException("Change refused: " + evt.getSourceMO().getRDN());
				}
			}
		} catch (McException e) {
			throw e;
		} catch (Exception e) {
			throw new McException(e.getMessage(), e);
		}
		actions.add(new ActionRecord(act, evt));
	}

	private void modelChanged(ManagedData mo) throws McException {
		if (mo instanceof Attribute && DNParser.isModelRDN(mo.getPDN())) {
			modelMgr.refreshModel(mo.getPDN());
		} else if (mo instanceof Relationship && ((Relationship) mo).isInheritance()) {
			modelMgr.refreshModel(((Relationship) mo).getSourceModel());
		}
	}

	private void verify(ManagedData mo, boolean create) throws McException {
		// empty texts are not checked when set; their rules (minimum length, pattern) hold here
		for (Map.Entry<String, AttributeType> e : mo.getAllAttributeTypes().entrySet()) {
			if ("".equals(mo.getAttribute(e.getKey()).getValue())) {
				MDUtil.validateValue(e.getValue(), "");
			}
		}
		try {
			mo.verifyData(create);
		} catch (McException e) {
			throw e;
		} catch (Exception e) {
			throw new McValidationException(e.getMessage(), e);
		}
	}

	/** Refuses an object whose values of a unique index are those of another object of its model. */
	private void checkUnique(ModelInfo i, ManagedData mo) throws McException {
		for (List<String> index : mo.getUniqueIndexList()) {
			StringBuilder w = new StringBuilder(col("ID") + " <> ?");
			List<Object> params = new ArrayList<Object>();
			params.add(mo.getID());
			for (String a : index) {
				Object v = ManagedData.s_PDN.equals(a) ? stored(mo.getPDN()) : mo.getAttribute(a).getValue();
				String c = ManagedData.s_PDN.equals(a) ? col("PDN") : columnOf(i, a);
				if (v == null) {
					w.append(" and ").append(c).append(" is null");
				} else {
					w.append(" and ").append(c).append(" = ?");
					params.add(ManagedData.s_PDN.equals(a) ? v : toParam(i.types.get(a), v));
				}
			}
			if (count(i, w.toString(), params) > 0) {
				throw new McValidationException("An object with the same " + index + " exists already in "
						+ i.className + ": " + mo);
			}
		}
	}

	/**
	 * Keeps one dependency relation from an object of the application (one of a user model, MDBase,
	 * included) to each object its reference attributes (type ManagedData) name, as the queries of
	 * dependants (getRelatedByDNList) find them, e.g. the checkout copies of an object.
	 */
	private void syncDependencies(ManagedData mo) throws McException {
		if (mo.getClass() != MDBase.class && mo.getClass().getName().startsWith("com.telrito.model.")) {
			return;
		}
		List<String> refs = new ArrayList<String>();
		for (Map.Entry<String, AttributeType> e : mo.getAllAttributeTypes().entrySet()) {
			if ("ManagedData".equals(e.getValue().getClassType())) {
				refs.add(e.getKey());
			}
		}
		if (refs.isEmpty()) {
			return;
		}
		Set<String> targets = new LinkedHashSet<String>();
		for (String a : refs) {
			Object v = mo.getAttribute(a).getValue();
			if (v != null && !v.toString().isEmpty()) {
				targets.add(DNParser.getRDN(v.toString()));
			}
		}
		long type = RelationShipType.getDependency().getID();
		String rel = MDUtil.getClassNameForSysteMO(MDRelationShip.class);
		// derived from the object, so kept without versions of their own (a loaded version derives them again)
		boolean keep = versionEnable;
		versionEnable = false;
		try {
			for (ManagedData r : getMOList(rel, MDUtil.newAndNv(new NameValuePair<String>(MDRelationShip.s_Source,
					mo.getRDN()), new NameValuePair<Long>(MDRelationShip.s_Type, type)))) {
				if (!targets.remove(((MDRelationShip) r).getTargetMO())) {
					deleteMO(r.getRDN());
				}
			}
			for (String t : targets) {
				createMO(MDUtil.createMORelationShip(mo.getRDN(), t, type));
			}
		} finally {
			versionEnable = keep;
		}
	}

	/**
	 * Keeps the GlobalUniqueryIndex rows of an object: one per attribute that alone forms a unique
	 * index of it (e.g. a PSM's guid), with queryType the attribute name, so that the object is
	 * found by that value over all models. remove drops the rows only.
	 */
	private void syncGlobalIndex(ManagedData mo, boolean remove) throws McException {
		if (mo instanceof GlobalUniqueryIndex || mo instanceof VersionDataMO) {
			return;
		}
		List<String> attrs = new ArrayList<String>();
		for (List<String> index : mo.getUniqueIndexList()) {
			if (index.size() == 1 && mo.getAttributeType(index.get(0)) != null) {
				attrs.add(index.get(0));
			}
		}
		if (attrs.isEmpty()) {
			return;
		}
		ModelInfo gi = infoOfClass(MDUtil.getClassNameForSysteMO(GlobalUniqueryIndex.class));
		try (PreparedStatement ps = jdbc().prepareStatement("delete from t" + gi.table + " where "
				+ columnOf(gi, GlobalUniqueryIndex.s_SourceRDN) + " = ?")) {
			ps.setString(1, mo.getRDN());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new McException("Failed to update the global index of " + mo.getRDN() + ": " + e.getMessage(), e);
		}
		if (remove) {
			return;
		}
		for (String a : attrs) {
			Object v = mo.getAttribute(a).getValue();
			if (v == null || v.toString().isEmpty()) {
				continue;
			}
			GlobalUniqueryIndex g = new GlobalUniqueryIndex();
			g.setID(MDMgr.getInstance().allocID());
			g.setPDN("");
			g.setDBAccessTable(gi.table);
			g.setAttribute(GlobalUniqueryIndex.s_QueryType, a);
			g.setAttribute(GlobalUniqueryIndex.s_Value, v.toString());
			g.setSourceRDN(mo.getRDN());
			insert(gi, g);
		}
	}

	private void insert(ModelInfo i, ManagedData mo) throws McException {
		List<String> names = columns(i);
		StringBuilder sql = new StringBuilder("insert into t" + i.table + " (" + col("ID") + ", " + col("PDN"));
		StringBuilder q = new StringBuilder("?, ?");
		for (String a : names) {
			sql.append(", ").append(col(i.types.get(a).getColumnDBName()));
			q.append(", ?");
		}
		sql.append(") values (").append(q).append(")");
		try (PreparedStatement ps = jdbc().prepareStatement(sql.toString())) {
			ps.setLong(1, mo.getID());
			ps.setString(2, stored(mo.getPDN()));
			int k = 3;
			for (String a : names) {
				bind(ps, k++, i.types.get(a), mo.getAttribute(a).getValue());
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new McException("Failed to create " + mo.getRDN() + ": " + e.getMessage(), e);
		}
	}

	/** Moves the objects under oldDn to newDn (their PDNs follow). */
	private void movePDN(String oldDn, String newDn) throws McException {
		for (ModelInfo i : allInfos()) {
			String t = "t" + i.table;
			List<Object> params = new ArrayList<Object>();
			params.add(oldDn);
			params.add(escapeLike(oldDn + DNParser.DN_SEPARATOR) + "%");
			Map<Long, String> rows = new TreeMap<Long, String>();
			try (PreparedStatement ps = jdbc().prepareStatement("select " + col("ID") + ", " + col("PDN") + " from " + t
					+ " where " + col("PDN") + " = ? or " + col("PDN") + " like ? escape '\\'")) {
				bindAll(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						rows.put(rs.getLong(1), rs.getString(2));
					}
				}
				for (Map.Entry<Long, String> e : rows.entrySet()) {
					try (PreparedStatement up = jdbc().prepareStatement("update " + t + " set " + col("PDN") + " = ? where "
							+ col("ID") + " = ?")) {
						up.setString(1, newDn + e.getValue().substring(oldDn.length()));
						up.setLong(2, e.getKey());
						up.executeUpdate();
					}
				}
			} catch (SQLException e) {
				throw new McException("Failed to move the objects under " + oldDn + ": " + e.getMessage(), e);
			}
		}
	}

	// ------------------------------------------------------------------ versions

	private void saveVersion(int act, ManagedData orig, ManagedData fin) throws McException {
		ManagedData mo = fin != null ? fin : orig;
		// a subject's checkout copies (and the relations from them) are its working state: their
		// check-in keeps the versions of the objects they stand for
		if (isCheckoutCopy(mo.getRDN())
				|| mo instanceof MDRelationShip && isCheckoutCopy(((MDRelationShip) mo).getSourceMO())) {
			return;
		}
		// with SVN support on, the SVN records (tSVNDataMO) keep the change too, till it is uploaded to SVN
		boolean svn = MppContext.getBoolean(SvnMgr.CONF_ITEM_ENABLE, false);
		for (VersionDataMO v : svn ? new VersionDataMO[] { new VersionDataMO(), new SVNDataMO() }
				: new VersionDataMO[] { new VersionDataMO() }) {
			v.setModifyType(act);
			v.setTableName(mo.getDBAccessTable());
			v.setRDNID(mo.getID());
			String cls = versionClass(mo.getClass());
			v.setAttribute(VersionDataMO.s_ClassName, cls);
			ModelInfo base = mo instanceof Model ? modelMgr.findInfoByTable(((Model) mo).getTableName()) : null;
			v.setBaseClass(base == null || base.javaClass == null ? cls : versionClass(base.javaClass));
			v.setRelateRDN(mo.getRDN());
			v.setUpdateTime(System.currentTimeMillis());
			v.setRequirementItem(requirementItem);
			v.setUpdatePDN(orig != null && fin != null && !String.valueOf(orig.getPDN()).equals(String.valueOf(fin.getPDN())));
			v.setDistingualishName(getDistingualishID(mo));
			v.setOrignalDistingualishName(orig == null ? null : getDistingualishID(orig));
			v.setOrginalMOXML(orig == null ? null : BackupUtil.toXMLString(orig));
			v.setFinalMOXML(fin == null ? null : BackupUtil.toXMLString(fin));
			createMO(v);
		}
	}

	/**
	 * True when the object with this RDN is a subject's checkout copy, judged by its model: a model
	 * of a checkout class (LockBase, SVDCoreRoot), or SVPSM's model or one derived from it, whatever
	 * the object's Java class.
	 */
	private boolean isCheckoutCopy(String rdn) throws McException {
		ModelInfo i = modelMgr.findInfoByTable(DNParser.getTableName(rdn));
		return i != null && (LockBase.class.isAssignableFrom(i.javaClass) || SVDCoreRoot.class.isAssignableFrom(i.javaClass)
				|| modelMgr.isInheritedFrom(DNParser.getModelRDN(rdn),
						modelMgr.getMOIDByClassName(MDUtil.getClassNameForSysteMO(SVPSM.class))));
	}

	/**
	 * The class the change lists name the changes of objects of c by: "Model" and "Enum" for models
	 * and enums, else the topmost system model class c extends below NamedMO (a pool's DCoreBase, a
	 * scheduled flow's DCoreRoot, a PSM's PIMBase).
	 */
	private static String versionClass(Class<?> c) {
		while (c.getSuperclass().getName().startsWith(MDUtil.SYS_PACKAGE_PREFIX) && c.getSuperclass() != NamedMO.class) {
			c = c.getSuperclass();
		}
		return Model.class.isAssignableFrom(c) ? DNParser.MODEL_TABLE
				: com.telrito.model.inf.model.MDEnum.class.isAssignableFrom(c) ? "Enum" : MDUtil.getClassNameForSysteMO(c);
	}

	/**
	 * The distinguishing ID of an object: its class name and the values of its distinguishing
	 * attributes; a PDN, and a reference (an attribute of type ManagedData), is given as the
	 * distinguishing ID of the object it names, or by its RDN when that object is gone (e.g. a deleted
	 * PSM a pool still names).
	 */
	public String getDistingualishID(ManagedData mo) throws McException {
		List<String> parts = new ArrayList<String>();
		List<Boolean> nested = new ArrayList<Boolean>();
		for (String a : mo.getDistingualishQueryList()) {
			if (isReference(mo, a)) {
				Object dn = ManagedData.s_PDN.equals(a) ? mo.getPDN() : mo.getAttribute(a).getValue();
				String rdn = dn == null ? null : DNParser.getRDN(dn.toString());
				boolean gone = rdn != null && !rdn.isEmpty() && !RootMD.ROOT_RDN.equals(rdn) && !isExistsMO(rdn);
				parts.add(rdn == null || rdn.isEmpty() || RootMD.ROOT_RDN.equals(rdn) ? "" : gone ? rdn
						: getDistingualishID(getMO(rdn)));
				nested.add(!gone);
			} else {
				Object v = mo.getAttribute(a).getValue();
				parts.add(v == null ? "" : v.toString());
				nested.add(false);
			}
		}
		return MDUtil.makeDistingualish(mo.getClassName(), parts, nested);
	}

	private static boolean isReference(ManagedData mo, String a) {
		AttributeType t = mo.getAttributeType(a);
		return ManagedData.s_PDN.equals(a) || t != null && "ManagedData".equals(t.getClassType());
	}

	/** The DN of the object with this distinguishing ID, or null. */
	public String queryDNForDistingualishString(String distID) throws McException {
		if (distID == null || distID.isEmpty()) {
			return null;
		}
		List<String> parts = MDUtil.queryDistingualish(distID);
		ModelInfo i = modelMgr.findInfoByClassName(parts.get(0));
		if (i == null) {
			return null;
		}
		ManagedData sample = ModelMgr.newInstance(i);
		List<String> attrs = sample.getDistingualishQueryList();
		List<NameValuePair> nvs = new ArrayList<NameValuePair>();
		for (int k = 0; k < attrs.size() && k + 1 < parts.size(); k++) {
			String a = attrs.get(k);
			String v = parts.get(k + 1);
			if (isReference(sample, a)) {
				String pdn = v.isEmpty() ? "" : queryDNForDistingualishString(v);
				if (pdn == null) {
					return null;
				}
				// a PDN is kept as a DN, a reference as an RDN
				nvs.add(new NameValuePair<String>(a, ManagedData.s_PDN.equals(a) || pdn.isEmpty() ? pdn
						: DNParser.getRDN(pdn)));
			} else {
				nvs.add(new NameValuePair<String>(a, v.isEmpty() ? null : v));
			}
		}
		List<ManagedData> l = getMOList(i.className, MDUtil.newAndNv(nvs.toArray(new NameValuePair[0])), null, false,
				0, 1, null, null);
		return l.isEmpty() ? null : DNParser.makeDN(l.get(0).getPDN(), l.get(0).getRDN());
	}

	// ------------------------------------------------------------------ lists

	public <T extends ManagedData> List<T> getMOList(String className) throws McException {
		return getMOList(className, null, null, false, 0, Integer.MAX_VALUE, null, null);
	}

	public <T extends ManagedData> List<T> getMOList(String className, NameValuePair<?> nv) throws McException {
		return getMOList(className, nv, null, false, 0, Integer.MAX_VALUE, null, null);
	}

	public <T extends ManagedData> List<T> getMOList(String className, NameValuePair<?> nv, boolean inherit) throws McException {
		return getMOList(className, nv, null, inherit, 0, Integer.MAX_VALUE, null, null);
	}

	/**
	 * The objects of a class (with inherit: also of the classes inheriting from it) that match the
	 * filter, ordered, from position start, at most count.
	 *
	 * @param extraWhere an SQL condition added to the filter (null: none), with "?" for the
	 *                   values in extraParams
	 */
	public <T extends ManagedData> List<T> getMOList(String className, NameValuePair<?> nv, OrderByPair order, boolean inherit,
			int start, int count, String extraWhere, List<Object> extraParams) throws McException {
		return list(className, null, nv, order, inherit, start, count, extraWhere, extraParams);
	}

	/** As getMOList; the attributes outside names are not read (they keep their defaults). */
	public <T extends ManagedData> List<T> getMOListWithNames(String className, NameValuePair<?> nv, OrderByPair order,
			boolean inherit, int start, int count, String extraWhere, List<Object> extraParams, Set<String> names)
			throws McException {
		List<T> l = getMOList(className, nv, order, inherit, start, count, extraWhere, extraParams);
		if (names != null) {
			for (ManagedData mo : l) {
				mo.getAttributeMap().keySet().retainAll(names);
			}
		}
		return l;
	}

	public int getMOListCount(String className, NameValuePair<?> nv) throws McException {
		return getMOListCount(className, nv, false, null, null);
	}

	public int getMOListCount(String className, NameValuePair<?> nv, boolean inherit) throws McException {
		return getMOListCount(className, nv, inherit, null, null);
	}

	public int getMOListCount(String className, NameValuePair<?> nv, boolean inherit, String extraWhere,
			List<Object> extraParams) throws McException {
		return countAll(className, null, nv, inherit, extraWhere, extraParams);
	}

	/** Number of objects of the class of a sample object matching the filter. */
	public int getManagedObjectNum(ManagedData sample, NameValuePair<?> nv) throws McException {
		return getMOListCount(sample.getClassName(), nv, false);
	}

	/** The smallest value of a Long attribute among the matching objects, or null. */
	public Long getMinValue(String className, String attr, NameValuePair<?> nv) throws McException {
		ModelInfo i = infoOfClass(className);
		List<Object> params = new ArrayList<Object>();
		String w = where(i, nv, params);
		String c = ManagedData.s_ID.equals(attr) ? col("ID") : columnOf(i, attr);
		try (PreparedStatement ps = jdbc().prepareStatement("select min(" + c + ") from t" + i.table
				+ (w.isEmpty() ? "" : " where " + w))) {
			bindAll(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					long v = rs.getLong(1);
					return rs.wasNull() ? null : v;
				}
				return null;
			}
		} catch (SQLException e) {
			throw new McException("Query failed: " + e.getMessage(), e);
		}
	}

	public List<String> getDNList(String className) throws McException {
		return getDNList(className, null, null, 0, Integer.MAX_VALUE);
	}

	public List<String> getDNList(String className, NameValuePair<?> nv) throws McException {
		return getDNList(className, nv, null, 0, Integer.MAX_VALUE);
	}

	public List<String> getDNList(String className, NameValuePair<?> nv, OrderByPair order) throws McException {
		return getDNList(className, nv, order, 0, Integer.MAX_VALUE);
	}

	/** The DNs of the matching objects. */
	public List<String> getDNList(String className, NameValuePair<?> nv, OrderByPair order, int start, int count)
			throws McException {
		List<String> l = new ArrayList<String>();
		for (ManagedData mo : getMOList(className, nv, order, false, start, count, null, null)) {
			l.add(DNParser.makeDN(mo.getPDN(), mo.getRDN()));
		}
		return l;
	}

	// children ------------------------------------------------------------

	private String childPDN(String parent) throws McException {
		if (parent == null || parent.isEmpty() || RootMD.ROOT_RDN.equals(DNParser.getRDN(parent))) {
			return RootMD.ROOT_RDN;
		}
		return getDN(DNParser.getRDN(parent));
	}

	public <T extends ManagedData> List<T> getChildMOList(String parent, String className) throws McException {
		return getChildMOList(parent, className, null, null, 0, Integer.MAX_VALUE, null, null);
	}

	/** Children of a class, with inherit also of the classes inheriting from it. */
	public <T extends ManagedData> List<T> getChildMOList(String parent, String className, boolean inherit) throws McException {
		return list(className, childPDN(parent), null, null, inherit, 0, Integer.MAX_VALUE, null, null);
	}

	/** Children of every class; with recursive all the objects below. */
	@SuppressWarnings("unchecked")
	public <T extends ManagedData> List<T> getChildMOList(String parent, boolean recursive) throws McException {
		List<T> l = new ArrayList<T>();
		for (String dn : getChildDNList(parent, recursive)) {
			l.add((T) getMO(DNParser.getRDN(dn)));
		}
		return l;
	}

	public <T extends ManagedData> List<T> getChildMOList(String parent, String className, NameValuePair<?> nv, OrderByPair order,
			int start, int count, String extraWhere, List<Object> extraParams) throws McException {
		return list(className, childPDN(parent), nv, order, false, start, count, extraWhere, extraParams);
	}

	public int getChildCount(String parent, String className, NameValuePair<?> nv, boolean inherit,
			String extraWhere, List<Object> extraParams) throws McException {
		return countAll(className, childPDN(parent), nv, inherit, extraWhere, extraParams);
	}

	/** The DNs of the children of a class. */
	public List<String> getChildDNList(String parent, String className) throws McException {
		List<String> l = new ArrayList<String>();
		for (ManagedData mo : getChildMOList(parent, className)) {
			l.add(DNParser.makeDN(mo.getPDN(), mo.getRDN()));
		}
		return l;
	}

	/** The DNs of the children of every class; with recursive all the objects below. */
	public List<String> getChildDNList(String parent, boolean recursive) throws McException {
		String pdn = childPDN(parent);
		List<String> l = new ArrayList<String>();
		for (ModelInfo i : allInfos()) {
			StringBuilder w = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			pdnCondition(pdn, w, params);
			if (recursive) {
				w.insert(0, "(").append(" or ").append(col("PDN")).append(" like ? escape '\\')");
				params.add(likeOfPDN(pdn + DNParser.DN_SEPARATOR) + "%");
			}
			try (PreparedStatement ps = jdbc().prepareStatement("select " + col("ID") + ", " + col("PDN") + " from t"
					+ i.table + " where " + w + " order by " + col("ID"))) {
				bindAll(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						l.add(DNParser.makeDN(rs.getString(2), DNParser.makeRDN(i.table, rs.getLong(1))));
					}
				}
			} catch (SQLException e) {
				throw new McException("Query failed: " + e.getMessage(), e);
			}
		}
		return l;
	}

	// relations -----------------------------------------------------------

	/** The relation of a type from one object to another, or null. */
	public ManagedData getMORelationShip(String srcRdn, long typeID, String dstRdn) throws McException {
		List<NameValuePair> nvs = new ArrayList<NameValuePair>();
		nvs.add(new NameValuePair<String>(MDRelationShip.s_Source, DNParser.getRDN(srcRdn)));
		nvs.add(new NameValuePair<String>(MDRelationShip.s_Target, DNParser.getRDN(dstRdn)));
		nvs.add(new NameValuePair<Long>(MDRelationShip.s_Type, typeID));
		List<ManagedData> l = getMOList(MDUtil.getClassNameForSysteMO(MDRelationShip.class),
				MDUtil.newAndNv(nvs.toArray(new NameValuePair[0])));
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * RDNs of the objects mo relates to by relations of this type (null: any); with onlyExisting,
	 * only those that exist (callers use each entry as an RDN either way).
	 */
	public List<String> getRelateToDNList(ManagedData mo, boolean onlyExisting, RelationShipType type) throws McException {
		return related(mo, MDRelationShip.s_Source, type, onlyExisting);
	}

	/** RDNs of the objects relating to mo by relations of this type (null: any); see getRelateToDNList. */
	public List<String> getRelatedByDNList(ManagedData mo, boolean onlyExisting, RelationShipType type)
			throws McException {
		return related(mo, MDRelationShip.s_Target, type, onlyExisting);
	}

	private List<String> related(ManagedData mo, String side, RelationShipType type, boolean onlyExisting)
			throws McException {
		NameValuePair<?> nv = new NameValuePair<String>(side, mo.getRDN());
		if (type != null) {
			nv = MDUtil.newAndNv(nv, new NameValuePair<Long>(MDRelationShip.s_Type, type.getID()));
		}
		List<String> l = new ArrayList<String>();
		for (ManagedData r : getMOList(MDUtil.getClassNameForSysteMO(MDRelationShip.class), nv)) {
			MDRelationShip rel = (MDRelationShip) r;
			String other = MDRelationShip.s_Source.equals(side) ? rel.getTargetMO() : rel.getSourceMO();
			if (!onlyExisting || isExistsMO(other)) {
				l.add(other);
			}
		}
		return l;
	}

	/**
	 * RDNs of the objects relating to the object targetRdn by relations of type typeID, limited to
	 * the objects of the models with the given RDNs (null or empty: any).
	 */
	public List<String> queryMoSourceRDNs(String targetRdn, long typeID, List<Object> modelRdns) throws McException {
		NameValuePair<?> nv = MDUtil.newAndNv(new NameValuePair<String>(MDRelationShip.s_Target,
				DNParser.getRDN(targetRdn)), new NameValuePair<Long>(MDRelationShip.s_Type, typeID));
		List<String> l = new ArrayList<String>();
		for (ManagedData r : getMOList(MDUtil.getClassNameForSysteMO(MDRelationShip.class), nv)) {
			String src = ((MDRelationShip) r).getSourceMO();
			if (modelRdns == null || modelRdns.isEmpty() || modelRdns.contains(DNParser.getModelRDN(src))) {
				l.add(src);
			}
		}
		return l;
	}

	// ------------------------------------------------------------------ SQL

	/** The models whose tables exist (system ones and those defined at run time). */
	private List<ModelInfo> allInfos() throws McException {
		List<ModelInfo> l = new ArrayList<ModelInfo>();
		for (Class<?> c : ModelMgr.getSystemClasses()) {
			ModelInfo i = modelMgr.getInfoByClassName(MDUtil.getClassNameForSysteMO(c));
			ModelMgr.ensureTable(i);
			l.add(i);
		}
		for (ManagedData m : select(infoOfClass(MDUtil.getClassNameForSysteMO(Model.class)), null,
				new ArrayList<Object>(), null, 0, Integer.MAX_VALUE)) {
			ModelInfo i = modelMgr.findInfoByTable(((Model) m).getTableName());
			if (i != null) {
				ModelMgr.ensureTable(i);
				l.add(i);
			}
		}
		return l;
	}

	private List<ModelInfo> infos(String className, boolean inherit) throws McException {
		List<ModelInfo> l = new ArrayList<ModelInfo>();
		if (inherit) {
			for (String cn : modelMgr.getInheritClassNames(className)) {
				l.add(infoOfClass(cn));
			}
		} else {
			l.add(infoOfClass(className));
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	private <T extends ManagedData> List<T> list(String className, String pdn, NameValuePair<?> nv, OrderByPair order,
			boolean inherit, int start, int count, String extraWhere, List<Object> extraParams) throws McException {
		List<ModelInfo> infos = infos(className, inherit);
		if (start < 0) {
			start = 0;
		}
		if (infos.size() == 1) {
			ModelInfo i = infos.get(0);
			List<Object> params = new ArrayList<Object>();
			return (List<T>) select(i, fullWhere(i, pdn, nv, extraWhere, extraParams, params), params, order, start,
					count);
		}
		List<ManagedData> all = new ArrayList<ManagedData>();
		for (ModelInfo i : infos) {
			List<Object> params = new ArrayList<Object>();
			all.addAll(select(i, fullWhere(i, pdn, nv, extraWhere, extraParams, params), params, order, 0,
					Integer.MAX_VALUE));
		}
		if (order != null) {
			all.sort(comparator(order));
		}
		int end = (int) Math.min((long) start + count, all.size());
		return (List<T>) (start >= all.size() ? new ArrayList<ManagedData>()
				: new ArrayList<ManagedData>(all.subList(start, end)));
	}

	private int countAll(String className, String pdn, NameValuePair<?> nv, boolean inherit, String extraWhere,
			List<Object> extraParams) throws McException {
		int n = 0;
		for (ModelInfo i : infos(className, inherit)) {
			List<Object> params = new ArrayList<Object>();
			n += count(i, fullWhere(i, pdn, nv, extraWhere, extraParams, params), params);
		}
		return n;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Comparator<ManagedData> comparator(OrderByPair order) {
		Comparator<ManagedData> c = (a, b) -> {
			Object x = a.getAttribute(order.getName()).getValue();
			Object y = b.getAttribute(order.getName()).getValue();
			if (x == null || y == null) {
				return x == null ? (y == null ? 0 : -1) : 1;
			}
			return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y)
					: x.toString().compareTo(y.toString());
		};
		return order.isAsc() ? c : c.reversed();
	}

	private String fullWhere(ModelInfo i, String pdn, NameValuePair<?> nv, String extraWhere,
			List<Object> extraParams, List<Object> params) throws McException {
		StringBuilder w = new StringBuilder();
		if (pdn != null) {
			pdnCondition(pdn, w, params);
		}
		String f = where(i, nv, params);
		if (!f.isEmpty()) {
			w.append(w.length() > 0 ? " and " : "").append("(").append(f).append(")");
		}
		if (extraWhere != null && !extraWhere.trim().isEmpty()) {
			w.append(w.length() > 0 ? " and " : "").append("(").append(extraWhere).append(")");
			if (extraParams != null) {
				params.addAll(extraParams);
			}
		}
		return w.length() == 0 ? null : w.toString();
	}

	private static void pdnCondition(String pdn, StringBuilder w, List<Object> params) {
		pdn = stored(pdn);
		if (pdn.isEmpty()) {
			w.append("(").append(col("PDN")).append(" is null or ").append(col("PDN")).append(" = '')");
		} else {
			w.append(col("PDN")).append(" = ?");
			params.add(pdn);
		}
	}

	static String col(String name) {
		return MDConstants.columnPrefix + name;
	}

	private static String columnOf(ModelInfo i, String attr) throws McException {
		if (ManagedData.s_ID.equals(attr)) {
			return col("ID");
		}
		if (ManagedData.s_PDN.equals(attr)) {
			return col("PDN");
		}
		AttributeType t = i.types.get(attr);
		if (t == null) {
			throw new McValidationException("Attribute '" + attr + "' is not defined in " + i.className);
		}
		return col(t.getColumnDBName());
	}

	private static AttributeType typeOf(ModelInfo i, String attr) {
		if (ManagedData.s_ID.equals(attr)) {
			return ID_TYPE;
		}
		if (ManagedData.s_PDN.equals(attr)) {
			return PDN_TYPE;
		}
		return i.types.get(attr);
	}

	private static final AttributeType ID_TYPE;
	private static final AttributeType PDN_TYPE;
	static {
		try {
			ID_TYPE = new AttributeType(ManagedData.s_ID, null, "Long", Long.class, true, 1,
					AttributeType.s_ATYPE_READ_WRITE);
			PDN_TYPE = new AttributeType(ManagedData.s_PDN, null, "String", String.class, true, 1,
					AttributeType.s_ATYPE_READ_WRITE);
		} catch (McValidationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The SQL condition of a filter; its values go to params. Empty: no condition. */
	private String where(ModelInfo i, NameValuePair<?> nv, List<Object> params) throws McException {
		if (nv == null) {
			return "";
		}
		if (nv instanceof OPNameValue) {
			String op = nv instanceof OrOPNameValue ? " or " : " and ";
			StringBuilder b = new StringBuilder();
			for (NameValuePair<?> m : ((OPNameValue) nv).getValue()) {
				String s = where(i, m, params);
				if (!s.isEmpty()) {
					b.append(b.length() > 0 ? op : "").append("(").append(s).append(")");
				}
			}
			return b.toString();
		}
		String c = columnOf(i, nv.getName());
		AttributeType t = typeOf(i, nv.getName());
		if (nv instanceof InOPNameValue) {
			List<?> vals = ((InOPNameValue<?>) nv).getValue();
			boolean not = nv instanceof NotInOPNameValue;
			if (vals.isEmpty()) {
				return not ? "1 = 1" : "1 = 0";
			}
			StringBuilder b = new StringBuilder(c).append(not ? " not in (" : " in (");
			for (int k = 0; k < vals.size(); k++) {
				b.append(k > 0 ? ", ?" : "?");
				params.add(toParam(t, vals.get(k)));
			}
			return b.append(")").toString();
		}
		Object v = nv.getValue();
		if (ManagedData.s_PDN.equals(nv.getName()) && v instanceof String) {
			v = storedDN((String) v);
			if ("".equals(v) && "=".equals(nv.getOperator())) {
				return "(" + c + " is null or " + c + " = '')";
			}
		}
		if (nv instanceof LikeNameValuePair) {
			params.add(v == null ? null : v.toString());
			return ((LikeNameValuePair<?>) nv).isIgnoreCase() ? "lower(" + c + ") like lower(?)" : c + " like ?";
		}
		String op = nv.getOperator();
		if (v == null) {
			return c + ("<>".equals(op) ? " is not null" : " is null");
		}
		params.add("like".equals(op) ? v.toString() : toParam(t, v));
		if ("<>".equals(op)) {
			return "(" + c + " <> ? or " + c + " is null)";
		}
		return c + " " + op + " ?";
	}

	private static Object toParam(AttributeType t, Object v) throws McException {
		if (v instanceof ManagedData) {
			return ((ManagedData) v).getRDN();
		}
		if (t == null) {
			// a base column (ID) named in a unique index has no attribute type
			return v;
		}
		try {
			Object c = MDUtil.convertValue(t, v);
			return c instanceof SingleEnum || c instanceof MultiEnum ? c.toString() : c;
		} catch (McValidationException e) {
			return v.toString();
		}
	}

	/**
	 * The stored form of a DN given in a PDN filter: the root's RDN before the top object is left
	 * out (so "Root=0;%" names every object under a top object).
	 */
	private static String storedDN(String dn) {
		String root = RootMD.ROOT_RDN + DNParser.DN_SEPARATOR;
		return dn.startsWith(root) ? dn.substring(root.length()) : stored(dn);
	}

	/** A LIKE pattern for the PDNs starting with the given DN text. */
	private static String likeOfPDN(String dnStart) {
		return escapeLike(storedDN(dnStart));
	}

	private static String escapeLike(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/** Attribute names with a column, in a fixed order. */
	private static List<String> columns(ModelInfo i) {
		return new ArrayList<String>(new java.util.TreeSet<String>(i.types.keySet()));
	}

	private int count(ModelInfo i, String where, List<Object> params) throws McException {
		try (PreparedStatement ps = jdbc().prepareStatement("select count(*) from t" + i.table
				+ (where == null || where.isEmpty() ? "" : " where " + where))) {
			bindAll(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			throw new McException("Query failed on " + i.className + ": " + e.getMessage(), e);
		}
	}

	private List<ManagedData> select(ModelInfo i, String where, List<Object> params, OrderByPair order, int start,
			int count) throws McException {
		List<String> names = columns(i);
		StringBuilder sql = new StringBuilder("select " + col("ID") + ", " + col("PDN"));
		for (String a : names) {
			sql.append(", ").append(col(i.types.get(a).getColumnDBName()));
		}
		sql.append(" from t").append(i.table);
		if (where != null && !where.isEmpty()) {
			sql.append(" where ").append(where);
		}
		sql.append(" order by ");
		if (order != null) {
			sql.append(columnOf(i, order.getName())).append(order.isAsc() ? " asc" : " desc").append(", ");
		}
		sql.append(col("ID"));
		List<Object> all = new ArrayList<Object>(params);
		if (count < Integer.MAX_VALUE || start > 0) {
			sql.append(" limit ? offset ?");
			all.add((long) Math.max(count, 0));
			all.add((long) start);
		}
		List<ManagedData> l = new ArrayList<ManagedData>();
		try (PreparedStatement ps = jdbc().prepareStatement(sql.toString())) {
			bindAll(ps, all);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ManagedData mo = ModelMgr.newInstance(i);
					mo.setID(rs.getLong(1));
					String pdn = rs.getString(2);
					mo.setPDN(pdn == null || pdn.isEmpty() ? topPDN(mo) : pdn);
					int k = 3;
					for (String a : names) {
						Object v = read(rs, k++, i.types.get(a));
						if (v != null) {
							mo.setAttributeDirect(a, v);
						}
					}
					l.add(mo);
				}
			}
		} catch (SQLException e) {
			throw new McException("Query failed on " + i.className + ": " + e.getMessage(), e);
		}
		return l;
	}

	private static void bindAll(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int k = 0; k < params.size(); k++) {
			Object v = params.get(k);
			if (v == null) {
				ps.setNull(k + 1, Types.VARCHAR);
			} else if (v instanceof java.util.Date) {
				ps.setTimestamp(k + 1, new Timestamp(((java.util.Date) v).getTime()));
			} else {
				ps.setObject(k + 1, v);
			}
		}
	}

	private static void bind(PreparedStatement ps, int k, AttributeType t, Object v) throws SQLException, McException {
		Class<?> c = t.getValueType();
		if (v == null) {
			ps.setNull(k, sqlTypeOf(c));
		} else if (c == String.class) {
			ps.setString(k, v.toString());
		} else if (c == Long.class) {
			ps.setLong(k, ((Number) v).longValue());
		} else if (c == Integer.class) {
			ps.setInt(k, ((Number) v).intValue());
		} else if (c == Double.class || c == Float.class) {
			ps.setDouble(k, ((Number) v).doubleValue());
		} else if (c == Boolean.class) {
			ps.setBoolean(k, (Boolean) v);
		} else if (c == java.util.Date.class) {
			ps.setTimestamp(k, new Timestamp(((java.util.Date) v).getTime()));
		} else if (c == SingleEnum.class || c == MultiEnum.class) {
			ps.setString(k, v.toString());
		} else {
			ps.setBytes(k, serialize(v));
		}
	}

	private static int sqlTypeOf(Class<?> c) {
		if (c == String.class || c == SingleEnum.class || c == MultiEnum.class) {
			return Types.VARCHAR;
		}
		if (c == Long.class) {
			return Types.BIGINT;
		}
		if (c == Integer.class) {
			return Types.INTEGER;
		}
		if (c == Double.class || c == Float.class) {
			return Types.DOUBLE;
		}
		if (c == Boolean.class) {
			return Types.BOOLEAN;
		}
		if (c == java.util.Date.class) {
			return Types.TIMESTAMP;
		}
		return MDMgr.getInstance().isPostgres() ? Types.BINARY : Types.BLOB;
	}

	private static Object read(ResultSet rs, int k, AttributeType t) throws SQLException, McException {
		Class<?> c = t.getValueType();
		Object v;
		if (c == String.class) {
			v = rs.getString(k);
		} else if (c == Long.class) {
			v = rs.getLong(k);
		} else if (c == Integer.class) {
			v = rs.getInt(k);
		} else if (c == Double.class || c == Float.class) {
			v = rs.getDouble(k);
		} else if (c == Boolean.class) {
			v = rs.getBoolean(k);
		} else if (c == java.util.Date.class) {
			Timestamp ts = rs.getTimestamp(k);
			v = ts == null ? null : new java.util.Date(ts.getTime());
		} else if (c == SingleEnum.class) {
			v = SingleEnum.parse(rs.getString(k));
		} else if (c == MultiEnum.class) {
			v = MultiEnum.parse(rs.getString(k));
		} else {
			byte[] b = rs.getBytes(k);
			v = b == null ? null : deserialize(b);
		}
		return rs.wasNull() ? null : v;
	}

	private static byte[] serialize(Object v) throws McException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream o = new ObjectOutputStream(out)) {
			o.writeObject(v);
			o.flush();
			return out.toByteArray();
		} catch (IOException e) {
			throw new McException("Can not store a value of " + v.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	private static Object deserialize(byte[] b) throws McException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new McException("Can not read a stored value: " + e.getMessage(), e);
		}
	}
}
