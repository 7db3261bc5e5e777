/*
 * Fills the backend with test data. For each of 20 model classes it deletes any earlier model of
 * that name, creates a fresh one with createTestModel, then creates 100 PSM objects from it. Each
 * PSM gets one processor per flow attribute from createDpi, and createInternalJob attaches a fixed
 * flow job and registers a pool under that period's system flow root. testCreateData then chains
 * neighbouring pools with createDCoreRelation. setUp must run first so Initer points the client at
 * the test backend and sets the login.
 */
package test.dfc.DataSimulate;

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

public class TestCreatePIMPSM extends TestCase
{
    /**
     * Package in which every test model is looked up and created.
     */
    static String sDftPkg = "com.telrito.dfc.mda";
    /**
     * Base class name: each model appends an underscore and the loop index, giving TestPIM_0 to
     * TestPIM_19.
     */
    static String sDftRootClassName = "TestPIM";
    /**
     * Base class name qualified by the package, joined with a dot.
     */
    static String sDftRootFullClassName = sDftPkg + "." + sDftRootClassName;

    /**
     * Runs before each test: every backend call below depends on the host, port and login that
     * Initer sets.
     */
    @Override
    public void setUp()
    {
        Initer.init();
    }

    /**
     * Deletes and recreates each model, creates its PSMs and pools, links the pools and switches
     * the period between models. Any exception stops the remaining work and its stack trace is
     * printed, and the JVM is terminated in either case.
     */
    public void testCreateData()
    {
        int i;
        try
        {
            // 预创建，如果上次有数据，需要先清理
            PIMRoot rootMo = dfcutil.getDfcIntf().getPIMRoot();

            String sClassName;
            MDBase psm;

            // The first model uses the hourly period: later periods are chosen at the end of each
            // iteration.
            DCorePeriodic period = DCorePeriodic.PERIODIC_HOUR;
            DCoreRoot flowRoot = dfcutil.getDfcIntf().getSystemFixedFlow(period);

            for (int m=0; m<20; m++)
            {
                sClassName = sDftRootClassName + "_" + m;

                System.out.print("\nBegin delete model " + sClassName + "  ...  ... ");
                // A fully qualified lookup: null means no model of that name is left over from an
                // earlier run.
                Model testRootModel = dfcutil.getDfcIntf().getModelByClassName(sDftPkg + "." + sClassName);
                if (testRootModel != null)
                {
                    dfcutil.getDfcIntf().deleteModel(testRootModel);
                    testRootModel = null;
                }
                System.out.print("OK\n");

                System.out.print("\nBegin create data ");
                // Always true here, because the model was either absent or just deleted and set to
                // null, so a fresh model is created on every iteration.
                if (testRootModel == null)
                {
                    testRootModel = createTestModel(sClassName);
                }

                // The previous pool in the current chain, or null when the next pool starts a new
                // chain.
                DCorePool last = null;
                for (i=0; i<100; i++)
                {
                    psm = dfcutil.getDfcIntf().newMoByModel(testRootModel);
                    // Each PSM is placed under the PIM root fetched before the loop.
                    psm.setPDN(rootMo.getRDN());

                    // Combines the model index m with ToolUtilities.oneInt2ThreeChar(i): it is
                    // also passed to createDpi, so each processor's output names this PSM.
                    String guid = "GUID_" + m + "_" + ToolUtilities.oneInt2ThreeChar(i);

                    psm.setAttribute("guid", guid);
                    psm.setAttribute("MyName", "MyName" + ToolUtilities.oneInt2ThreeChar(i));
                    psm.setAttribute("env", "env_test");

                    // Each flow attribute stores its processor's XML as a string, and the
                    // attribute names match the exe names in the flow that createInternalJob
                    // builds. Only totalverify gets the SQL processor, because blMVEL is false for
                    // it.
                    psm.setAttribute("currentValue", ToolUtilities.xmlElement2String(createDpi("currentValue", guid, true).saveXML()));
                    psm.setAttribute("init", ToolUtilities.xmlElement2String(createDpi("init", guid, true).saveXML()));
                    psm.setAttribute("action1", ToolUtilities.xmlElement2String(createDpi("action1", guid, true).saveXML()));
                    psm.setAttribute("action2", ToolUtilities.xmlElement2String(createDpi("action2", guid, true).saveXML()));
                    psm.setAttribute("verify1", ToolUtilities.xmlElement2String(createDpi("verify1", guid, true).saveXML()));
                    psm.setAttribute("verify2", ToolUtilities.xmlElement2String(createDpi("verify2", guid, true).saveXML()));
                    psm.setAttribute("totalverify", ToolUtilities.xmlElement2String(createDpi("totalverify", guid, false).saveXML()));

                    // The PSM returned by the backend replaces the local object, so the job and
                    // pool below work on the stored one.
                    psm = (MDBase) dfcutil.getDfcIntf().createPSM(psm);

                    // Attaches the flow job to this PSM and creates its pool under the flow root
                    // of the current period.
                    DCorePool pool = createInternalJob(period, psm);
                    // 构建链表
                    if (last != null)
                    {
                        // Links the new pool to the previous one in the chain under the flow root
                        // of the current period.
                        dfcutil.getDfcIntf().createDCoreRelation(flowRoot, pool.getRDN(), last.getRDN());
                    }

                    // Progress output: a newline at i = 0 and i = 80, then one dot per PSM.
                    if (i % 80 == 0)
                    {
                        System.out.print("\n");
                    }
                    System.out.print(".");

                    // 每20个断开一次
                    if (i % 20 == 0)
                    {
                        // Because this reset runs after the link for that index is made, pool 0 is
                        // never linked. Pools 1 to 20 form one chain (20 to 19 down to 2 to 1),
                        // followed by chains of 21 to 40, 41 to 60, 61 to 80 and 81 to 99.
                        last = null;
                    }
                    else
                    {
                        last = pool;
                    }
                }
                
                // Picks the period for the next model. After m = 0, 3, 6 and so on the next model
                // runs daily, otherwise hourly, so models 1, 4, 7 up to 19 are daily and the rest
                // hourly.
                if ( m % 3 == 0 ) 
                {
                    period = DCorePeriodic.PERIODIC_DAY; // 每天执行
                } else {
                    period = DCorePeriodic.PERIODIC_HOUR;
                }
                
                // The flow root must follow the period, since the next model's pool relations are
                // created under it.
                flowRoot = dfcutil.getDfcIntf().getSystemFixedFlow(period);

                System.out.print("\nCreated PSM Model" + sClassName);
            }
        }
        catch (Exception exp2)
        {
            // Remaining models are skipped once any step throws.
            exp2.printStackTrace();
        }

        // Ends the JVM whether the run succeeded or threw.
        System.exit(0);
    }
    
