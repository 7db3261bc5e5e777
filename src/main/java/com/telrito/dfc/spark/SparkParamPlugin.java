/*
 * Converts one job parameter value before SparkJobParam stores it, since both of its setters call
 * convertJobParam for every serializable entry. A value of a listed type is kept as is and any
 * other value is replaced by text, so the stored maps hold either those types or strings.
 */
package com.telrito.dfc.spark;

import com.google.common.primitives.Primitives;
import com.telrito.common.structure.MOStruct;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ToolBasic;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.entity.EntityRmt;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.mda.EnumWrapper;
import com.telrito.dfc.mgr.pimTable.PIMETableWrapper;
import com.telrito.dfc.mgr.pimTable.PIMTableWrapper;
import com.telrito.model.inf.AbsManagedData;
import com.telrito.model.inf.MOFMOAttribute;
import com.project.gui.common.DBDataSourceIntf;

import java.io.Serializable;

import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;

public class SparkParamPlugin implements Serializable{

	private static final long serialVersionUID = -1855099154697222003L;

	/**
	 * Keeps the listed types, Strings, boxed primitives, values ToolBasic.isNULL accepts and nulls
	 * as they are; everything else becomes its ToolBasic.logString text.
	 */
	public Serializable convertJobParam(String name, Object value){

		// Null is returned before any instanceof test. The name argument is not read by this
		// method.
		if (value == null) return null;

		if (!(value instanceof AbsManagedData) 
				&& !(value instanceof EnvVariable)
				&& !(value instanceof DBDataSourceIntf)
				&& !(value instanceof MOFMOAttribute)
				&& !(value instanceof MOStruct)
				&& !(value instanceof PIMETableWrapper)
				&& !(value instanceof PIMTableWrapper)
				&& !(value instanceof EnumWrapper)
				&& !(value instanceof AgentRuntimeInfo) 
				&& !(value instanceof DCorePeriodic)
				&& !(value instanceof OpTime)
				&& !(value instanceof FunctionWrapper) 
				&& !(value instanceof EntityRmt)
				&& !(value instanceof CmpIOConf) 
				&& !(value instanceof String)
				&& !ToolBasic.isNULL(value) 
				&& !Primitives.isWrapperType(value.getClass())) {
			// For example, a StringBuilder holding abc matches none of the tests. Unless
			// ToolBasic.isNULL accepts it, it is stored as its logString text rather than as the
			// object.
			return ToolBasic.logString(value, false);
		}
		
		return (Serializable) value;
	}
}
