/*
 * Builds simulated model data in bulk: for each of 20 models it deletes any model with the same
 * class name, recreates it with a fixed attribute set, and then creates 100 objects of it whose
 * attributes hold serialized script components from createDpi. For each object, createInternalJob
 * parses a fixed flow definition into a job, merges that job into the object, saves it, and
 * creates a core pool in the system flow for a periodic. main links consecutive pools by relations
 * in runs of up to 20, and switches the periodic between hour and day from one model to the next.
 */
package test.dfc.DataSimulate;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaEnvDB;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.physical.DBDatasource;

public class TestCreatePIMPSMData {
   
	/**
	 * Used both to look up the package that owns each created model and to build the full class
	 * name when an existing model is searched for and deleted.
	 */
	static String sDftPkg = "com.telrito.dfc.mda";
	static String sDftRootClassName = "TestPIM"; 
	static String sDftRootFullClassName = sDftPkg +"."+sDftRootClassName; 
 
	/**
	 * Defines eight attributes; seven carry a customer extension tag of "dynamic", "action" or
	 * "verify", while MyName only gets an empty string. The six action and verify names (init,
	 * action1, action2, verify1, verify2, totalverify) match the exe names of the flow nodes in
	 * createInternalJob.
	 */
	public static Model createTestModel(String sClassName ) throws RemoteException, McException, Exception{ 
		
		com.telrito.model.inf.model.Package pack = dfcutil.getDfcIntf().getPackageByName(sDftPkg);
		dfcutil.getDfcIntf().getPIMRootModel();
	  
		List<Attribute> attrs = new LinkedList<Attribute>( );
        Attribute myNameAttr = new Attribute( );
        myNameAttr.setName( "MyName" );
        myNameAttr.setLable( "测试啊"  );
        myNameAttr.setCustomerExtension("" );
        myNameAttr.setType( "String" );
        // Only MyName is given a maximum length.
        myNameAttr.setMax( "256" );
        myNameAttr.setOperateType( 1 );
        myNameAttr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( myNameAttr );
        Attribute currentValueAttr = new Attribute( );
		currentValueAttr.setName( "currentValue" );
        currentValueAttr.setLable( "参考值"  );
        // Two different overloads of setCustomerExtension are called, one taking a boolean and one
        // a string, so both calls apply.
        currentValueAttr.setCustomerExtension( true );
        currentValueAttr.setCustomerExtension( "dynamic" );
        currentValueAttr.setType( "String" );
        currentValueAttr.setOperateType( 1 );
        currentValueAttr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( currentValueAttr );
        Attribute init = new Attribute( );
		init.setName( "init" );
        init.setLable( "初始化"  );
        init.setCustomerExtension( true );
        init.setCustomerExtension( "action" );
        init.setType( "String" );
        init.setOperateType( 1 );
        init.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( init );
        
        Attribute action1Attr = new Attribute( );
        action1Attr.setName( "action1" );
        action1Attr.setLable( "动作1"  );
        action1Attr.setCustomerExtension( true );
        action1Attr.setCustomerExtension( "action" );
        action1Attr.setType( "String" );
        action1Attr.setOperateType( 1 );
        action1Attr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( action1Attr );
        Attribute action2Attr = new Attribute( );
		action2Attr.setName( "action2" );
        action2Attr.setLable( "动作2"  );
        action2Attr.setCustomerExtension( true );
        action2Attr.setCustomerExtension( "action" );
        // action2 is the only attribute typed Boolean, although main stores a serialized component
        // string in it like the others.
        action2Attr.setType( "Boolean" );
        action2Attr.setOperateType( 1 );
        action2Attr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( action2Attr );
        
        Attribute verify1Attr = new Attribute( );
        verify1Attr.setName( "verify1" );
        verify1Attr.setLable( "校验动作1"  );
        verify1Attr.setCustomerExtension( true );
        verify1Attr.setCustomerExtension( "verify" );
        verify1Attr.setType( "String" );
        verify1Attr.setOperateType( 1 );
        verify1Attr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( verify1Attr );
        Attribute verify2Attr = new Attribute( );
        verify2Attr.setName( "verify2" );
        verify2Attr.setLable( "校验动作2"  );
        verify2Attr.setCustomerExtension( true );
        verify2Attr.setCustomerExtension( "verify" );
        verify2Attr.setType( "String" );
        verify2Attr.setOperateType( 1 );
        verify2Attr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( verify2Attr );
        
        Attribute totalVerifyAttr = new Attribute( );
        totalVerifyAttr.setName( "totalverify" );
        totalVerifyAttr.setLable( "总校验"  );
        totalVerifyAttr.setCustomerExtension( true );
        totalVerifyAttr.setCustomerExtension( "verify" );
        totalVerifyAttr.setType( "String" );
        totalVerifyAttr.setOperateType( 1 );
        totalVerifyAttr.setAccessType( AttributeType.s_ATYPE_READ_WRITE );
        attrs.add( totalVerifyAttr );
        
        // The model is first built locally under the package DN, then created through the
        // interface; the returned instance replaces the local one and is what callers receive.
        Model testRootModel =  MDUtil.createModel(sClassName, pack.getDN());
        testRootModel= dfcutil.getDfcIntf().createModel(testRootModel, null,attrs);
 
        return testRootModel;
	}
	
