/*
 * Extends PIMBase with a mirror source, a trigger whose default is generated Java code, a periodic
 * flow definition, a key/value context kept as JSON text, and an ignoreCheck flag. A static
 * initializer builds three default strings once at class load: the trigger component XML, the
 * initial job-flow XML and the context table extension. getAttributeNameTypes then uses these
 * strings as attribute defaults, so they must exist before that method runs. The context accessors
 * convert between the stored text and JsonMap, and putContext reads, changes and writes back the
 * whole map.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PsmMirror extends PIMBase
{
	public static final String PARAM_MIRROR_NODES = "$mirror_nodes$";

	/* 附加到属性的扩展类型为 action */
	public static final String s_Trigger = "trigger";
	public static final String s_MirrorSource = "mirrorSource";
	public static final String s_Context = "attrContext";
	public static final String s_IgnoreCheck = "ignoreCheck";
	public static final String EtlMainClass = "ETL";
	public static String DEFAULT_TRIGGER_XML ;
	public static String DEFAULT_INIT_JOB;
	public static final int CTX_KEY_IDX = 1;
	public static final int CTX_KEY_VALUE = 2;
	public static final String CTX_KEY = "key";
	public static final String CTX_VALUE = "value";
	public static String DEFAULT_CONTEXT_EXT;
	
	static {
		// This is the source text of class ETL, which extends BasePsmMirror and overrides
		// checkNode only to call super; it becomes the default trigger code.
		String code = "import com.telrito.dfc.mgr.BasePsmMirror;";
		code += "\nimport com.telrito.dfc.mgr.etl.Exception.TPendNodeException;";
		code += "\nimport org.mvel2.OpTime;";
		code += "\nimport com.telrito.dfc.mgr.FlowAndNode;\n";
		code += "\npublic class " + EtlMainClass + " extends BasePsmMirror\n{";
		code += "\n    public int checkNode(FlowAndNode srcNode, OpTime currOptime, OpTime currAppOptime) throws TPendNodeException\n    {";
		code += "\n        return super.checkNode(srcNode, currOptime, currAppOptime);";
		code += "\n    }\n}";

		T_Java tCondition = new T_Java();
		tCondition.setName(s_Trigger);
		tCondition.setMainClass(EtlMainClass);
		tCondition.setCode(code, false);
		tCondition.setSaved2JobXML(true);
		tCondition.setSourceKey(EtlMainClass + ".java");
		try
		{
			// The component is serialised as XML text. Any Throwable is rethrown as a runtime
			// exception, which during class loading makes PsmMirror fail to initialise.
			DEFAULT_TRIGGER_XML = ToolUtilities.xmlElement2String(tCondition.saveXML());
		} catch (Throwable exp)
		{
			ToolUtilities.throwRuntimeException(exp);
		}
		
		DEFAULT_INIT_JOB = null;
		try {
			T_Java tCondition1 = new T_Java();
			tCondition1.setName(s_Trigger);
			// The initial job is a flow named "MainJob" that holds one T_Java named trigger with
			// no code set.
			TJob_Flow newJob = TJob_Flow.createEmpty_JobFlow("MainJob" );
			newJob.addDpiAfter(null, tCondition1);
		
			// The map is keyed by job name, and the TreeMap hands keys to combineFlowXml in sorted
			// order; only one entry exists here.
			Map<String, String> map = new TreeMap <>();
			map.put(newJob.getName(), ToolUtilities.xmlElement2String(newJob.saveXML()));
			DEFAULT_INIT_JOB = PIMBase.combineFlowXml(map);
			
		} catch (Throwable exp) {
			exp.printStackTrace();
			ToolUtilities.throwRuntimeException(exp);
		}

		DEFAULT_CONTEXT_EXT = null;
		{
			// Defines two table columns, key at index 1 and value at index 2, with labels looked
			// up through SrvRes. PIMBase turns them into the extension string that is attached to
			// attrContext.
			PIMETableHeader header1 = new PIMETableHeader(CTX_KEY_IDX, CTX_KEY, SrvRes.getString("Key"));
			PIMETableHeader header2 = new PIMETableHeader(CTX_KEY_VALUE, CTX_VALUE, SrvRes.getString("Value"));

			DEFAULT_CONTEXT_EXT = PIMBase.convertETableHeader2ExtType (ToolUtilities.newArrayList(header1,header2));
		}
	}

	public PsmMirror() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(PsmMirror.class));
	}

	public PsmMirror(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			if (nameTypesMap == null)
			{
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes()
						.clone();
				try
				{
					// The periodic flow definition defaults to DEFAULT_INIT_JOB, which the static
					// initializer built.
					AttributeType attDef = new AttributeType("AllPeriodicFlowDef", DEFAULT_INIT_JOB,
							"String", String.class, (String) null, (String) null, true, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("AllPeriodicFlowDef", attDef);

					/* 初始化属性 */
					AttributeType attSource = new AttributeType(s_MirrorSource, null, "ManagedData", String.class,
							500L, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					attSource.setLable(SrvRes.getString(s_MirrorSource));
					nameTypesMap.put(s_MirrorSource, attSource);

					// The default is "false", so isIgnoreCheck returns false until it is set.
					AttributeType attIgnoreCheck = new AttributeType(s_IgnoreCheck, "false", "Boolean", Boolean.class,
							null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					attIgnoreCheck.setLable(SrvRes.getString(s_IgnoreCheck));
					nameTypesMap.put(s_IgnoreCheck, attIgnoreCheck);
					
					AttributeType attContext = new AttributeType(s_Context, "", "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					// Attaches the key/value table extension built in the static initializer.
					attContext.setCustomerExtension(DEFAULT_CONTEXT_EXT);
					attContext.setLable(SrvRes.getString(s_Context));
					nameTypesMap.put(s_Context, attContext);
					
					// The default value is the generated trigger XML.
					AttributeType attTrigger = new AttributeType(s_Trigger, DEFAULT_TRIGGER_XML, "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					attTrigger.setCustomerExtension("action");
					attTrigger.setLable(SrvRes.getString(s_Trigger));
					nameTypesMap.put(s_Trigger, attTrigger);
					
				} catch (McValidationException e)
				{
					// If any definition fails, the stack trace is printed and the JVM ends with
					// status 2.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}
	@Override
	public String getAttributeLable(String attrName)
	{
		String label = super.getAttributeLable(attrName);
		// When the inherited label equals the attribute name, the label is looked up in SrvRes by
		// that name; otherwise the inherited label is kept.
		if (ToolUtilities.isStringEqual(label, attrName)) {
			/* 标签与属性名相同时, 从资源字典查找 */ 
			label = SrvRes.getString(attrName);
		}
		return label;
	}
	
	public String getContextText()
	{
		return getAttribute(s_Context).toString();
	}
	public void setContextText(String flowCtx) throws McValidationException
	{
		setAttribute(s_Context, flowCtx);
	}
	public  boolean isIgnoreCheck(){
		return getAttribute(s_IgnoreCheck).toBoolean();
	}
	public  void setIgnoreCheck(boolean ignoreCheck) throws McValidationException{
		setAttribute(s_IgnoreCheck, ignoreCheck);
	}
	public JsonMap getContext()
	{
		// The stored text is parsed through JsonMap.loadMap on every call.
		JsonMap map = JsonMap.loadMap(getContextText());
		return map;
	}
	public void setContext(JsonMap map) throws McValidationException
	{
		// A null map clears the context to the empty string.
		if (map == null)
		{
			setContextText("");
		} else
		{
			setContextText(map.saveText());
		}
	}
	
	public void putContext(String key, String value) throws McValidationException {

		// The full map is read back, the key is added or replaced, and the whole text is saved
		// again. For example, a context holding a, after putContext of b, stores both a and b.
		JsonMap map = getContext();
		map.put(key, value);
		setContextText(map.saveText());

	}
	public void setMirrorSource(String mirrorSource) throws McValidationException
	{
		// Only the RDN of the given name is kept.
		setAttribute(s_MirrorSource, DNParser.getRDN(mirrorSource));
	}

	public String getMirrorSource()
	{
		return getAttribute(s_MirrorSource).toString();
	}
	

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
			throws McValidationException
	{
		synchronized (lock_)
		{
			if (relateToClasses == null)
			{
				relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Weak dependency on PIMBase, with counts 1 and Integer.MAX_VALUE.
				relateToClasses
						.add(new RelationShipNumBetweenSourceAndTarget(
								MDUtil.getClassNameForMo(PIMBase.class),1, Integer.MAX_VALUE, 
								RelationShipType.getWeakDependency()));
			}
			return relateToClasses;
		}
	}
	
	public static boolean isContext(String attName)
	{

		// Compares with ToolUtilities.isStringEqual, the same test that getAttributeLable uses for
		// labels.
		return ToolUtilities.isStringEqual(attName, s_Context);
	}
	
	public static boolean isMirrorSource(String attName)
	{

		return ToolUtilities.isStringEqual(attName, s_MirrorSource);
	}
}
