/*
 * Populates a DFC server with bulk test data and scheduled flows. main recreates twenty models in
 * the default package through createTestModel and fills each with twenty PSM objects. The
 * script-like attributes of each PSM hold serialized script components from createDpi. main then
 * creates two hundred scheduled flows, and for each flow createInternalJob merges a fixed
 * fork/transition job into every PSM and returns a core pool, with successive pools linked by
 * relations. The attribute names in createTestModel match the exe names in the job XML and the
 * attribute keys main sets, so renaming one side means renaming all three.
 */
package test.dfc.DataSimulate;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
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
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.physical.DBDatasource;

public class TestCreateSchedulFlow
{
    /**
     * Package that holds the generated classes; main looks models up as sDftPkg + "." + class
     * name.
     */
    static String sDftPkg = "com.telrito.dfc.mda";

    /**
     * Prefix for generated class names; main appends _0 through _19.
     */
    static String sDftRootClassName = "TestPIM";

    static String sDftRootFullClassName = sDftPkg + "." + sDftRootClassName;

    /**
     * Defines a model class named sClassName in package sDftPkg with eight String read-write
     * attributes, creates it on the server, and returns the server's model. Attributes marked with
     * the customer extension "action" or "verify" are the ones the job XML in createInternalJob
     * runs by name.
     */
    public static Model createTestModel(String sClassName) throws RemoteException, McException, Exception
    {
        com.telrito.model.inf.model.Package pack = dfcutil.getDfcIntf().getPackageByName(sDftPkg);
        Model testRootModel = dfcutil.getDfcIntf().getPIMRootModel();

        //创建一些属性
        List<Attribute> attrs = new LinkedList<Attribute>();

        // MyName is the only attribute given a maximum, 256; main fills it with a per-row value.
        Attribute myName = new Attribute();
        myName.setName("MyName");
        myName.setLable("测试啊");
        myName.setCustomerExtension("");
        myName.setType("String");
        myName.setMax("256");
        myName.setOperateType(1);
        myName.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(myName);

        // currentValue is marked "dynamic" rather than "action" or "verify", and it is not a node
        // in the job flow.
        Attribute currentValue = new Attribute();
        currentValue.setName("currentValue");
        currentValue.setLable("参考值");
        currentValue.setCustomerExtension(true);
        currentValue.setCustomerExtension("dynamic");
        currentValue.setType("String");
        currentValue.setOperateType(1);
        currentValue.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(currentValue);

        // init, action1, action2 and the three verify attributes share the same setup apart from
        // name, label and their action or verify marker.
        Attribute init = new Attribute();
        init.setName("init");
        init.setLable("初始化");
        init.setCustomerExtension(true);
        init.setCustomerExtension("action");
        init.setType("String");
        init.setOperateType(1);
        init.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(init);

        Attribute action1 = new Attribute();
        action1.setName("action1");
        action1.setLable("动作1");
        action1.setCustomerExtension(true);
        action1.setCustomerExtension("action");
        action1.setType("String");
        action1.setOperateType(1);
        action1.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(action1);

        Attribute action2 = new Attribute();
        action2.setName("action2");
        action2.setLable("动作2");
        action2.setCustomerExtension(true);
        action2.setCustomerExtension("action");
        action2.setType("String");
        action2.setOperateType(1);
        action2.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(action2);

        Attribute verify1 = new Attribute();
        verify1.setName("verify1");
        verify1.setLable("校验动作1");
        verify1.setCustomerExtension(true);
        verify1.setCustomerExtension("verify");
        verify1.setType("String");
        verify1.setOperateType(1);
        verify1.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(verify1);

        Attribute verify2 = new Attribute();
        verify2.setName("verify2");
        verify2.setLable("校验动作2");
        verify2.setCustomerExtension(true);
        verify2.setCustomerExtension("verify");
        verify2.setType("String");
        verify2.setOperateType(1);
        verify2.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(verify2);

        // The name is lower-case totalverify, matching the exe name in createInternalJob's XML and
        // the key main sets.
        Attribute totalVerify = new Attribute();
        totalVerify.setName("totalverify");
        totalVerify.setLable("总校验");
        totalVerify.setCustomerExtension(true);
        totalVerify.setCustomerExtension("verify");
        totalVerify.setType("String");
        totalVerify.setOperateType(1);
        totalVerify.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
        attrs.add(totalVerify);

        //创建一个类
        testRootModel = MDUtil.createModel(sClassName, pack.getDN());

        //真正创建一个类
        testRootModel = dfcutil.getDfcIntf().createModel(testRootModel, null, attrs);

        return testRootModel;
    }