    /**
     * Builds the attribute list for a test model, registers the model under the default package
     * and returns the model the backend created. The package sDftPkg must exist, because its DN is
     * read directly.
     */
    public static Model createTestModel(String sClassName ) throws RemoteException, McException, Exception
    {
        com.telrito.model.inf.model.Package pack = dfcutil.getDfcIntf().getPackageByName(sDftPkg);
        
        dfcutil.getDfcIntf().getPIMRootModel();
        
        List<Attribute> attrs = new LinkedList<Attribute>();

        // MyName is the only plain attribute: a read-write String with a maximum of 256 set by
        // setMax.
        Attribute a = new Attribute();
        a.setName("MyName");
        a.setLable("自定义名称");
        a.setCustomerExtension("");
        a.setType("String");
        a.setMax("256");
        a.setOperateType(1);
        a.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a);
        
        // currentValue is a String marked dynamic, and the six Boolean attributes below are marked
        // action (init, action1, action2) or verify (verify1, verify2, totalverify). These seven
        // hold processor XML in testCreateData.
        Attribute a1 = new Attribute();
        a1.setName("currentValue");
        a1.setLable("当前值");
        a1.setCustomerExtension(true);
        a1.setCustomerExtension("dynamic");
        a1.setType("String");
        a1.setOperateType(1);
        a1.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a1);

        // init, action1 and action2 share this shape and differ only in name and label.
        Attribute init = new Attribute();
        init.setName("init");
        init.setLable("初始化");
        init.setCustomerExtension(true);
        init.setCustomerExtension("action");
        init.setType("Boolean");
        init.setOperateType(1);
        init.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(init);
        
        Attribute a2 = new Attribute();
        a2.setName("action1");
        a2.setLable("动作1");
        a2.setCustomerExtension(true);
        a2.setCustomerExtension("action");
        a2.setType("Boolean");
        a2.setOperateType(1);
        a2.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a2);
        
        Attribute a3 = new Attribute();
        a3.setName("action2");
        a3.setLable("动作2");
        a3.setCustomerExtension(true);
        a3.setCustomerExtension("action");
        a3.setType("Boolean");
        a3.setOperateType(1);
        a3.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a3);
        
        // verify1, verify2 and totalverify share this shape and carry the verify extension.
        Attribute a4 = new Attribute();
        a4.setName("verify1");
        a4.setLable("校验1");
        a4.setCustomerExtension(true);
        a4.setCustomerExtension("verify");
        a4.setType("Boolean");
        a4.setOperateType(1);
        a4.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a4);
        
        Attribute a5 = new Attribute();
        a5.setName("verify2");
        a5.setLable("校验2");
        a5.setCustomerExtension(true);
        a5.setCustomerExtension("verify");
        a5.setType("Boolean");
        a5.setOperateType(1);
        a5.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a5);
        
        Attribute a6 = new Attribute();
        a6.setName("totalverify");
        a6.setLable("总校验");
        a6.setCustomerExtension(true);
        a6.setCustomerExtension("verify");
        a6.setType("Boolean");
        a6.setOperateType(1);
        a6.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(a6);
        
        // The model is first built locally under the package DN, and createModel then stores it
        // with the attribute list. Its returned object is what callers use.
        Model testRootModel = MDUtil.createModel(sClassName, pack.getDN() );
        testRootModel = dfcutil.getDfcIntf().createModel(testRootModel, null, attrs);
        
        return testRootModel;
    }
    
    /**
     * Returns one processor named attrName: a script component when blMVEL is true, otherwise an
     * SQL component with its own datasource. otherKey is only embedded into the generated script
     * text.
     */
    public static DataProcessorIntf createDpi(String attrName, String otherKey, boolean blMVEL )
    {
        if ( blMVEL )
        {
            T_LJavaScript t_a1 = new T_LJavaScript();
            t_a1.setName(attrName);
            // The script prints a timestamp with otherKey.attrName, prints func_test(88,
            // "func_test", ...) with the processor's own name from $This$, calls
            // ToolUtilities.sleep(5000) and returns a string carrying otherKey. For example,
            // createDpi("init", g, true) prints "This is test data = g.init".
            t_a1.setScript("import java.util.*;\n" 
                    + "import java.io.*;\n" 
                    + "import java.lang.*;\n"
                    + "//END DEFAULT IMPORT\n"
                    + "import com.telrito.common.util.*;\n"
                    + "\n"
                    + "System.out.println(ToolUtilities.time2String(System.currentTimeMillis(), true)+\"===>>> This is test data = " 
                    +  otherKey + "." + attrName + "" 
                    + "\");\n"
                    + "System.out.println(func_test(88, \"func_test\", $This$.getName()));\n"
                    + "ToolUtilities.sleep(5000);\n"
                    
                    + "return \"my test return " + otherKey + "\";", false);
            return t_a1;
        } else {
            // Queries all rows of table tmodel through $DB$. It prints the column names to
            // standard error, then each row with its values joined by commas to standard output.
            String sSqlScpt = "import java.sql.ResultSetMetaData;\n"
                    + "import com.telrito.common.util.ToolUtilities;\n"
                    + "import java.sql.ResultSet;\n"
                    + "import java.util.*;\n"
                    + "import java.io.*;\n"
                    + "import java.lang.*;\n"
                    + "\n"
                    + "//You can use $DB$ in this component to access database.\n"
                    + "//For example : $DB$.query(\"select * from table1\");\n"
                    + "//NOTICE : $DB$ is a intelligent DB connection. It will be closed and cleaned by system.\n"
                    + "\n"
                    + "//$DB$.query(String);\n"
                    + "ResultSet rs = $DB$.query(\"select * from tmodel\");\n"
                    + "ResultSetMetaData meta = rs.getMetaData();\n"
                    + "\n"
                    + "System.out.println(\"\\n ===== Column ======\");\n"
                    + "Integer i=1;\n" 
                    + "for (i=1; i<=meta.getColumnCount(); i++)\n" 
                    + "{\n" 
                    + "    System.err.print(meta.getColumnName(i) + \" , \");\n" 
                    + "}\n" 
                    + "System.out.println(\"\\n ===== Data ======\");\n" 
                    + "\n" 
                    + "while(rs.next()==true)\n" 
                    + "{\n" 
                    + "    String sLine = \"\";\n" 
                    + "    for (i=1; i<=meta.getColumnCount(); i++)\n" 
                    + "    {\n" 
                    + "        sLine += rs.getString(i) + \",\";\n" 
                    + "    }\n" 
                    + "    System.out.println(\"ROW : \" + sLine);\n" 
                    + "}\n"
                    + "\n"
                    + "System.out.println(\"END ====>>>>\"+ $This$);";
            
            // If building the datasource throws McValidationException, the trace is printed and
            // the component still receives ds as far as it was set.
            DBDatasource ds = null;
            try
            {
                ds = new DBDatasource();
                ds.setUrl("jdbc:oracle:thin:@127.0.0.1:1521:ORCL" );
                ds.setDriverClass("oracle.jdbc.driver.OracleDriver");
                ds.setUserName("dfc");
                ds.setPassword("<password>");
            } catch (McValidationException exp)
            {
                exp.printStackTrace();
            }
            
            
            // The SQL component carries the same name as the attribute it is stored under.
            T_LJavaSQL sql = new T_LJavaSQL();
            sql.setName(attrName);
            sql.setDatasource(ds);
            sql.setScript(sSqlScpt, false);
            return sql;
        }
        
    }

    /**
     * 为PSM创建任务流
     * @param periodic
     *            任务流周期
     * @param psm
     *            业务PSM
     * @throws Exception
     * @throws McException
     * @throws RemoteException 
     */
    public static DCorePool createInternalJob(DCorePeriodic periodic, ManagedData psm) throws RemoteException, McException, Exception
    {
        // Flow graph: start goes to init, which forks to action1 and action2. action1 leads to
        // verify1, action2 to verify2, and both lead to totalverify, which has no outgoing
        // transition. Each node's exe name equals a processor name that createDpi assigned.
        String sStdJob = "<processsor name=\"\" class=\"com.telrito.dfc.mgr.etl.TJob_Flow\">\n" 
                + "<input />\n"
                + "<output class=\"com.telrito.dfc.mgr.etl.DataProviderIntf\" />\n"
                + "<extends>\n" 
                + "  <flow-definition>\n" 
                + "    <start name=\"start\">\n" 
                + "      <transition option=\"\" to=\"init\" />\n" 
                + "    </start>\n" 
                + "    <fork name=\"init\">\n" 
                + "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" 
                + "        <exe name=\"init\" />\n" 
                + "      </action>\n" 
                + "      <transition option=\"\" to=\"action1\" />\n" 
                + "      <transition option=\"\" to=\"action2\" />\n" 
                + "    </fork>\n" 
                + "    <fork name=\"action1\">\n" 
                + "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" 
                + "        <exe name=\"action1\" />\n" 
                + "      </action>\n" 
                + "      <transition option=\"\" to=\"verify1\" />\n" 
                + "    </fork>\n" 
                + "    <fork name=\"action2\">\n" 
                + "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" 
                + "        <exe name=\"action2\" />\n" 
                + "      </action>\n" 
                + "      <transition option=\"\" to=\"verify2\" />\n" 
                + "    </fork>\n" 
                + "    <fork name=\"verify1\">\n" 
                + "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" 
                + "        <exe name=\"verify1\" />\n" 
                + "      </action>\n" 
                + "      <transition option=\"\" to=\"totalverify\" />\n" 
                + "    </fork>\n" 
                + "    <fork name=\"verify2\">\n" 
                + "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" 
                + "        <exe name=\"verify2\" />\n" 
                + "      </action>\n" 
                + "      <transition option=\"\" to=\"totalverify\" />\n" 
                + "    </fork>\n" 
                + "    <fork name=\"totalverify\">\n" 
                + "      <action class=\"com.telrito.dfc.mgr.etl.FlowHandlerForT\">\n" 
                + "        <exe name=\"totalverify\" />\n" 
                + "      </action>\n" 
                + "    </fork>\n" 
                + "  </flow-definition>\n" 
                + "</extends>\n" 
                + "</processsor>";
        
        // The job is created empty with the period's description, then filled by parsing the XML
        // above.
        TJob_Flow job = TJob_Flow.createEmpty_JobFlow(periodic.getDesc());
        job.parseXML(ToolUtilities.xmlString2Element(sStdJob));
        List<TJob> lstJobs = new ArrayList<TJob>();
        lstJobs.add(job);
        // The job is merged into the PSM and the PSM is saved before a pool is created from it.
        psm = PIMBase.combinJobIntoPSM(psm, lstJobs);
        dfcutil.getDfcIntf().updatePSM(psm);
        
        // 计算周期的任务流
        DCoreRoot flowRoot = dfcutil.getDfcIntf().getSystemFixedFlow(periodic);
        
        // Registers the pool under the fixed flow root of the given period, keyed by the job name.
        // testCreateData links pools under the root it fetched for the same period.
        DCorePool pool = dfcutil.getDfcIntf().createCorePoolOfPsm(flowRoot, job.getName(), psm);
        
        return pool;
    }
}
