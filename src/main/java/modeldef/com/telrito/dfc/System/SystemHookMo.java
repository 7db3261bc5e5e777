package modeldef.com.telrito.dfc.System;

import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

import org.mvel2.ParserContext;

/**Script hook module */
public class SystemHookMo extends NamedMO {
	/** The variable field splits the character*/
	public static String ModelSeperator = ";";
	
	//#region Construct ------------------------------------------------------------------
	/** Constructor  */
	public SystemHookMo() throws McValidationException  {
		this(MDUtil.getClassNameForSysteMO(SystemHookMo.class));
	}
	/** Constructor  */
	public SystemHookMo(String ClassName) throws McValidationException {
		super(ClassName);
	}
	//#endregion Construct ------------------------------------------------------------------

	
	//#region Attribute definition ------------------------------------------------------------------------------
	/** Attribute names */


	public final static String attr_Label = "label";

	public final static String attr_Desc = "desc";
	public final static String attr_Simulator = "simulator";
	

	/**Script source code*/
	public final static String attr_Code = "code";
	

	/** Record objects and related content */
	private static HashMap<String, AttributeType> nameTypesMap = null;
	/** Attribute definitions */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		// The map is built once under lock_ and shared by all hooks. The parent map is cloned so
		// these additions do not change it.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) (super.getAttributeNameTypes().clone());
				try {
					//Basic attribute class is basically from the framework. These categories have also been generated in the system initially, and then can be added on the original basis
					

					nameTypesMap.put(attr_Label, new AttributeType(attr_Label, "", "String", String.class, "0", "256", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// Label allows 0 to 256 characters and desc allows 0 to 4000. Code and
					// simulator are given no bounds.
					nameTypesMap.put(attr_Desc, new AttributeType(attr_Desc, "", "String", String.class, "0", "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Code, new AttributeType(attr_Code, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Simulator, new AttributeType(attr_Simulator, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

				} catch (McValidationException e) {
					e.printStackTrace();
					// A failed definition ends the process with exit status 2 instead of caching a
					// partial map.
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}
	//#endregion Attribute definition -------------------------------------------------------------------------------- -

	
	//#region Core method ------------------------------------------------------------------------------------------

	/** Script code */
	public String getCode() {
		// This assumes the attribute is never null. Any missing value would throw before
		// toString().
		return (getAttribute(attr_Code)).toString();
	}
	public void setCode(String code) throws McValidationException {
		setAttribute(attr_Code, code);
		// New code has to drop the cached compiled form, or getCompiledBin would keep returning
		// the old script. Changing the simulator leaves the cache alone.
		clearBin();
	}
	

	public String getSimulator() {
		return (getAttribute(attr_Simulator)).toString();
	}
	public void setSimulator(String simulator) throws McValidationException {
		setAttribute(attr_Simulator, simulator);		
	}
		 

	public String getLabel() {
		return (getAttribute(attr_Label)).toString();
	}
	public void setLabel(String uLabel) throws McValidationException {
		setAttribute(attr_Label, uLabel);
	}
	

	public String getDesc() {
		return (getAttribute(attr_Desc)).toString();
	}
	public void setDesc(String desc) throws McValidationException {
		setAttribute(attr_Desc, desc);
	}	
	//#endregion Core method ------------------------------------------------------------------------------------------
	

	//#region Core Structure ----------------------------------------------------------------------------------------
	/**Parent relationship definition  */
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<>();
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, 1,
						Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	/** Keep the property collection and locate data, no repeat data */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<>();
				ArrayList<String> subList1 = new ArrayList<>();
				subList1.add("name");
				unqueIndexs.add(subList1);
			}

			return unqueIndexs;
		}

	}


	/** Key attribute group .. . */
	protected static ArrayList<String> _listDistinctAttr = null; 
	public static synchronized List<String> getDistinctAttrList() {		
		if(_listDistinctAttr == null){
			_listDistinctAttr = new ArrayList<>(); 
			_listDistinctAttr.add("name"); //Optionally one attribute, cannot be defined as empty, duplicate is not allowed
		}
				
		return _listDistinctAttr;
	}
	/**  Attributes that define multiple fields together, distinct can be distinct from the key attribute, but must be distinct together, */
	public List<String> getDistingualishQueryList() { 
		return getDistinctAttrList();
	}
	
	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// This returns the second element of the parsed ID. It throws IndexOutOfBoundsException
		// when there are fewer than two parts.
		return lstS.get( 1);
	}
	//#endregion Core Structure ----------------------------------------------------------------------- ----------- -


	/** Cached compiled scripts */
	long _pluginTag = -1;
	Object _bin = null;
	/** Cached compiled scripts, recompiled when the plugin tag changes */
	public synchronized Object getCompiledBin() {
		// The cache is reused only while the plugin tag matches the tag it was compiled against.
		// If plugins are reloaded, the script is compiled again.
		if( _bin != null && _pluginTag == JPluginAgentMgr.getInstance().safePeekCurrentTagID()) return _bin;		
		JPluginAgentMgr.getInstance().setCurrenThreadLoader(); 			//Bind the plugin class loader to the current thread
		// The tag is recorded before compiling. A tag change during compilation therefore causes a
		// mismatch and a recompile on the next call.
		_pluginTag =  JPluginAgentMgr.getInstance().lockGetCurrentTagID();	//Remember the plugin tag the script is compiled against
		// Each compile uses a new ParserContext, so no parser state carries over from an earlier
		// compile.
		_bin = LvLJava.compileExpression_WithoutOptimize(getCode(), new ParserContext());	
		return _bin;
	}
	/** Clear cache */
	public synchronized void clearBin() {
		// -1 marks that nothing is compiled. Together with the null _bin, it forces a compile on
		// the next request.
		_bin = null;  _pluginTag = -1;
	}	
}
