/*
 * Builds bulk test data through the dfcutil interface. For each of twenty model names it deletes
 * any existing model, recreates it with createTestModel, then creates 1000 PSMs parented to the
 * PIM root. Each PSM gets seven serialized processor components from createDpi and is stored with
 * createPSM. createInternalJob then adds a job flow to the stored PSM and creates a core pool
 * under the system fixed flow for the current periodic. Consecutive pools are linked in runs by
 * createDCoreRelation. setUp calls Initer.init before the test makes any dfcutil call.
 */
package com.telrito.dfc.test;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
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

import junit.framework.TestCase;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.physical.DBDatasource;

import test.dfc.DataSimulate.Initer;

/**
 * Integration run that builds 20 models, TestPIM_0 to TestPIM_19, in com.telrito.dfc.mda. Each
 * model gets 1000 PSMs, and each PSM carries a job flow and a core pool.
 */
public class TestCreatePIMPSM extends TestCase{
	
	/**
	 * Package used both by the model lookup in testCreateData and by createTestModel, so a deleted
	 * model and its replacement resolve to the same full class name.
	 */
	static String sDftPkg = "com.telrito.dfc.mda";
	static String sDftRootClassName = "TestPIM";
	static String sDftRootFullClassName = sDftPkg + "." + sDftRootClassName;
	
	@Override
	public void setUp()
	{
		// JUnit calls this before each test method, so this initialisation happens before
		// testCreateData's first dfcutil call.
		Initer.init();
	}
	
	public void testCreateData(){
		try
		{
			// Fetched once; its RDN becomes the parent (PDN) of every PSM created below.
			PIMRoot rootMo = dfcutil.getDfcIntf().getPIMRoot();
		
			// Model 0 starts hourly; each later model's periodic is chosen at the end of the
			// previous model's loop.
			int iPeriodic = DCorePeriodic.PERIODIC_HOUR.getPeriodic();
			for(int m=0; m<20; m++)
			{
				String sClassName = sDftRootClassName + "_"+m;
				System.out.print("\nBegin delete model "+sClassName+"  ...  ... ");
				// Looked up by full class name, so a model left by an earlier run is deleted and
				// rebuilt rather than reused.
				Model testRootModel = (Model)dfcutil.getDfcIntf().getModelByClassName( sDftPkg+"."+sClassName );
				if(testRootModel != null)
				{
					dfcutil.getDfcIntf().deleteModel( testRootModel );
					// Cleared after deletion so the check below always creates a fresh model; a
					// model that did not exist is created the same way.
					testRootModel = null;
				}
				System.out.print("OK\n");
				System.out.print("\nBegin create data ");
				if( testRootModel == null ){
					testRootModel = createTestModel( sClassName );
				}
				
				// Previous pool in the current chain; null means the next pool starts a new chain
				// without a relation.
				DCorePool last = null;
				for (int i = 0; i < 1000; i++)
		        {
					// New object shaped by the model but not yet stored; its attributes are filled
					// in before createPSM saves it.
					MDBase psm = (MDBase) dfcutil.getDfcIntf().newMoByModel(testRootModel);
					psm.setPDN(rootMo.getRDN());
					// Unique per model and index, for example m=2 and i=5 give GUID_2_ followed by
					// oneInt2ThreeChar(5). The same key is embedded in each script component
					// below.
					String guid = "GUID_"+m+"_"+ToolUtilities.oneInt2ThreeChar(i);
					
					psm.setAttribute("guid", guid);
					psm.setAttribute("MyName", "MyName"+ToolUtilities.oneInt2ThreeChar(i));
					psm.setAttribute("env", "env_test");
					
					// Each of these attributes holds a processor component as an XML string, and
					// its name matches an exe node in createInternalJob's flow. Only totalverify
					// gets the SQL variant (false); the other six get script components.
					psm.setAttribute("currentValue", ToolUtilities.xmlElement2String(createDpi("currentValue", guid, true).saveXML()));
					psm.setAttribute("init", ToolUtilities.xmlElement2String(createDpi("init", guid, true).saveXML() ));
					psm.setAttribute("action1", ToolUtilities.xmlElement2String(createDpi("action1", guid, true).saveXML() ));
					psm.setAttribute("action2", ToolUtilities.xmlElement2String(createDpi("action2", guid, true).saveXML() ));
					psm.setAttribute("verify1", ToolUtilities.xmlElement2String(createDpi("verify1", guid, true).saveXML() ));
					psm.setAttribute("verify2", ToolUtilities.xmlElement2String(createDpi("verify2", guid, true).saveXML() ));
					psm.setAttribute("totalverify", ToolUtilities.xmlElement2String(createDpi("totalverify", guid, false).saveXML() ));
					
					
					// Reassigned to the returned object, so the job and pool steps work on the
					// stored PSM rather than the local draft.
					psm = (MDBase)dfcutil.getDfcIntf().createPSM( psm );
					
					// The int is converted back to a DCorePeriodic here and again below, so the
					// pool and the fixed flow used for linking share the same periodic.
					DCorePool pool = createInternalJob( DCorePeriodic.getPeriodicByInt( iPeriodic ), psm );
					
					// Links the new pool to the previous one in the run. Trace: i=0 has no
					// predecessor and resets last; i=1 starts a chain; i=2 to 20 each link to the
					// pool before; then i=20 resets. Chains cover 1–20, 21–40 and so on up to
					// 981–999, and pool 0 stands alone.
					if( last != null ) {
						DCoreRoot coreRoot = (DCoreRoot)dfcutil.getDfcIntf().getSystemFixedFlow( DCorePeriodic.getPeriodicByInt( iPeriodic ) );
						dfcutil.getDfcIntf().createDCoreRelation(coreRoot, pool.getRDN(), last.getRDN());
					}
					
					// Progress output: one dot per PSM and a line break before i=0, 80, 160 and so
					// on, so each line holds 80 dots.
					if( i%80 == 0 )
						System.out.print( "\n" );
					System.out.print( "." );
					
					// The reset comes after linking, so the pool at a multiple of 20 closes its
					// chain instead of opening one.
					if(i%20 ==0)
					{
						last = null;
					}
					else
						last = pool;
				}
				
				// Sets the periodic for the next model, not this one. m=0 switches to day, so
				// model 1 is daily; m=1 and m=2 switch to hour, so models 2 and 3 are hourly.
				// Models 1, 4, 7 and so on up to 19 end up daily and the rest hourly.
				if(m%3 == 0 ){
					iPeriodic = DCorePeriodic.PERIODIC_DAY.getPeriodic();
				}
				else
					iPeriodic = DCorePeriodic.PERIODIC_HOUR.getPeriodic();
				
				System.out.print("\nCreated PSM Model"+sClassName);
			}
		}
		catch(Exception exp)
		{
			// fail throws, so the System.exit below is skipped when any step fails and JUnit
			// records the failure.
			exp.printStackTrace();
			fail(exp.toString());
		}
		// Reached only when the run succeeds. The JVM ends here, which also stops any later tests
		// in the same run.
		System.exit(0);
	}
	