	/**
	 * 
	 * @param attrName 属性名称
	 * @param otherKey 写入测试脚本输出与返回值的标识
	 * @param blMVEL 是否是MVEL
	 */
	public static DataProcessorIntf createDpi(String attrName, String otherKey,boolean blMVEL){
		// With blMVEL set, the component's script traces a timestamp with "otherKey.attrName",
		// traces a func_test call and the size of $ALL_PARAMS$, sleeps for one second and returns
		// a string containing otherKey. For example, attrName "init" and otherKey g give a trace
		// ending in "g.init" and a return value ending in "g".
		if(blMVEL){
			T_LJavaScript t_a1 = new T_LJavaScript();
			t_a1.setName(attrName);
			t_a1.setScript("import java.util.*;\n" + 
					"import java.io.*;\n" + 
					"import java.lang.*;\n" + 
					"//END DEFAULT IMPORT\n" + 
					"import com.telrito.common.util.*;\n" + 
					"\n" + 
					"trace(ToolUtilities.time2String(System.currentTimeMillis(), true)+\"===>>> This is test data = "+otherKey+"."+attrName+"\");\n" + 
					"trace(func_test(88, \"func_test\", $This$.getName()));\n" + 
					"trace(\"$ALL_PARAMS$ = \" + $ALL_PARAMS$.size());\n" + 
					"ToolUtilities.sleep(1000);\n" + 
					"return \"my test return "+otherKey+"\";",false);
			return t_a1;
		}
		
		// The database script queries the tmodel table through $DB$, traces every column name,
		// then traces each row as its values joined by commas, and finally traces $This$.
		String sSqlScpt =  ("import java.sql.ResultSetMetaData;\n" + 
				"import com.telrito.common.util.ToolUtilities;\n" + 
				"import java.sql.ResultSet;\n" + 
				"import java.util.*;\n" + 
				"import java.io.*;\n" + 
				"import java.lang.*;\n" + 
				"\n" + 
				"//You can use $DB$ in this component to access database.\n" + 
				"//For example : $DB$.query(\"select * from table1\");\n" + 
				"//NOTICE : $DB$ is a intelligent DB connection. It will be closed and cleaned by system.\n" + 
				"\n" + 
				"//$DB$.query(String);\n" + 
				"ResultSet rs = $DB$.query(\"select * from tmodel\");\n" + 
				"ResultSetMetaData meta = rs.getMetaData();\n" + 
				"\n" + 
				"trace(\"\\n ===== Column ======\");\n" + 
				"Integer i=1;\n" + 
				"for (i=1; i<=meta.getColumnCount(); i++)\n" + 
				"{\n" + 
				"    trace(meta.getColumnName(i) + \" , \");\n" + 
				"}\n" + 
				"trace(\"\\n ===== Data ======\");\n" + 
				"\n" + 
				"while(rs.next()==true)\n" + 
				"{\n" + 
				"    String sLine = \"\";\n" + 
				"    for (i=1; i<=meta.getColumnCount(); i++)\n" + 
				"    {\n" + 
				"        sLine += rs.getObject(i) + \",\";\n" + 
				"    }\n" + 
				"    trace(\"ROW : \" + sLine);\n" + 
				"}\n" + 
				"\n" + 
				"trace(\"END ====>>>>\"+ $This$);");
 
		DBDatasource ds = null;
		try {
			ds = new DBDatasource();
			ds.setUrl("jdbc:oracle:thin:@127.0.0.1:1521:ORCL");
			ds.setDriverClass("oracle.jdbc.driver.OracleDriver");
			ds.setUserName("dfc");
			ds.setPassword("<db-password>");
		} catch  (McValidationException exp2) {
			exp2.printStackTrace(); 
		}
 
		// This component is named after the attribute like the script branch, but its script gets
		// its database through the environment name "db".
		T_LJavaEnvDB sql = new T_LJavaEnvDB();
		sql.setName(attrName);
		sql.setEnvDS("db" );
		sql.setScript(sSqlScpt,false);
		return sql;
	}
	
	
	/**
	 * The flow runs start to init, which forks to action1 and action2; action1 leads to verify1
	 * and action2 to verify2, and both verify nodes lead to totalverify. Each node executes the
	 * entry named like the attribute that main fills with a component.
	 */
	public static DCorePool createInternalJob(DCorePeriodic periodic ,ManagedData psm ) throws RemoteException, McException, Exception{
		String sStdJob = "<processsor name=\"\" class=\"com.telrito.dfc.mgr.etl.TJob_Flow\">\n" + 
				"<input />\n" + 
				"<output class=\"com.telrito.dfc.mgr.etl.DataProviderIntf\" />\n" + 
				"<extends>\n" + 
				"  <flow-definition>\n" + 
				"    <start name=\"start\">\n" + 
				"      <transition option=\"\" to=\"init\" />\n" + 
				"    </start>\n" + 
				"    <fork name=\"init\">\n" + 
				"      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" + 
				"        <exe name=\"init\" />\n" + 
				"      </action>\n" + 
				"      <transition option=\"\" to=\"action1\" />\n" + 
				"      <transition option=\"\" to=\"action2\" />\n" + 
				"    </fork>\n" + 
				"    <fork name=\"action1\">\n" + 
				"      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" + 
				"        <exe name=\"action1\" />\n" + 
				"      </action>\n" + 
				"      <transition option=\"\" to=\"verify1\" />\n" + 
				"    </fork>\n" + 
				"    <fork name=\"action2\">\n" + 
				"      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" + 
				"        <exe name=\"action2\" />\n" + 
				"      </action>\n" + 
				"      <transition option=\"\" to=\"verify2\" />\n" + 
				"    </fork>\n" + 
				"    <fork name=\"verify1\">\n" + 
				"      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" + 
				"        <exe name=\"verify1\" />\n" + 
				"      </action>\n" + 
				"      <transition option=\"\" to=\"totalverify\" />\n" + 
				"    </fork>\n" + 
				"    <fork name=\"verify2\">\n" + 
				"      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" + 
				"        <exe name=\"verify2\" />\n" + 
				"      </action>\n" + 
				"      <transition option=\"\" to=\"totalverify\" />\n" + 
				"    </fork>\n" + 
				"    <fork name=\"totalverify\">\n" + 
				"      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" + 
				"        <exe name=\"totalverify\" />\n" + 
				"      </action>\n" + 
				"    </fork>\n" + 
				"  </flow-definition>\n" + 
				"</extends>\n" + 
				"</processsor>";
		// The empty job takes its name from the periodic's description, and parseXML then fills in
		// its flow from the XML above. The same name is later passed when the core pool is
		// created.
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow( periodic.getDesc());
		job.parseXML(ToolUtilities.xmlString2Element(sStdJob));
		List<TJob> lstJobs = new ArrayList<TJob>( );
		lstJobs.add(job);
		// psm is replaced by the combined result, so the update and the pool creation below both
		// use the object that holds the job.
		psm = PIMBase.combinJobIntoPSM(psm, lstJobs );
		dfcutil.getDfcIntf().updatePSM(psm);
		
        
		// The pool is created under the fixed system flow of the same periodic the job was named
		// after.
		DCoreRoot coreRoot = dfcutil.getDfcIntf().getSystemFixedFlow(periodic);
		return dfcutil.getDfcIntf().createCorePoolOfPsm(coreRoot, job.getName(), psm );
	}
	
 
	
	
	
