/*
 * Wraps a model object that describes one data stream, or table, and exposes its name, size,
 * column metadata and SQL-related settings as typed accessors. Most reads and writes go straight
 * to the wrapped object's attributes or to BasicCmpStream helpers, so that state lives in the
 * model object; only the external environment string and the stream type are held on the wrapper.
 * The restore methods copy uuids or labels from an older stream's fields onto this one's by
 * matching field names, then write the rows back.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.dataprocess.meta.MetaColumn;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.component.BasicCmpStream;
import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class CStreamData implements Serializable {
	private static final long serialVersionUID = -7172262051193449294L;
	/**
	 * Every attribute accessor below reads or writes through this object, so it must be non-null
	 * before any of them is called.
	 */
	ManagedData realMo = null;

	public String _extPsmEnv = null;
	/**
	 * Held on the wrapper only: clone copies _extPsmEnv but not this, so a clone starts as
	 * TYPE_INTERNAL, as do wrappers made by fromMo and fromMoList.
	 */
	public int _streamType = CStreamKey.TYPE_INTERNAL;
	/**
	 * Caps and per-column and per-row sizes used by getValidWidth and getValidHeight when no size
	 * is stored.
	 */
	public final static int dftMaxWidth = 370;
	public final static int dftMaxHeight = 300;

	public final static int dftColWidth = 120;
	public final static int dftColHeight = 20;

	/**
	 * Private, so instances come from createCStreamData, fromMo and fromMoList, each of which
	 * wraps the given object as passed.
	 */
	private CStreamData(ManagedData mo) {
		realMo = mo;
	}

	public static CStreamData createCStreamData(ManagedData mo) throws McValidationException {
		CStreamData newData = new CStreamData(mo);
		return newData;
	}

	public ManagedData getRealMo() {
		return realMo;
	}

	public void setRealMo(ManagedData realMo) {
		this.realMo = realMo;
	}

	public void setName(String ename) throws McValidationException {
		realMo.setAttribute("name", ename);
	}

	public String getName() {
		return realMo.getAttribute("name").toString();
	}

	public void setWidth(int iWidth) throws McValidationException {
		realMo.setAttribute("width", iWidth);
	}

	public int getWidth() {
		return realMo.getAttribute("width").toInt();
	}

	public int getValidWidth() throws McValidationException {
		// A stored width of zero or less counts as unset: width becomes 120 per header column,
		// capped at 370; e.g. 2 headers give 240, while 4 give 370 instead of 480.
		int width = getWidth();
		if (width <= 0) {
			int thisHeaderCnt = getMetaHeader().size();
			width = Math.min(dftMaxWidth, dftColWidth * thisHeaderCnt);
		}
		return width;
	}

	public int getValidHeight() throws McValidationException {
		int height = getHeight();
		// Same derivation using meta rows at 20 each, capped at 300 and then raised to at least
		// 140; e.g. 3 rows give 60, raised to 140, 10 rows give 200, and 20 rows give 300 instead
		// of 400.
		if (height <= 0) {
			int iRow = getMetaRows().size();
			height = Math.min(dftMaxHeight, dftColHeight * iRow);
			height = Math.max(height, 140);
		}
		return height;
	}

	public void setHeight(int iHeight) throws McValidationException {
		realMo.setAttribute("height", iHeight);
	}

	public int getHeight() {
		return realMo.getAttribute("height").toInt();
	}

	public List<CmpHeader> getMetaHeader() throws McValidationException {
		AttributeType metaType = realMo.getAttributeType("meta");
		// With no meta attribute type there are no headers, so a derived width comes out as 0.
		if (metaType == null) return new ArrayList<CmpHeader>();
		// Headers are read from the attribute type's customer extension, not from the stored meta
		// text that getMetaRows parses.
		return PIMBase.getCmpHeader(metaType.getCustomerExtension());
	}

	public CmpHeader getNameHeader() throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null)
			return null;
		else
			return meta.getNameHeader();
	}

	/**
	 * Returns -1 when the stream has no meta; the label, data-type and expression column getters
	 * below follow the same rule.
	 */
	public int getNameHeaderID() throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null)
			return -1;
		else
			return meta.getNameHeaderID();
	}

	public CmpMeta getMeta() {
		return BasicCmpStream.getMeta(realMo);
	}

	public void setSetOperation(CmpSetOperation op) throws McValidationException {
		BasicCmpStream.setSetOperation(realMo, op);
	}

	public CmpSetOperation getSetOperation() {
		return BasicCmpStream.getSetOperation(realMo);
	}

	public boolean isSetOperation() {
		return BasicCmpStream.isSetOperation(realMo);
	}

	public boolean isBlackSql() {
		return BasicCmpStream.isBlackSql(realMo);
	}

	public void setBlackSql(CmpBlackSql blkSql) throws McValidationException {
		BasicCmpStream.setBlackSql(realMo, blkSql);
	}

	public CmpBlackSql getBlackSql() {
		return BasicCmpStream.getBlackSql(realMo);
	}

	public boolean isBatchSql() {
		return BasicCmpStream.isBatchSql(realMo);
	}

	public void setBtachSql(CmpBatchSql blkSql) throws McValidationException {
		BasicCmpStream.setBatchSql(realMo, blkSql);
	}

	public CmpBatchSql getBatchSql() {
		return BasicCmpStream.getBatchSql(realMo);
	}

	public boolean isReferOutput() {
		return BasicCmpStream.isReferOutput(realMo);
	}

	public String getReferOutput() {
		return BasicCmpStream.getReferOutput(realMo);
	}

	public void setReferOutput(String referOutput) throws McValidationException {
		BasicCmpStream.setReferOutput(realMo, referOutput);
	}

	public boolean isPrevTable() {
		return BasicCmpStream.isPrevTable(realMo);
	}

	public String getPrevTable() {
		return BasicCmpStream.getPrevTable(realMo);
	}

	public void setPrevTable(String prevTable) throws McValidationException {
		BasicCmpStream.setPrevTable(realMo, prevTable);
	}

	public SqlTableInfo toSqlTableInfo() {
		SqlTableInfo tbl = new SqlTableInfo(getName());
		// The label comes from the desc attribute; fields are filled only when meta exists,
		// otherwise the table info carries just the name and label.
		tbl.setTableLabel(getRealMo().getAttribute("desc").toString());
		CmpMeta meta = getMeta();
		if (meta != null) {
			tbl.setFields(meta.toSqlColumnInfo());
		}
		return tbl;
	}

	public SqlDocument getSql() {
		return BasicCmpStream.getSql(getRealMo());
	}

	public void setSql(SqlDocument sqlStr) throws McValidationException {
		BasicCmpStream.setSql(getRealMo(), sqlStr);
	}

	public JsonMap getExtendInfo() {
		return BasicCmpStream.getExtendInfo(getRealMo());
	}

	public void setExtendInfo(JsonMap extendInfo) throws McValidationException {
		BasicCmpStream.setExtendInfo(getRealMo(), extendInfo);
	}

	public int getLabelColumn() throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null)
			return -1;
		else
			return meta.getLabelHeaderID();
	}

	public CmpHeader getDTypeHeader() throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null)
			return null;
		else
			return meta.getDTypeHeader();
	}

	public int getDTypeColumn() throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null)
			return -1;
		else
			return meta.getDTypeHeaderID();
	}

	public int getExpColumn() throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null)
			return -1;
		else
			return meta.getExpHeaderID();
	}

	public int getColumnType(String colName) throws McValidationException {
		CmpMeta meta = getMeta();
		if (meta == null) return -1;
		CmpField row = meta.findRow("name", colName);
		if (row == null) return -1;

		// Returns -1 when there is no meta or no row whose name column equals colName; otherwise
		// reads that row's cell at the data-type column, with -1 passed as the fallback.
		return row.getInteger(getDTypeColumn(), -1);
	}

	public String getMetaString() {
		// Raw meta attribute text, which getMetaRows parses into field rows.
		return realMo.getAttribute("meta").toString();
	}

	public List<CmpField> getMetaRows() {
		return PIMBase.getCmpFieldsEx(getMetaString());
	}

	@Override
	public CStreamData clone() {
		// Duplicates the wrapped object through its clone and carries over the external
		// environment string.
		CStreamData o = new CStreamData((ManagedData) realMo.clone());
		o.setExtPsmEnv(getExtPsmEnv());

		return o;
	}

	public CStreamData clone(boolean reAllocatUuid) throws McValidationException {
		CStreamData o = clone();
		// With reAllocatUuid set, each meta row gets a new uuid and the rows are written back
		// through setMetaRows so the copy's stored meta holds them; a copy without meta is
		// returned unchanged.
		if (reAllocatUuid && o.getMeta() != null) {
			CmpMeta meta = o.getMeta();
			for (CmpField f : meta.getRows()) {
				f.allocateNewUuid();
			}
			o.setMetaRows(meta.getRows());
		}
		return o;
	}

	public void setMetaString(String sMetaText) throws McValidationException {
		BasicCmpStream.setMetaString(realMo, sMetaText);
	}

	public void setMetaRows(List<CmpField> lstRows) throws McValidationException {
		BasicCmpStream.setMetaRows(realMo, lstRows);
	}

	public static List<ManagedData> toMoList(List<CStreamData> lstCsData) {
		List<ManagedData> lstMos = new ArrayList<ManagedData>();
		// A null input yields an empty list, never null; fromMoList does the same in the other
		// direction.
		if (lstCsData != null) {
			for (CStreamData csData : lstCsData)
				lstMos.add(csData.getRealMo());
		}
		return lstMos;
	}

	public static List<CStreamData> fromMoList(List<ManagedData> lstMos) {
		List<CStreamData> lstRet = new ArrayList<CStreamData>();
		if (lstMos != null) {
			for (ManagedData mo : lstMos) {
				lstRet.add(new CStreamData(mo));
			}
		}
		return lstRet;
	}

	public static CStreamData fromMo(ManagedData cstreamMo) {
		return new CStreamData(cstreamMo);
	}

	public List<MetaColumn> toDbMeta() throws Exception {
		return toDbMeta(this);
	}

	public static List<MetaColumn> toDbMeta(CStreamData csData) throws Exception {
		// A new processor plugin instance is obtained on each call and does the conversion;
		// nothing is cached here.
		CmpDataProcessor cmpPlugin = SysPluginMgr.newInstance(CmpDataProcessor.class);
		return cmpPlugin.convert2DbMeta(csData);
	}

	public void restoreFieldUuid(CStreamData org) throws McValidationException {
		CmpMeta orgMeta = org.getMeta(), newMeta = getMeta();
		// If either side lacks meta or a field list, the method returns without writing anything.
		if (newMeta == null || orgMeta == null) return;

		List<CmpField> lstNew = newMeta.getFields();
		List<CmpField> lstOrg = orgMeta.getFields();
		if (lstNew == null || lstOrg == null) return;
		// For each new field, the first original field with an equal name supplies the uuid; e.g.
		// new fields a and b against originals b and c give b the original b's uuid, while a keeps
		// its own.
		for (CmpField fd : lstNew) {
			String fName = newMeta.getName(fd, null);
			CmpField orgF = null;
			for (CmpField of : lstOrg) {
				String orgName = orgMeta.getName(of, null);
				if (ToolUtilities.isStringEqual(orgName, fName)) {
					orgF = of;
					break;
				}
			}

			if (orgF != null) {
				fd.setUuid(orgF.getUuid());
			}
		}

		// The changed rows are written back through setMetaRows so the stored meta carries the
		// restored uuids.
		setMetaRows(lstNew);
	}

	public void restoreFieldLabel(CStreamData org) throws McValidationException {
		CmpMeta orgMeta = org.getMeta(), newMeta = getMeta();
		if (newMeta == null || orgMeta == null) return;

		List<CmpField> lstNew = newMeta.getFields();
		List<CmpField> lstOrg = orgMeta.getFields();
		if (lstNew == null || lstOrg == null) return;
		for (CmpField fd : lstNew) {
			String fName = newMeta.getName(fd, null);
			CmpField orgF = null;
			for (CmpField of : lstOrg) {
				String orgName = orgMeta.getName(of, null);
				if (ToolUtilities.isStringEqual(orgName, fName)) {
					orgF = of;
					break;
				}
			}

			if (orgF != null) {
				// Labels are read and set through the meta objects rather than on the fields
				// themselves, with null passed as the default when reading the original label.
				newMeta.setLabel(fd, orgMeta.getLabel(orgF, null));
			}
		}

		setMetaRows(lstNew);
	}

	public boolean isGlobalTable() {
		// A stream counts as global only when the wrapped object itself is a CmpGlobalTable; no
		// attribute is checked.
		return getRealMo() instanceof CmpGlobalTable;
	}

	public CmpGlobalTable getGlobalTable() {
		if (getRealMo() instanceof CmpGlobalTable)
			return (CmpGlobalTable) getRealMo();
		else
			return null;
	}

	public String getExtPsmEnv() {
		return _extPsmEnv;
	}

	public void setExtPsmEnv(String _extPsmEnv) {
		this._extPsmEnv = _extPsmEnv;
	}

	@Override
	public String toString() {
		// Printing a stream reads its name attribute through getName.
		return getName();
	}

	public int getStreamType() {
		return _streamType;
	}

	public void setStreamType(int streamType) {
		this._streamType = streamType;
	}

}