	/**
	 * Declares eight read-write attributes with operate type 1. MyName is a String of max 256,
	 * currentValue is a String tagged dynamic, and six Booleans are tagged action or verify; their
	 * names match the attributes testCreateData fills. MDUtil.createModel builds the model under
	 * the package's DN, createModel stores it with the attributes, and the stored model is
	 * returned.
	 */
	public static Model createTestModel( String sClassName ) throws RemoteException, McException, Exception
	{
		// A null result here would end in a NullPointerException at pack.getDN() below.
		com.telrito.model.inf.model.Package pack = dfcutil.getDfcIntf().getPackageByName(sDftPkg);
		dfcutil.getDfcIntf().getPIMRootModel();
		
		List<Attribute> attrs = new LinkedList<Attribute>();
		Attribute attr = null;
		attr = new Attribute();
		attr.setName("MyName");
		attr.setLable("自定义名称");
		attr.setCustomerExtension("");
		attr.setType("String");
		attr.setMax("256");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		
		attr = new Attribute();
		attr.setName("currentValue");
		attr.setLable("当前值");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("dynamic");
		attr.setType("String");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		attr = new Attribute();
		attr.setName("init");
		attr.setLable("初始化");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("action");
		attr.setType("Boolean");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		
		attr = new Attribute();
		attr.setName("action1");
		attr.setLable("动作1");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("action");
		attr.setType("Boolean");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		attr = new Attribute();
		attr.setName("action2");
		attr.setLable("动作2");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("action");
		attr.setType("Boolean");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		
		attr = new Attribute();
		attr.setName("verify1");
		attr.setLable("校验1");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("verify");
		attr.setType("Boolean");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		attr = new Attribute();
		attr.setName("verify2");
		attr.setLable("校验2");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("verify" );
		attr.setType("Boolean");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		attr = new Attribute();
		attr.setName("totalverify");
		attr.setLable("总校验");
		attr.setCustomerExtension(true);
		attr.setCustomerExtension("verify");
		attr.setType("Boolean");
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
		attrs.add(attr);
		
		// Builds the definition locally; the next call stores it and returns the stored model,
		// which is the one callers receive.
		Model testRootModel = MDUtil.createModel(sClassName, pack.getDN() );
		testRootModel = (Model)dfcutil.getDfcIntf().createModel( testRootModel, null, attrs );
		
		return testRootModel;
	}
	