	public static void main(String[] args) {
		// Initialization must run before any dfcutil call below.
		Initer.init();
		
		try {
			PIMRoot rootMo = dfcutil.getDfcIntf().getPIMRoot();
			int iPeriodic =DCorePeriodic.PERIODIC_HOUR.getPeriodic();
			for (int m=0; m<20; m++){  
				String sClassName = sDftRootClassName+"_"+m;
				System.out.print("\nBegin delete model "+sClassName +"  ...  ... ");
				Model testRootModel = dfcutil.getDfcIntf().getModelByClassName(TestCreatePIMPSMData.sDftPkg + "." + sClassName);
				// After this block testRootModel is always null, so the check below always
				// recreates the model from scratch.
				if (testRootModel!=null){
					dfcutil.getDfcIntf().deleteModel(testRootModel);
					testRootModel= null;
				}
				System.out.print("OK\n");
				
				System.out.print("\nBegin create data ");
				
				if (testRootModel == null) {
					testRootModel = createTestModel(sClassName);
				}   
				
				DCorePool last = null;														//DCORE Pool
				for (int i=0; i< 100; i++){    
					MDBase psm = dfcutil.getDfcIntf().newMoByModel( testRootModel );
					// Every object is placed directly under the PIM root.
					psm.setPDN(rootMo.getRDN());
					String guid = "GUID_"+m+"_"+ToolUtilities.oneInt2ThreeChar(i);
					psm.setAttribute("guid", guid);
					psm.setAttribute("MyName" ,"MyName"+ToolUtilities.oneInt2ThreeChar(i));
					psm.setAttribute("env", "env_test");				//ENV Name
					// Every component attribute gets a script component built by createDpi and
					// tagged with this object's guid; only totalverify, with blMVEL false, gets
					// the database variant.
					psm.setAttribute("currentValue",ToolUtilities.xmlElement2String( createDpi("currentValue",guid,true).saveXML()));
					psm.setAttribute("init",ToolUtilities.xmlElement2String( createDpi("init",guid,true).saveXML()));
					psm.setAttribute("action1",ToolUtilities.xmlElement2String( createDpi("action1",guid,true).saveXML()));
					psm.setAttribute("action2",ToolUtilities.xmlElement2String( createDpi("action2",guid,true).saveXML()));
					psm.setAttribute("verify1",ToolUtilities.xmlElement2String( createDpi("verify1",guid,true).saveXML()));
					psm.setAttribute("verify2",ToolUtilities.xmlElement2String( createDpi("verify2",guid,true).saveXML()));
					psm.setAttribute("totalverify",ToolUtilities.xmlElement2String( createDpi("totalverify",guid,false).saveXML()));
					// The returned instance replaces the local object because it is the one passed
					// on to createInternalJob.
					psm = (MDBase) dfcutil.getDfcIntf().createPSM(psm);
					
					// The periodic used here was set at the end of the previous model's pass:
					// model 0 uses hour, and after models 0, 3, 6 and so on it switches to day. So
					// models 1, 4, 7, … 19 use day and all the others use hour.
					DCorePool pool = createInternalJob(DCorePeriodic.getPeriodicByInt( iPeriodic ),psm);
					// Each pool is related to the previous pool unless last was cleared. Tracing
					// i: pool 0 stays alone, pools 1 to 20 form one chain (20 links to 19),
					// clearing at i=20 makes 21 start a new chain through 40, and likewise 41–60,
					// 61–80 and 81–99.
					if( last != null ){
						DCoreRoot coreRoot = dfcutil.getDfcIntf().getSystemFixedFlow( DCorePeriodic.getPeriodicByInt( iPeriodic )  );
						dfcutil.getDfcIntf().createDCoreRelation(coreRoot, pool.getRDN() , last.getRDN() );
					}
					// Prints one dot per object, with a line break before objects 0 and 80.
					if (i%80==0) System.out.print("\n");
					System.out.print(".");
					if( i%20==0 ){
						last = null;
					}else{
						last = pool;
					}
				}
				
				// Sets the periodic for the next model, not the one just finished.
				if (m%3==0){
					iPeriodic = DCorePeriodic.PERIODIC_DAY.getPeriodic();
				}else{
					iPeriodic = DCorePeriodic.PERIODIC_HOUR.getPeriodic();
				}
				System.out.print( "\nCreated PSM Model"+sClassName );
			}
		}catch (Exception exp2){
			// Any failure ends all remaining models and objects, but models and objects already
			// created stay in place.
			exp2.printStackTrace();
		}
		
		
		// The process ends with status 0 whether the loop finished or stopped on an exception.
		System.exit(0);
		
	}

	 
}
