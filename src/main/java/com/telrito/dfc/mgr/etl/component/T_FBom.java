/*
 * Runs an F.Bom model object that is looked up in the runtime context by this step's name. excute
 * stores the context and calls realExecute. realExecute reloads the local F.Bom by name, has it
 * build a runtime class, and finds its main method through an FBomPlugin. It then builds arguments
 * from the context and the managed data object, invokes the method on a new instance, and stores
 * the result in the global parameters under a name derived from the step name. Any failure is
 * wrapped in one exception naming the step.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.FBomUtil;
import com.telrito.dfc.mgr.SystemHook.FBomPlugin;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.inf.ManagedData;

import java.io.NotSerializableException;
import java.lang.reflect.Method;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.dom4j.Element;

public 	class T_FBom extends AbstractDfcT{
	private static final long serialVersionUID = 6807513435284215518L;
	public static final String PARAM_CODE = "$SOURCE_CODE$";
	
	public FBom getFBomMo() throws Exception {
		// The model must be in the global parameters under PIMBase.getFullModRcName of the step
		// name; a missing entry is reported together with the step name.
		FBom fbom = (FBom)getRC().getGlobalParam(PIMBase.getFullModRcName(getAttrName()));
		if(fbom == null) {
			throw new Exception(SrvRes.getString("FBom is empty or deleted")+" : "+this.getAttrName());
		}
		return fbom;
	}
	
	
	public String getAttrName() {
		return getName(); 
	}
	
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		super.excute(RC);
		if( RC != null ){
			this.setRC(RC);
		}
		
		try {
			realExecute();
		} catch(Throwable err){
			String desc = "";
			// The description is appended in parentheses only when getDesc() is non-empty and
			// getName() differs from getDescription(), e.g. name "calc" and description "Compute
			// totals" give "...: calc(Compute totals)".
			if(!ToolUtilities.isStringEmpty(getDesc()) && !ToolUtilities.isStringEqual(getName(), getDescription())){
				desc = "("+getDesc()+")";
			}
			throw new Exception(SrvRes.getString("Failed to execute F.Bom")+" : "+getName()+desc, err);
		}
		
		return this.getOutputDP();
	}
	
	// 没有扩展属性需要解析
	public void parseXMLExtend(Element extElement) throws Exception {
	}
	
	public void realExecute() throws Exception{
		FBom fbom = this.getFBomMo();
		
		fbom = FBomUtil.getFBomForLocal(fbom.getName());
		Class dynFbomClazz = fbom.prepareRuntimeBin(this.getRC());
		FBomPlugin plugin = SysPluginMgr.newInstance(FBomPlugin.class);
		Method mainMethod = plugin.getMainMethod(dynFbomClazz);
		if(mainMethod == null) {
			throw new Exception(SrvRes.getString("There isn't main entry method in FBOM")+" : "+fbom.getName());
		}
		ManagedData psm = this.getPSM();
		if(psm == null) {
			throw new Exception(SrvRes.getString("There isn't MO in RC"));
		}
		Object[] params = plugin.prepareArguments(getRC(), fbom.getArguments(), PIMBase.getFBomParameters(psm, getAttrName()));
		Object obj = dynFbomClazz.newInstance();
		Object result = mainMethod.invoke(obj, params);
		// A non-null result must be serializable before it goes into the context; null is stored
		// as is.
		if(result != null 
				&& !ToolUtilities.isObjectSerializable(result)) {
			throw new NotSerializableException(result.getClass().getName());
		}
		getRC().putGlobalParam(PIMBase.getFBomResultRCName(getAttrName()), result);
	}
	
}
