/*
 * Runs an SQL-mapping model (SCmpBase) as an ETL step and saves it as XML. The model is stored
 * under SQL_CMP/Data, encoded as UTF-8. When the step runs, it takes the mapping's default output
 * view and looks up the source data source for that view. It builds SQL from the mapping with the
 * SQL configuration for the source's database type, runs the query and writes the result set to
 * the trace. Any failure comes back as one Exception naming the component.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.sqlComponent.SCmpSqlMaker;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.dfc.mgr.sqlComponent.SqlConfigFactory;
import com.telrito.dsl.sql.Configuration;
import com.telrito.model.mgr.BackupUtil;
import com.project.gui.common.DBDataSourceIntf;

import modeldef.com.telrito.dfc.mda.SCmpBase;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class T_SqlCmp extends AbstractDfcT {

	private static final long serialVersionUID = 6398696836484501055L;
	SCmpBase _sqlCmp;

	public SCmpBase getSqlCmp() {
		return _sqlCmp;
	}

	public void setSqlCmp(SCmpBase sqlCmp) {
		this._sqlCmp = sqlCmp;
	}

	public static final String XML_SQL_CMP = "SQL_CMP";

	public String getAttrName() {
		return getName();
	}

	@Override
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		super.excute(RC);
		if (RC != null) {
			// A null context leaves the context stored earlier in place.
			setRC(RC);
		}

		try {
			realExecute();
		} catch (Throwable err) {
			String desc = "";
			if (!ToolUtilities.isStringEmpty(this.getDesc())
					&& !ToolUtilities.isStringEqual(this.getName(), this.getDescription())) {
				desc = "(" + this.getDesc() + ")";
			}
			throw new Exception(
					SrvRes.getString("Failed to execute SQL component") + " : " + this.getName() + desc, err);
		}

		return this.getOutputDP();
	}

	@Override
	public void parseXMLExtend(Element extElement) throws Exception {
		// If the element or any child is missing, or the model loads as null, the mapping already
		// set stays unchanged.
		Element eleCmp = extElement == null ? null : extElement.element(XML_SQL_CMP);
		if (eleCmp != null) {
			Element eleMo = eleCmp.element("Data");
			if (eleMo != null) {
				SCmpBase mo = (SCmpBase) BackupUtil.ManagedDataFromElmentWithoutPDN(new SCmpBase(), eleMo, "UTF-8");
				if (mo != null) {
					setSqlCmp(mo);
				}
			}
		}
	}

	@Override
	public Object clone() {
		T_SqlCmp o = (T_SqlCmp) super.clone();
		// The clone shares the same SCmpBase instance, not a copy.
		o.setSqlCmp(getSqlCmp());
		return o;
	}

	@Override
	public Element saveXMLExtend() {
		DocumentFactory docF = DocumentFactory.getInstance();
		Element eleExt = docF.createElement("extends");

		SCmpBase sqlCmp = getSqlCmp();
		try {
			// With no mapping, the returned "extends" element has no children.
			if (sqlCmp != null) {
				Element eleCmp = docF.createElement(XML_SQL_CMP);
				eleCmp.add(BackupUtil.ManagedDataToElment(null, sqlCmp, "UTF-8", false));
				eleExt.add(eleCmp);
			}
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return eleExt;
	}

	public void realExecute() throws Exception {

		SCmpBase cmpMo = this.getSqlCmp();
		if (cmpMo == null) {
			throw new Exception(SrvRes.getString("Please set up a valid SQL mapping"));
		}

		// Both checks must pass before any data source is looked up.
		CStreamData output = SCmpBase.getDefaultOutput(cmpMo);
		if (output == null) {
			throw new Exception(SrvRes.getString("Please set up a valid output view"));
		}

		loadOutputData(output);
	}

	public void loadOutputData(CStreamData outputS) throws Exception {
		DBDataSourceIntf ds = SCmpUtil.getSourceDs(this.getSqlCmp(), outputS.getName());
		if (ds == null) {
			throw new Exception(SrvRes.getString("Can not find source DS"));
		}

		Configuration dbConf = SqlConfigFactory.getSqlConfig(ds.getDBType());

		SCmpSqlMaker sqlM = new SCmpSqlMaker();
		// The SQL is built from this step's PSM, the mapping, the output view name, the database
		// configuration and the runtime context.
		String sql = sqlM.convertPsmToSql(this.getPSM(), this.getSqlCmp(), outputS.getName(), true, dbConf, getRC());

		IConnectDB conn = IConnectDB.connectDB(ds);
		try {
			IResultset rs = conn.query(sql);
			this.trace(ToolUtilities.printRS(rs, 100));
		} finally {
			// The connection is released even if the query or the trace output throws.
			conn.release();
		}

	}

}