    /***
     生成一个脚本组件：blMVEL 为 true 时是普通脚本，否则是查询数据库的脚本
     */
    public static DataProcessorIntf createDpi(String attrName, String otherKey, boolean blMVEL)
    {

        // The script embeds otherKey and attrName as literal text, so each trace names the PSM
        // guid and attribute that ran it. $This$ and $ALL_PARAMS$ are left in the text for the
        // script engine, and each run sleeps about one second before returning a string naming the
        // guid.
        if (blMVEL == true)
        {
            T_LJavaScript t_a1 = new T_LJavaScript();
            t_a1.setName(attrName);
            t_a1.setScript("import java.util.*;\nimport java.io.*;\nimport java.lang.*;\n//END DEFAULT IMPORT\nimport com.telrito.common.util.*;\n\ntrace(ToolUtilities.time2String(System.currentTimeMillis(), true)+\"===>>> This is test data = " + otherKey + "." + attrName + "\");\ntrace(func_test(88, \"func_test\", $This$.getName()));\ntrace(\"$ALL_PARAMS$ = \" + $ALL_PARAMS$.size());\nToolUtilities.sleep(1000);\nreturn \"my test return " + otherKey + "\";", false);
            return t_a1;
        }
        else
        {
            //测试数据库
            String sSqlScpt =
                "import java.sql.ResultSetMetaData;\nimport com.telrito.common.util.ToolUtilities;\nimport java.sql.ResultSet;\nimport java.util.*;\nimport java.io.*;\nimport java.lang.*;\n\n//You can use $DB$ in this component to access database.\n//For example : $DB$.query(\"select * from table1\");\n//NOTICE : $DB$ is a intelligent DB connection. It will be closed and cleaned by system.\n\n" +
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
                    "trace(\"END ====>>>>\"+ $This$);";

            DBDatasource ds = null;
            try
            {
                ds = new DBDatasource();
                ds.setUrl("jdbc:oracle:thin:@127.0.0.1:1521:ORCL");
                ds.setDriverClass("oracle.jdbc.driver.OracleDriver");
                ds.setUserName("dfc");
                ds.setPassword("<db-password>");
            }
            catch (McValidationException exp)
            {
                exp.printStackTrace();
            }

            // The database component is bound to the environment datasource named db. Its script
            // traces the column names of tmodel and then each row as comma-joined values.
            T_LJavaEnvDB sql = new T_LJavaEnvDB();
            sql.setName(attrName);
            sql.setEnvDS("db");
            sql.setScript(sSqlScpt, false);
            return sql;
        }
    }

    /**
     * Attaches one job flow to a PSM and creates a core pool for it inside flow. The XML runs
     * start to init, then init forks to action1 and action2, each goes on to its verify node, and
     * both verify nodes lead to totalverify. Each node's exe name is the name of a PSM attribute
     * that main fills with a script component.
     */
    public static DCorePool createInternalJob(DCoreRoot flow, ManagedData psm) throws RemoteException, McException, Exception
    {
        String sStdJob =
            "<processsor name=\"\" class=\"com.telrito.dfc.mgr.etl.TJob_Flow\">\n" +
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

        // The job is built empty from the flow's name and then filled from the XML; its resulting
        // name is what createCorePoolOfPsm receives below.
        TJob_Flow job = TJob_Flow.createEmpty_JobFlow(flow.getName());
        job.parseXML(ToolUtilities.xmlString2Element(sStdJob));

        List<TJob> lstJobs = new ArrayList<TJob>();
        lstJobs.add(job);

        // combinJobIntoPSM returns the updated PSM, which is saved before the pool is created from
        // the same object.
        psm = PIMBase.combinJobIntoPSM(psm, lstJobs);
        dfcutil.getDfcIntf().updatePSM(psm);

        // The pool is created under flow for the job's name using the saved PSM, and main uses its
        // RDN to chain relations.
        return dfcutil.getDfcIntf().createCorePoolOfPsm(flow, job.getName(), psm);
    }

