/*
 * Helpers for calling a plugin class: finding its execute method, building its argument array from
 * a runtime context and a parameter mapping, and unwrapping and type-checking each value.
 * prepareArguments resolves each argument by its mapped name and evaluates it when needed. It then
 * loads the argument's target class and passes the value through convertParamValue.
 */
package com.telrito.dfc.mgr.SystemHook;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class FBomPlugin {

	//Return empty string if not found
	public String getParamLabel( ManagedData psm , String paramName ) {
		// Only names with the $MOD_ prefix are looked up. The attribute's label is returned only
		// when it is non-empty and differs from the attribute name.
		if( ( (paramName!=null) && paramName.startsWith( "$MOD_" ) ) )
		{
			String attName = PIMBase.getAttrNameByPsmRC( paramName );	
			
			AttributeType attType = psm.getAttributeType(attName );
			if(attType!=null && !ToolUtilities.isStringEmpty( attType.getLable())	&& !ToolBasic.isStringEqual( attName, attType.getLable() ) ) {
				return attType.getLable(); 
			}
			
		}
		
		return "";
	}
	
	public Method getMainMethod( Class clazz ) {

		// Returns the first public method named execute that getMethods yields, or null if there
		// is none. getMethods order is unspecified, so with overloads the chosen method is not
		// fixed.
		Method[] mths = clazz.getMethods(); 
		
		for( Method mth : mths) {
			if( ToolBasic.isStringEqual("execute", mth.getName() ) ) {
				return  mth;
			}
		}
		
		return null;
	}
	
	public Object []prepareArguments( TRuntimeContext rc ,List<FBom.FBomArg>  lstFbomArgs, Map<String, String > paraMap ) throws Exception {
		// No declared arguments gives null rather than an empty array, while declared arguments
		// with no mapping at all is an error.
		if( ToolUtilities.isObjectEmpty( lstFbomArgs ) )
			return null;
		
		if( ToolUtilities.isObjectEmpty( paraMap) ) {
			throw new Exception( SrvRes.getString("Please config FBom parameters mapping correctly"));
		}
		
		Map<String, Object> allRC = rc.getAllParams();
		
		Object[] params = new Object[ lstFbomArgs.size() ];
		
		for(int i=0; i<lstFbomArgs.size(); i++) {
			FBom.FBomArg arg = lstFbomArgs.get( i );
			
			String param= paraMap.get( arg.getName() );
			// An unmapped argument leaves its slot null, and the array is still returned with null
			// in that position.
			if(ToolUtilities.isStringEmpty( param ) ) {
				continue;
			}
			
			try {
				Object obj = allRC.get( param );
				// A mapped name that is absent from the context, or present with a null value, is
				// evaluated as an expression over all context values.
				if(obj==null ) { //如果putMap过，那么就是个对象或者null, 否则就是字符串表达式, 就对表达式求值
					obj = LvLJava.executeExpressionText(param,"FBOM Parameter : " + arg.getName(),allRC);
				}
				
				Class dstClass = null;
				// Simple types are resolved directly. Other classes come from the plugin agent's
				// class loader, so types defined in plugins can be found.
				if (ToolUtilities.isSimpleDataType(arg.getFullClass())) {
					dstClass = ToolUtilities.simpleDataType2Class(arg.getFullClass());
				}else {
					dstClass = JPluginAgentMgr.getInstance().getValidClassLoader().loadClass( arg.getFullClass() );
				}
				
				params[i] = convertParamValue(obj, dstClass);
			}catch(Throwable err) {
				// Any failure for one argument aborts the whole array; the message carries the
				// argument name and the cause is attached.
				throw new Exception( SrvRes.getString("Failed to prepare FBom parameter. Please check config of parameter mapping") + " : "+ arg.getName() , err );
			}
		}
		
		return params;
	}
	
	//devMO --> value
	public Object convertParamValue( Object obj ) throws Exception {
		if(obj==null)
			return null;
		
		// A model attribute is unwrapped to its value, and an invalid one yields null.
		if( obj instanceof MOFMOAttribute ) {
			MOFMOAttribute moAtt = (MOFMOAttribute)obj;
			if( !moAtt.isValid() )
				return null;
			
			obj = moAtt.getValue();
		}
		
		if(obj==null)
			return obj;
		
		return obj;
	}
	
	public Object convertParamValue( Object obj ,Class dstClass ) throws Exception
	{
		obj = convertParamValue( obj );
		
		if(obj==null)
			return obj;
		
		Class objClass = obj.getClass();
		// Only an assignability check is done, with no conversion. For example, a String value
		// passes for Object, but an Integer value for String throws.
		if( !dstClass.isAssignableFrom(objClass) ) {
			throw new Exception( SrvRes.getString("Can not convert parameter from") + "'"+objClass+"' ==> '"+dstClass+"'");
		}
		
		return obj;
	}
	
}
