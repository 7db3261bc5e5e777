/*
 * Checks the output tables declared in a component's PSM and returns the first problem found as an
 * error, warning or info result. It returns null when every check passes. For each output it
 * checks that column names are non-empty and unique and that each column has a valid type. For
 * global tables it then checks the table, env, ds and schema settings and the clear SQL when the
 * table is not auto-rebuilt. It also resolves the output data source and compares it with each
 * source data source of that output. Checks stop at the first failure, so a warning can hide an
 * error in a later check or output.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.component.CmpVerifyTool;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.DBDataSourceIntf;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.mda.SCmpBase;

public class BasicSqlVerifyTool extends CmpVerifyTool{
	@Override
	public CmpVerifyResult verifyOutput(ManagedData psm) throws Exception{
		List<CStreamData> lstOut = SCmpBase.getOutput(psm);
		// Having no outputs is only a warning, not an error.
		if(ToolUtilities.isObjectEmpty(lstOut))
			return CmpVerifyResult.newWarn(SrvRes.getString("Didn't define any output table"));

		for(CStreamData out : lstOut){
			CmpMeta meta = out.getMeta();
			// The name set is rebuilt for each output, so two different tables may share a column
			// name. TreeSet compares case-sensitively, so "ID" and "id" both pass.
			Set<String> setName = new TreeSet<String>();
			for(CmpField field : meta.getRows()){
				String name = meta.getName(field, null);
				if(ToolUtilities.isStringEmpty(name))
					return CmpVerifyResult.newError(SrvRes.getString("Column name shouldn't be empty") + " : " + out.getName()+"."+ field);
				if(setName.contains(name))
					return CmpVerifyResult.newError(SrvRes.getString("Found duplicate column name in") + " : " + out.getName() + "." + name);
				setName.add(name);
				// -1 is the default when no type is set, and any negative type is rejected.
				int dtype = meta.getDType(field, -1);
				if(dtype < 0)
					return CmpVerifyResult.newError(SrvRes.getString("Invalid data type") + " : " + out.getName() + "." + name);
			}

			if(out.isGlobalTable()){
				if(ToolUtilities.isStringEmpty(out.getGlobalTable().getTable()))
					return CmpVerifyResult.newError(SrvRes.getString("Global table name shouldn't be empty") + " : " + out.getName() );
				
				if(ToolUtilities.isStringEmpty(out.getGlobalTable().getEnv()))
					return CmpVerifyResult.newError(SrvRes.getString("Need env setting for global table") + " : " + out.getName());
				if(ToolUtilities.isStringEmpty(out.getGlobalTable().getDs()))
					return CmpVerifyResult.newError(SrvRes.getString("Need ds setting for global table") + " : " + out.getName());
				// A missing schema is only a warning, but it still returns and skips all remaining
				// checks.
				if(ToolUtilities.isStringEmpty(out.getGlobalTable().getSchema()))
					return CmpVerifyResult.newWarn(SrvRes.getString("Need schema setting for global table") + " : " + out.getName());
				
				// Without auto-rebuild the table needs a clear SQL with a where part; otherwise an
				// info-level result is returned.
				if(out.getGlobalTable().isAutoRebuild() == false){
					SqlDocument sqlDoc = out.getGlobalTable().getSqlOfClear();
					if(sqlDoc == null || ToolUtilities.isStringEmpty(sqlDoc.getWhere()))
						return CmpVerifyResult.newInfo(SrvRes.getString("Need clear sql for un-auto rebuild table") + " : " + out.getName());
				}
				
				DBDataSourceIntf  ds = CmpUtil.getEnvDs(out.getGlobalTable().getEnv(), out.getGlobalTable().getDs());
				if(ds == null)
					return CmpVerifyResult.newError(SrvRes.getString("Data source is invalid or unexisted") + " : " + out.getGlobalTable().getEnv()+"."+out.getGlobalTable().getDs());
				 List<DBDataSourceIntf> allSrc  = SCmpUtil.getAllSourceDs(psm, out.getName());
				 for(DBDataSourceIntf srcDs : allSrc){
					 String sMsg = SrvRes.getString("Input DS")+" = "+srcDs+"\n"+SrvRes.getString("Output DS")+" = "+ds;
					 // The URL and driver class must both match the output's data source. A
					 // difference in user name only gives a warning: the same URL and driver with
					 // another user yields a warning, not an error.
					 if(!ToolUtilities.isStringEqual(srcDs.getUrl(), ds.getUrl()) 
							 || !ToolUtilities.isStringEqual(srcDs.getDriverClass(), ds.getDriverClass()))
						 return CmpVerifyResult.newError(SrvRes.getString("Data source is different") + " : " + out.getName(), sMsg);
					 if(!ToolUtilities.isStringEqual(srcDs.getUserName(), ds.getUserName()) )
						 return CmpVerifyResult.newWarn(SrvRes.getString("User of data source is different") + " : " + out.getName(), sMsg);
				 }
			}
		}
		// Null signals that all checks passed.
		return null;
	}

}
