/*
 * Writes one component stream's rows into an output data set during a run. The constructor takes
 * the GUID, RDN and environment from the model object. The op time, flow and pool DN are read from
 * the runtime context's global parameters each time they are asked for. openRS opens the data set
 * on first use and caches it in _outRS, either as a global table or as a temporary table
 * registered under an access name. writeRow, addBatch, executeBatch and commit all go through
 * openRS, so callers never open the set themselves; close releases it.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.impl.IOHandlerImpl;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.dataprocess.meta.MetaColumn;
import com.telrito.common.dataprocess.utils.DBUtils;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public class CmpOutputS implements Serializable {
	private static final long serialVersionUID = -6956855436558186528L;

	TRuntimeContext RC = null;
	CStreamData csData = null;
	String guid = null;
	String psmRdn = null;
	String env = null;

	public CmpOutputS(TRuntimeContext RC, ManagedData psm, CStreamData csData) {
		this.RC = RC;
		this.guid = PIMBase.getGUID(psm);
		this.psmRdn = psm.getRDN();
		this.env = PIMBase.getEnv(psm);
		this.csData = csData;
	}

	public CStreamData getCSData() {
		return csData;
	}

	/**
	 * Returns -1 when "$op_time$" is absent or is not an OpTime. That -1 then goes into the global
	 * table parameter, and openRS turns it into the access name part "-1".
	 */
	public long getAppOptime() {
		Object opTime = RC.getGlobalParam("$op_time$");
		if (opTime != null && opTime instanceof OpTime) {
			return ((OpTime) opTime).getOpTime();
		}
		return -1;
	}

	public String getGuid() {
		return guid;
	}

	public String getPsmRdn() {
		return psmRdn;
	}

	public DCoreRoot getFlow() {
		return ((DCoreRoot) RC.getGlobalParam("$flow$"));
	}

	public String getPoolRDN() {
		return DNParser.getRDN((String) RC.getGlobalParam("$POOL_DN$"));
	}

	/**
	 * Rebuilds the global table in place. It closes and forgets any cached set, removes the
	 * existing data set, then opens a fresh one in non-append mode and caches it. Any later
	 * writeRow therefore writes into the new table. Non-global streams are rejected.
	 */
	public DPOutputDataSet rebuildGlobalTable() throws Exception {
		if (!this.getCSData().isGlobalTable()) {
			throw new Exception("This operation only support Global Table");
		}
		CmpGlobalTable gTable = getCSData().getGlobalTable();
		DBParam outParam = CmpUtil.createGlobalTableParam(getGuid(), gTable, getPoolRDN(), getAppOptime());
		outParam.setAppened(false);
		List<MetaColumn> toColumns = getCSData().toDbMeta();
		DBUtils.close(this._outRS);
		this._outRS = null;
		IOHandlerImpl.getInstance().removeDataSet(outParam);
		this._outRS = IOHandlerImpl.getInstance().openOutputDataset(outParam, toColumns);
		return this._outRS;
	}

	/**
	 * Removes the global table's data set without touching _outRS. An empty table name is rejected
	 * before any parameter is built.
	 */
	public void removeGlobalTable() throws Exception {
		if (!this.getCSData().isGlobalTable()) {
			throw new Exception("This operation only support Global Table");
		}
		CmpGlobalTable gTable = getCSData().getGlobalTable();
		if (ToolUtilities.isStringEmpty(gTable.getTable())) {
			throw new Exception(SrvRes.getString("Target table is null"));
		}
		DBParam outParam = CmpUtil.createGlobalTableParam(getGuid(), gTable, getPoolRDN(), getAppOptime());
		outParam.setAppened(false);
		IOHandlerImpl.getInstance().removeDataSet(outParam);
	}

	/**
	 * The cached output set. It stays null until openRS or rebuildGlobalTable assigns it, and
	 * every write method reuses it.
	 */
	protected volatile DPOutputDataSet _outRS = null;

	/**
	 * Any failure while building the parameter or opening the set is rethrown as one exception
	 * that carries the stream name.
	 */
	public DPOutputDataSet openRS() throws Exception {
		// Lazily opens the output data set on first call
		try {
			if (this._outRS == null) {
				IOParam outParam = null;
				if (this.getCSData().isGlobalTable()) {
					CmpGlobalTable gTable = getCSData().getGlobalTable();
					outParam = CmpUtil.createGlobalTableParam(getGuid(), gTable, getPoolRDN(), getAppOptime());
				} else {
					// Non-global streams start from a temporary parameter supplied by the
					// processor plugin.
					outParam = getCmpProc().prepareTmpIOParam(RC);

					// Stale access names for this flow, GUID and stream are cleared first. A
					// failure here is only logged, and opening continues.
					try {
						CmpUtil.getIntf().removeAccessIONames(getFlow().getRDN(), getGuid(), getCSData().getName());
					} catch (Throwable err) {
						ToolUtilities.error("CmpOutputS", "Failed to clean dirty component stream : "
								+ getFlow().getName() + ", " + getGuid() + ", " + getCSData().getName(), err);
					}

					// The access name is keyed by flow RDN, GUID, stream name, op time text and
					// pool RDN. The parameter it returns replaces the temporary one.
					Key2SaveData saveData = CmpUtil.getIntf().getOrGenrateAccessIOName(getFlow().getRDN(), getGuid(),
							getCSData().getName(), "" + getAppOptime(), getPoolRDN(), outParam);
					System.out.println(saveData);
					outParam = saveData.getIOParam();
				}
				List<MetaColumn> toColumns = getCSData().toDbMeta();
				this._outRS = IOHandlerImpl.getInstance().openOutputDataset(outParam, toColumns);
			}
			return this._outRS;
		} catch (Throwable err) {
			throw new Exception(SrvRes.getString("Failed to open output stream") + " : " + getCSData().getName(), err);
		}
	}

	volatile CmpDataProcessor _cmpProc = null;

	/**
	 * The processor plugin is created through SysPluginMgr on first use and reused after that.
	 */
	public CmpDataProcessor getCmpProc() {
		if (this._cmpProc == null) {
			this._cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		}
		return this._cmpProc;
	}

	volatile Map<Integer, Integer> _mapColType = null;

	/**
	 * The map is keyed by meta row index, and its value is that row's integer in the data type
	 * column, or -1 when there is none. For example, rows a (type 4) and b (no type) give {0:4,
	 * 1:-1}. The map is built once, so later changes to the meta rows are not reflected.
	 */
	public Map<Integer, Integer> getColumnTypeMap() throws McValidationException {
		if (this._mapColType == null) {
			this._mapColType = new TreeMap<Integer, Integer>();

			int idType = getCSData().getDTypeColumn();
			List<CmpField> metaRows = getCSData().getMetaRows();
			for (int i = 0; i < metaRows.size(); i++) {
				CmpField row = metaRows.get(i);
				int dtType = row.getInteger(idType, -1);
				this._mapColType.put(i, dtType);
			}
		}
		return this._mapColType;
	}

	volatile long tips = 0;

	/**
	 * The plugin fills the current row of the set using the column type map, and the row is then
	 * queued with addBatch. Nothing reaches the target until executeBatch or commit runs. Failures
	 * are wrapped with a logged form of the row.
	 */
	public void writeRow(List row) throws Exception {
		if (tips++ % 100L == 0) {
			tips = 0;
			ToolUtilities.sleep(0L);
		}
		CmpDataProcessor plugin = getCmpProc();
		DPOutputDataSet rs = openRS();
		try {
			plugin.setRowData(rs, getColumnTypeMap(), row);
			rs.addBatch();
		} catch (Throwable err) {
			throw new Exception(SrvRes.getString("Failed to write row") + " : " + ToolUtilities.logString(row, false),
					err);
		}
	}

	public void addBatch() throws DataProcessException, Exception {
		openRS().addBatch();
	}

	public void executeBatch() throws Exception {
		DPOutputDataSet rs = openRS();
		rs.executeBatch();
	}

	/**
	 * The pending batch is executed before committing, so rows queued by writeRow are included in
	 * the commit.
	 */
	public void commit() throws Exception {
		DPOutputDataSet rs = openRS();
		rs.executeBatch();
		rs.commit();
	}

	public void close() throws DataProcessException {
		DBUtils.close(this._outRS);
	}
}