	/**
	 * Returns a fresh component named attrName. With blMVEL true it is a T_LJavaScript; otherwise
	 * it is a T_LJavaSQL with its own Oracle datasource. otherKey and attrName are spliced into
	 * the generated source, so a double quote in either would break the script text.
	 */
	public static DataProcessorIntf createDpi( String attrName, String otherKey, boolean blMVEL )
	{
		if( blMVEL )
		{
			T_LJavaScript t_a1 = new T_LJavaScript();
	  		t_a1.setName( attrName );
	  		// The script prints a timestamped line ending in otherKey.attrName, calls func_test
	  		// with $This$'s name, calls ToolUtilities.sleep(5000), and returns a string containing
	  		// otherKey.
	  		t_a1.setScript("import java.util.*;\n" +
					  			  		    		"import java.io.*;\n" +
					  			  		    		"import java.lang.*;\n" +
					  			  		    		"//END DEFAULT IMPORT\n" +
					  			  		    		"import com.telrito.common.util.*;\n"+ 
					  			  		    		"\n" +
					  			  		    		"System.out.println(ToolUtilities.time2String(System.currentTimeMillis(), true)+\"===>>> This is test data = "+otherKey+"."+attrName+"\");\n"+
					  			  		    		"System.out.println(func_test(88, \"func_test\", $This$.getName()));\n"+
					  			  		    		"ToolUtilities.sleep(5000);\n"+
					  			  		    		"return \"my test return "+otherKey+"\";", 
													false);
	  		return t_a1;
		}
		else
		{		
			// The script lists the column names of tmodel on standard error, then prints each row
			// as comma-joined values and finally $This$. Unlike the script variant, it does not
			// use otherKey.
			String sSqlScpt = "import java.sql.ResultSetMetaData;\n" +
		  		    		"import com.telrito.common.util.ToolUtilities;\n"+
		  		    		"import java.sql.ResultSet;\n" + 
		  		    		"import java.util.*;\n" +
		  		    		"import java.io.*;\n" +
		  		    		"import java.lang.*;\n\n" +
		  		    		
		  		    		"//You can use $DB$ in this component to access database.\n" +
		  		    		"//For example : $DB$.query(\"select * from table1\");\n" +
		  		    		"//NOTICE : $DB$ is a intelligent DB connection. It will be closed and cleaned by system.\n" +
		  		    		"\n" +
		  		    		"//$DB$.query(String);\n"+
		  		    		"ResultSet rs = $DB$.query(\"select * from tmodel\");\n" +
		  		    		"ResultSetMetaData meta = rs.getMetaData();\n" +
		  		    		"\n" +
		  		    		"System.out.println(\"\\n ===== Column ======\");\n" +
		  		    		"Integer i=1;\n" +
		  		    		"for (i=1; i<=meta.getColumnCount(); i++)\n" +
		  		    		"{\n" +
		  		    		"    System.err.print(meta.getColumnName(i) + \" , \");\n" +
		  		    		"}\n" +
		  		    		"System.out.println(\"\\n ===== Data ======\");\n\n" +
		  		    		
		  		    		"while(rs.next()==true)\n" +
		  		    		"{\n" +
		  		    		"    String sLine = \"\";\n" +
		  		    		"    for (i=1; i<=meta.getColumnCount(); i++)\n" +
		  		    		"    {\n" +
		  		    		"        sLine += rs.getString(i) + \",\";\n" +
		  		    		"    }\n" +
		  		    		"    System.out.println(\"ROW : \" + sLine);\n" +
		  		    		"}\n\n"+
		  		    		"System.out.println(\"END ====>>>>\"+ $This$);";
			
			// A validation error is printed and swallowed, so the component still receives this
			// datasource with whatever settings were applied before the error.
			DBDatasource ds = null;
			try
			{
				ds = new DBDatasource();
				ds.setUrl( "jdbc:oracle:thin:@127.0.0.1:1521:ORCL" );
				ds.setDriverClass( "oracle.jdbc.driver.OracleDriver" );
				ds.setUserName("dfc");
				ds.setPassword("<db-password>");
			}
			catch(McValidationException exp)
			{
				exp.printStackTrace();
			}
			
			T_LJavaSQL sql = new T_LJavaSQL();
	  		sql.setName( attrName );
	  		sql.setDatasource( ds );
	  		sql.setScript( sSqlScpt, false);
	  		return sql;
		}
  		
	}
	