    public static void main(String[] args)
    {
        Initer.init();
        CNClientUtil.useServerOfSettings();
        try
        {
            // First server round trip; its result is discarded, and a failure is only printed
            // before the run continues.
            dfcutil.getDfcIntf().getServerAgentProportion();
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }

        // These counts give 20 × 20 = 400 PSMs and 200 flows, so createInternalJob runs 200 × 400
        // = 80,000 times, each time with a PSM update and a pool creation.
        int iPimCount = 20;
        int iPsmPerPim = 20;
        int iFlowCount = 200;

        try
        {
            //创建初始内容
            {
                List<ManagedData> lstPsm = new ArrayList<ManagedData>();
                PIMRoot rootMo = dfcutil.getDfcIntf().getPIMRoot();
                for (int m = 0; m < iPimCount; m++)
                {
                    // Class names run from TestPIM_0 to TestPIM_19, looked up next under sDftPkg.
                    String sClassName = sDftRootClassName + "_" + m;

                    System.out.print("\nBegin delete model " + sClassName + "  ...  ... ");
                    // An existing model with the same class name is deleted first. testRootModel
                    // is null on both paths afterwards, so createTestModel always runs and each
                    // run starts from a fresh class.
                    Model testRootModel = dfcutil.getDfcIntf().getModelByClassName(sDftPkg + "." + sClassName);
                    if (testRootModel != null)
                    {
                        dfcutil.getDfcIntf().deleteModel(testRootModel);
                        testRootModel = null;
                    }
                    System.out.print("OK\n");

                    System.out.print("\nBegin create data ");
                    if (testRootModel == null)
                    {
                        testRootModel = createTestModel(sClassName);
                    }

                    //准备创建数据
                    DCorePool last = null;
                    for (int i = 0; i < iPsmPerPim; i++)
                    {
                        // Each PSM is a new object of the fresh model, parented under the PIM
                        // root's RDN.
                        MDBase psm = dfcutil.getDfcIntf().newMoByModel(testRootModel);
                        psm.setPDN(rootMo.getRDN());
                        // The guid combines model index m and row index i, and it is also embedded
                        // in every script component so that traces name their PSM.
                        String guid = "GUID_" + m + "_" + ToolUtilities.oneInt2ThreeChar(i);
                        psm.setAttribute("guid", guid);
                        psm.setAttribute("MyName", "MyName" + ToolUtilities.oneInt2ThreeChar(i));
                        psm.setAttribute("env", "env_test");

                        // Each script attribute stores the XML text of a component from createDpi.
                        // All of them use the plain script except totalverify, which gets the
                        // database-query component.
                        psm.setAttribute("currentValue", ToolUtilities.xmlElement2String(createDpi("currentValue", guid, true).saveXML()));
                        psm.setAttribute("init", ToolUtilities.xmlElement2String(createDpi("init", guid, true).saveXML()));
                        psm.setAttribute("action1", ToolUtilities.xmlElement2String(createDpi("action1", guid, true).saveXML()));
                        psm.setAttribute("action2", ToolUtilities.xmlElement2String(createDpi("action2", guid, true).saveXML()));
                        psm.setAttribute("verify1", ToolUtilities.xmlElement2String(createDpi("verify1", guid, true).saveXML()));
                        psm.setAttribute("verify2", ToolUtilities.xmlElement2String(createDpi("verify2", guid, true).saveXML()));
                        psm.setAttribute("totalverify", ToolUtilities.xmlElement2String(createDpi("totalverify", guid, false).saveXML()));

                        // The object returned by createPSM replaces the local one, and that
                        // returned PSM is what later flows merge jobs into.
                        psm = (MDBase)dfcutil.getDfcIntf().createPSM(psm);
                        lstPsm.add(psm);

                        // With 20 PSMs per model only i == 0 meets this test, so each model's
                        // progress dots start on a new line.
                        if (i % 80 == 0)
                        {
                            System.out.print("\n");
                        }
                        System.out.print(".");
                    }
                    System.out.print("\nCreated PSM Model" + sClassName);

                }

                //生成每一个节点的流程
                for (int i = 0; i < iFlowCount; i++)
                {
                    // Each flow is created on the server first, and the returned object is the one
                    // passed to createInternalJob.
                    ScheduledFlow flow = new ScheduledFlow();
                    flow.setName("UnitTestSchedulFlow_" + i);
                    flow = dfcutil.getDfcIntf().createScheduledFlow(flow);

                    DCorePool last = null;
                    // Every flow gets one pool per PSM across all models, in creation order.
                    for (ManagedData psm : lstPsm)
                    {
                        DCorePool pool = createInternalJob(flow, psm);

                        // A relation links the new pool to the previous one whenever last was
                        // kept. For flows whose index is a multiple of 20 (0, 20, … 180), last
                        // stays null, so those flows get no relations.
                        if (last != null)
                        {
                            dfcutil.getDfcIntf().createDCoreRelation(flow, pool.getRDN(), last.getRDN());
                        }

                        //每20个停一下
                        if (i % 20 == 0)
                        {
                            last = null;
                        }
                        else
                        {
                            last = pool;
                        }
                    }

                }

            }

        }
        catch (Exception exp2)
        {
            exp2.printStackTrace();
        }
        // Exits with status 0 even when the data phase failed and its exception was only printed.
        System.exit(0);

    }
}
