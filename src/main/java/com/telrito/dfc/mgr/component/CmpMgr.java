/*
 * Manages component stream types and shared component objects in the managed-object store through
 * a lazily created singleton. The base models, the data-type enum, the library root and the IO
 * configuration sit in fields behind synchronized getters, and the methods that use the store
 * directly take a connection from getMoMgr and release it in a finally block. Stream classes are
 * models that inherit from the base stream class: new ones get that inheritance relationship when
 * created, and updates fire a change notification. Flow IO data is cleared on a background thread
 * pool, and database column metadata can be merged into an existing CmpMeta.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.DBDataSourceIntf;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.component.BasicCmpStream;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.component.CmpLibRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpMgr extends BaseMgr {
	public static final String LOG	= "Cmp Stream Mgr";
	private static CmpMgr _instance = null;

	/**
	 * Resolves the base stream model and the data-type enum up front; a base-model failure
	 * surfaces as a RuntimeException, while an enum failure is only logged as fatal.
	 */
	protected CmpMgr() {
		getBaseCmpStreamClass();
		try {
			getBasicDataType();
		} catch (McException exp) {
			ToolUtilities.fatal(LOG, exp);
		}
	}

	/**
	 * Synchronized so that concurrent first calls still construct only one instance.
	 */
	public synchronized static CmpMgr getInstance() {
		if (_instance == null) {
			_instance = new CmpMgr();
		}
		return _instance;
	}

	Model _basicCmpStreamClass = null;

	/**
	 * Looked up once by class name and then cached; a validation failure is rethrown unchecked.
	 */
	public synchronized Model getBaseCmpStreamClass() {
		if (_basicCmpStreamClass == null) {
			try {
				_basicCmpStreamClass = getModelByClassName(MDUtil.getClassNameForMo(BasicCmpStream.class));
			} catch (McValidationException exp) {
				throw new RuntimeException(exp);
			}
		}
		return _basicCmpStreamClass;
	}

	Model _cmpGlobalTableClass = null;

	public synchronized Model getCmpGlobalTableClass() {
		if (_cmpGlobalTableClass == null) {
			try {
				_cmpGlobalTableClass = getModelByClassName(MDUtil.getClassNameForMo(CmpGlobalTable.class));
			} catch (McValidationException exp) {
				throw new RuntimeException(exp);
			}
		}
		return _cmpGlobalTableClass;
	}

	MDEnum _basicDataType = null;

	/**
	 * Because the field is cleared first, every call queries the enum by name. Only when none
	 * exists is one built from CmpUtil._defaultDataType, each row passing an Integer and two
	 * Strings to createEnumItem, and then saved.
	 */
	public synchronized MDEnum getBasicDataType() throws McException {
		// always reload; create the enum if it does not exist yet
		_basicDataType = null;
		if (_basicDataType == null) {
			try {
				_basicDataType = getEnumByName(CmpUtil.Default_Data_Type_Enum);

				if (_basicDataType == null) {
					_basicDataType = new MDEnum();
					_basicDataType.setName(CmpUtil.Default_Data_Type_Enum);
					_basicDataType.setLable(SrvRes.getString(CmpUtil.Default_Data_Type_Enum));
					_basicDataType.setMultiValues(false);
					_basicDataType.setSystemCore(true);
					List<EnumItem> items = new LinkedList<>();
					for (Object[] rows : CmpUtil._defaultDataType) {
						EnumItem item = MDUtil.createEnumItem((Integer) rows[0], (String) rows[1], (String) rows[2]);
						items.add(item);
					}
					_basicDataType.setItemSet(new EnumItemSet(items));

					_basicDataType = saveEnum(_basicDataType, false);
				}
			} catch (McValidationException exp) {
				throw new RuntimeException(exp);
			}
		}
		return _basicDataType;
	}

	/**
	 * Creates the model and re-reads it by RDN to get it as a Model, then links it to the base
	 * stream class with an inheritance relationship under the root RDN. Commit runs only after
	 * both are created, and the connection is released even on failure.
	 */
	public Model createCmpInterface(Model dstType, List<Attribute> attributeList) throws Exception {
		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			MDBase newModel = moMgr.getModelMgr().createModel(dstType, attributeList);
			Model newCmpIntf = (Model) moMgr.getMO(newModel.getModelRDN());
			// inherit from the basic stream class
			Relationship s2d_comp = MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), newCmpIntf,
					getBaseCmpStreamClass(), RootMD.getInstance().getRDN());
			// create
			s2d_comp = (Relationship) moMgr.createMO(s2d_comp);
			moMgr.commit();
			return newCmpIntf;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * There are three outcomes: a type named like the base stream class is returned unchanged, an
	 * unknown RDN is created as a new interface, and an existing one has its attributes updated
	 * and listeners are notified with the updated model.
	 */
	public Model saveStreamClass(Model dstType, List<Attribute> attributeList) throws Exception {
		if (ToolUtilities.isStringEqual(dstType.getName(), BasicCmpStream.class.getSimpleName())) {
			// the base class is left unchanged
			return dstType;
		}

		if (null == getMo(dstType.getRDN())) {
			// create new
			return createCmpInterface(dstType, attributeList);
		} else {
			dstType = updateModelAttribute(dstType, attributeList, null);
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.CMP_INTERFACE_DEFINE_UPDATE,
					new Object[] { dstType });
			return dstType;
		}
	}

	public Set<Model> getAllStreamClass(boolean isNeedBasic) throws Exception {
		// The TreeSet orders models and removes duplicates using Model's own comparison.
		Set<Model> allEntClass = new TreeSet<Model>();
		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			Model baseEntClass = getBaseCmpStreamClass();
			if (isNeedBasic) {
				allEntClass.add(baseEntClass);
			}
			// The descendant set is filtered again with isInheritedFrom; the global table class is
			// always left out, and the base class appears only when isNeedBasic is true.
			Set<String> allEntClassRDN = moMgr.getModelMgr().getAllSourceModels(baseEntClass.getRDN(), true);

			for (String entClassRdn : allEntClassRDN) {
				ManagedData model = getMo(entClassRdn);
				if (!moMgr.getModelMgr().isInheritedFrom(model.getRDN(), baseEntClass.getRDN())) {
					continue;
				}
				if (model.getRDN().equals(getCmpGlobalTableClass().getRDN())) {
					continue;
				}
				if (!isNeedBasic && model.getRDN().equals(baseEntClass.getRDN())) {
					continue;
				}
				allEntClass.add((Model) model);
			}
		} finally {
			releaseMoMgr(moMgr);
		}
		return allEntClass;
	}

	/**
	 * Returns the first descendant of the base stream class with this name, or null; unlike
	 * getAllStreamClass, the global table class is not skipped.
	 */
	public Model getStreamClassByName(String className) throws Exception {
		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			Model baseEntClass = getBaseCmpStreamClass();
			Set<String> allEntClassRDN = moMgr.getModelMgr().getAllSourceModels(baseEntClass.getRDN(), true);

			for (String entClassRdn : allEntClassRDN) {
				ManagedData model = getMo(entClassRdn);
				if (!moMgr.getModelMgr().isInheritedFrom(model.getRDN(), baseEntClass.getRDN())) {
					continue;
				}
				if (ToolUtilities.isStringEqual(model.getName(), className)) {
					return (Model) model;
				}
			}
			return null;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	CmpLibRoot _cmpRoot = null;

	/**
	 * Keeps exactly one library root: when none exists a new one is created and stored, and when
	 * there are several only the last in list order is kept, e.g. [A, B, C] deletes A and B and
	 * keeps C. Any failure is wrapped unchecked.
	 */
	public synchronized CmpLibRoot getCmpRoot() {
		if (_cmpRoot == null) {
			MDMgrConn moMgr = null;
			try {
				moMgr = getMoMgr();
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(CmpLibRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					_cmpRoot = new CmpLibRoot();
					_cmpRoot = (CmpLibRoot) createMo(_cmpRoot);
				} else {
					// clean
					while (lstRoot.size() > 1) {
						CmpLibRoot dirtyRoot = (CmpLibRoot) lstRoot.remove(0);
						deleteMo(dirtyRoot.getRDN());
					}
					_cmpRoot = (CmpLibRoot) lstRoot.get(0);
				}
			} catch (Throwable err) {
				throw new RuntimeException(err);
			} finally {
				releaseMoMgr(moMgr);
			}
		}
		return _cmpRoot;
	}

	/**
	 * Builds a fresh folder object with the given name and parent dn and hands it to saveNamedMo.
	 */
	public CmpFolder saveCmpFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
		CmpFolder folder = (CmpFolder) newMoByClassName(MDUtil.getClassNameForMo(CmpFolder.class));
		folder.setName(folderName);
		folder.setPDN(pdn);
		return (CmpFolder) saveNamedMo(folder, ignoreVersion);
	}

	public String calcGlobalTableName(String guid, String env, String tableName, String poolRdn, long opTime)
			throws Exception {
		// A new processor plugin instance is created on every call, and the name calculation is
		// delegated to it.
		CmpDataProcessor cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		return cmpProc.calcRealGlobalTableName(guid, env, tableName, poolRdn, opTime, dfcImpl.getInstance());
	}

	/**
	 * Finds the component by guid and returns its first output named outName; null when the guid
	 * is unknown or no output matches.
	 */
	public CStreamData getCmpOutput(String guid, String outName) throws Exception {
		ManagedData mo = mdaMgr.getInstance().getPSMByGUID(guid);
		if (mo == null) {
			return null;
		}
		List<CStreamData> lstOut = CPIMBase.getOutput(mo);
		if (lstOut != null) {
			for (CStreamData out : lstOut) {
				if (ToolUtilities.isStringEqual(out.getName(), outName)) {
					return out;
				}
			}
		}
		return null;
	}

	CmpIOConf			_globalIOConf	= null;
	public static final String	_ioConfFile		= "conf/cmpIO.conf";

	/**
	 * Read once as UTF-8 and cached. On a read failure the error is logged and passed to
	 * throwRuntimeException, and the field stays null, so a later call reads the file again.
	 */
	public synchronized CmpIOConf getGlobalIOConf() {
		if (_globalIOConf == null) {
			try {
				_globalIOConf = CmpIOConf.loadConf(ToolUtilities.readFile(_ioConfFile, "UTF-8"));
			} catch (IOException exp) {
				ToolUtilities.error(LOG, "Failed to load global IO config file : " + _ioConfFile, exp);
				ToolUtilities.throwRuntimeException(new Exception(
						SrvRes.getString("Failed to load global IO config file") + " : " + _ioConfFile, exp));
			}
		}
		return _globalIOConf;
	}

	CmnThreadPool _clearThreadPool = new CmnThreadPool("Clean Component IO Data", 0, 5);

	/**
	 * Returns at once: the flow RDN travels as the runnable's key and the removal runs on the
	 * pool, with failures logged rather than thrown to the caller.
	 */
	public void fireClearFlowData(final DCoreRoot flow) {
		ToolUtilities.info(LOG, "Try to delete flow IO data : " + flow.getName());
		_clearThreadPool.run(new CmnRunnable(flow.getRDN()) {
			public void run() {
				String flowRdn = getKey();
				try {
					CmpUtil.getIntf().removeAccessIONames(flowRdn);
					ToolUtilities.info(LOG, "Succeed to delete flow IO data : " + flow.getName());
				} catch (Throwable exp) {
					ToolUtilities.fatal(LOG, "Failed to clean flow IO data : " + flow.getName(), exp);
				}
			}
		});
	}

	public void fireClearFlowData(final DCoreRoot flow, final long oldAppOptime) {
		ToolUtilities.info(LOG,
				"Try to delete flow IO data of optime : " + flow.getName() + "(" + ToolUtilities.time2String(oldAppOptime) + ")");
		// The old optime travels in the runnable's argument array and is read back with
		// getLong(0).
		_clearThreadPool.run(new CmnRunnable(flow.getRDN(), new Object[] { oldAppOptime }) {
			public void run() {
				String flowRdn = getKey();
				long oldAppOptime = getLong(0);
				// Limits removal to entries whose key1 is the flow RDN and whose key4 is the
				// optime as text.
				NameValuePair<String> nv1 = new NameValuePair<String>("key1", flowRdn);
				NameValuePair<String> nv2 = new NameValuePair<String>("key4", "" + oldAppOptime);
				try {
					CmpUtil.getIntf().removeAccessIONames((NameValuePair) MDUtil.newAndNv(nv1, nv2));
					ToolUtilities.info(LOG, "Succeed to delete flow IO data of optime: " + flow.getName() + "("
							+ ToolUtilities.time2String(oldAppOptime) + ")");
				} catch (Throwable exp) {
					ToolUtilities.fatal(LOG, "Failed to clean flow IO data of optime : " + flow.getName() + "("
							+ ToolUtilities.time2String(oldAppOptime) + ")", exp);
				}
			}
		});
	}

	/**
	 * Runs sql only for its column metadata and builds new rows on orgMeta's headers, so the new
	 * and old rows share column ids. Columns with no old counterpart keep only what convertDbMeta
	 * set. The connection is released in all cases.
	 */
	public CmpMeta queryMetaFromDB(DBDataSourceIntf ds, String sql, CmpMeta orgMeta) throws Exception {
		IConnectDB con = IConnectDB.connectDB(ds);
		try {
			IResultset rs = con.query(sql);
			ResultSetMetaData dbMeta = rs.getMetaData();
			CmpMeta newMeta = new CmpMeta(orgMeta.getHeaders(), null);
			CmpUtil.convertDbMeta(dbMeta, newMeta);

			// preserve label & expression
			for (CmpField newF : newMeta.getRows()) {
				String fName = newMeta.getName(newF, null);
				CmpField existF = null;
				// Matching ignores case, so DB column "CUST_ID" takes over the label, expression
				// and uuid of old row "cust_id"; keeping the uuid keeps the field's identity
				// across reloads.
				for (CmpField orgF : orgMeta.getRows()) {
					if (ToolUtilities.isStringEqual(fName, orgMeta.getName(orgF, null), true)) {
						existF = orgF;
						break;
					}
				}
				if (existF != null) {
					newMeta.setLabel(newF, orgMeta.getLabel(existF, null));
					newMeta.setExpression(newF, orgMeta.getExpression(existF, null));
					newF.setUuid(existF.getUuid());
				}
			}
			return newMeta;
		} finally {
			con.release();
		}

	}
}