	/**
	 * Attaches one job flow to the PSM, saves the PSM, and creates a core pool for it under the
	 * fixed flow of the given periodic. The pool is returned so testCreateData can chain it.
	 */
	public static DCorePool createInternalJob(DCorePeriodic periodic, ManagedData psm)  throws RemoteException, McException, Exception 
	{
		// Flow: start goes to init, and init forks to action1 and action2. Each of those leads to
		// its verify step, and both verify steps lead to totalverify. Each node's exe name equals
		// a PSM attribute set in testCreateData.
		String sStdJob = "<processsor name=\"\" class=\"com.telrito.dfc.mgr.etl.TJob_Flow\">\n"+
		"<input />\n"+
		"<output class=\"com.telrito.dfc.mgr.etl.DataProviderIntf\" />\n"+
		"<extends>\n"+
		  "  <flow-definition>\n"+
		    "    <start name=\"start\">\n"+
		      "      <transition option=\"\" to=\"init\" />\n"+
		    "    </start>\n"+
		
		    "    <fork name=\"init\">\n"+
		      "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n"+
		        "        <exe name=\"init\" />\n"+
		      "      </action>\n"+
		      "      <transition option=\"\" to=\"action1\" />\n"+
		      "      <transition option=\"\" to=\"action2\" />\n"+
		    "    </fork>\n"+
		
		    "    <fork name=\"action1\">\n"+
		      "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n"+
		        "        <exe name=\"action1\" />\n"+
		      "      </action>\n"+
		      "      <transition option=\"\" to=\"verify1\" />\n"+
		    "    </fork>\n"+
		
		    "    <fork name=\"action2\">\n"+
		      "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n"+
		        "        <exe name=\"action2\" />\n"+
		      "      </action>\n"+
		      "      <transition option=\"\" to=\"verify2\" />\n"+
		    "    </fork>\n"+
		
		    "    <fork name=\"verify1\">\n"+
			      "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n"+
			        "        <exe name=\"verify1\" />\n"+
			      "      </action>\n"+
			      "      <transition option=\"\" to=\"totalverify\" />\n"+
			    "    </fork>\n"+
			
			    "    <fork name=\"verify2\">\n"+
			      "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n"+
			        "        <exe name=\"verify2\" />\n"+
			      "      </action>\n"+
			      "      <transition option=\"\" to=\"totalverify\" />\n"+
			    "    </fork>\n"+
			
		    "    <fork name=\"totalverify\">\n"+
		      "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n"+
		        "        <exe name=\"totalverify\" />\n"+
		      "      </action>\n"+
		    "    </fork>\n"+
		  "  </flow-definition>\n"+
		"</extends>\n"+
		"</processsor>";

		// The job is named by the periodic's description, and the pool below reuses that name
		// through job.getName().
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow( periodic.getDesc() );
		job.parseXML( ToolUtilities.xmlString2Element(sStdJob) );
		
		List<TJob> lstJobs = new ArrayList<TJob>();
		lstJobs.add( job );		
		// The merged PSM is saved with updatePSM before it is passed to createCorePoolOfPsm.
		psm = PIMBase.combinJobIntoPSM( psm, lstJobs );
		dfcutil.getDfcIntf().updatePSM( psm );
		
		// This is the same fixed flow that testCreateData looks up for linking, because both use
		// the same periodic.
		DCoreRoot coreRoot = (DCoreRoot)dfcutil.getDfcIntf().getSystemFixedFlow( periodic );
		return (DCorePool)dfcutil.getDfcIntf().createCorePoolOfPsm( coreRoot, job.getName(), psm );
	}
}
