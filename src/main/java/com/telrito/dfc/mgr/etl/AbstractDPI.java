/*
 * Base for processor nodes in a job flow: each node reads and writes its XML definition, keeps a
 * list of input result-set references, exposes an output data provider and watches a runtime
 * context for terminate and pause requests. parseXML reads the name first, then hands the input,
 * output and extends children to parseInput, parseOutput and parseXMLExtend; saveXML mirrors this
 * with saveInput, saveOutput and saveXMLExtend. excute stores the runtime context on the node so
 * that the no-argument rpc can later check it for signals. Dotted node names are split into a
 * package part and a short part by getPackageName.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.model.inf.AttributeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * ① 所有子类必须包含一个隐式的无参数的构造函数(缺省的构造函数被继承的方式)或显式定义一个无参数的构造函数
 */
public abstract class AbstractDPI implements DataProcessorIntf {
  private static final long serialVersionUID = -2720410574530036181L;
  /**
   * saveXML names its root element with XML_FLOW_DEF and writes the node name under XML_FLOW_NAME;
   * parseXML reads the name back through XML_NAME, which holds the same text.
   */
  public final static String XML_FLOW_DEF = "processsor";
  public final static String XML_FLOW_NAME = "name";
  /**
   * Created on demand by getOutputDP, so code that reads it through the getter never sees null in
   * this class.
   */
  protected DataProviderIntf m_Output = null;
  protected String m_sTClassName = "";
  protected String m_sName = "";
  protected String m_sDesc = "";
  protected File m_File = null;
  protected TRuntimeContext m_RC = null;
  /**
   * Stays null until addInputRS, parseInput or setInputRS fills it; the readers below treat null
   * as no inputs.
   */
  protected List<RSNamePaire> m_lstInputRS = null;
  protected boolean _isSave2JobXML = false;//是否是保存在job文件中(默认为否)
  protected TJob m_ParentJob = null;
  public final static String XML_NAME = "name";
  public final static String XML_INPUT = "input";
  public final static String XML_OUTPUT = "output";
  public final static String XML_EXTENDS = "extends";

  public AbstractDPI() {
  }

  /**
   * Copies the output provider by cloning it, and copies the class name, description and name; the
   * input list, runtime context and parent job are left at their defaults.
   */
  public AbstractDPI(DataProcessorIntf objOther) {
    m_Output = (DataProviderIntf) objOther.getOutputDP().clone();
    this.m_sTClassName = objOther.getTClassName();
    this.m_sDesc = objOther.getDesc();
    this.m_sName = objOther.getName();
  }

  /**
   * 推荐重写
   * 生成一个简单对象(不带任何DPResultset)
   */
  @Override
  public DataProcessorIntf createSimpleObject() {
    // Builds a new instance of the runtime class through its no-argument constructor, which is why
    // the class comment asks subclasses to keep one.
    DataProcessorIntf so = null;
    try {
      so = (DataProcessorIntf) this.getClass().newInstance();
    } catch (Throwable exp) {
      exp.printStackTrace();
      // If reflection fails, an anonymous subclass with an empty extension parser is used instead,
      // so the method still returns an object.
      so = new AbstractDPI() {
        @Override
        public void parseXMLExtend(Element extElement) throws Exception {
        }
      };
    }
    // Both paths end with this fixed name.
    so.setName("Simple AbstractDPI");
    return so;
  }

  /**
   * 如果子类中的get/set有数组类型的属性, 必须重写克隆方法
   */
  @Override
  public Object clone() {
    try {
      // The copy is made through the no-argument constructor; the output provider and the runtime
      // context are cloned, while the input list and the parent job are the same objects, so
      // adding an input through either node shows up in both.
      AbstractDPI t = (AbstractDPI) this.getClass().newInstance();
      if (this.getOutputDP() != null)
        t.setOutputDP((DataProviderIntf) this.getOutputDP().clone());
      if (m_RC != null)
        t.m_RC = m_RC.cloneNew();
      t.m_lstInputRS = this.m_lstInputRS;
      t.m_sTClassName = this.getTClassName();
      t.m_sName = this.getName();
      t.m_sDesc = this.getDesc();
      t._isSave2JobXML = this._isSave2JobXML;
      t.m_ParentJob = this.getParentJob();
      return t;
    } catch (Exception exp) {
      exp.printStackTrace();
      // On failure the runtime context is still polled: a pending terminate request throws
      // TTerminatedException here, and a pause blocks, before null is returned.
      this.rpc(m_RC);
      return null;
    }
  }

  /**
   * Called by parseXML only when an extends child is present, and always after the name, input and
   * output have been read.
   */
  @Override
  public abstract void parseXMLExtend(Element extElement) throws Exception;

  @Override
  public void setRC(TRuntimeContext RC) {
    m_RC = RC;
  }

  @Override
  public TRuntimeContext getRC() {
    return m_RC;
  }

  //每一个DPI都必须有一个输出
  public boolean isOutputBindedInput() {
    return false;
  }

  @Override
  public DataProviderIntf getOutputDP() {
    // Supplies an empty default provider on first access, so the base class never returns null
    // here.
    if (m_Output == null)
      setOutputDP(new DataProviderIntf());
    return m_Output;
  }

  @Override
  public String getName() {
    return m_sName;
  }

  @Override
  public void setName(String name) {
    m_sName = name;
  }

  @Override
  public String getDesc() {
    return m_sDesc;
  }

  @Override
  public void setDesc(String desc) {
    m_sDesc = desc;
  }

  @Override
  public String getDescription() {
    // A description that is null or only whitespace falls back to the name; for example a
    // description of "  " yields the name.
    String sDesc = this.getDesc();
    if (sDesc != null && !sDesc.trim().equals(""))
      return sDesc;
    else
      return this.getName();
  }

  @Override
  public void setSaved2JobXML(boolean blSavedLocalXML) {
    this._isSave2JobXML = blSavedLocalXML;
  }

  @Override
  public boolean isSaved2JobXML() {
    return this._isSave2JobXML;
  }

  @Override
  public void setOutputDP(DataProviderIntf dpSet) {
    this.m_Output = dpSet;
  }

  @Override
  public String toString() {
    // Prints the name alone when the description matches it, which includes the case of a blank
    // description; with name "a.b" and description "Load" it prints "Load(a.b)".
    if (this.getDescription() == null || ToolUtilities.compareString(this.getDescription(), this.getName()) == 0)
      return this.getName();
    else
      return this.getDescription() + "(" + this.getName() + ")";
  }

  @Override
  public String getTClassName() {
    return m_sTClassName;
  }

  @Override
  public void setTClassName(String tClassName) {
    this.m_sTClassName = tClassName;
  }

  @Override
  public TJob getParentJob() {
    return m_ParentJob;
  }

  @Override
  public void setParentJob(TJob ownerJob) {
    this.m_ParentJob = ownerJob;
  }

  @Override
  public void parseXML(Element xmlRootElement) throws TConfigException {
    try {
      // The name is set before the other parts are read, so a failure later on is reported under
      // the new name.
      String eleName = xmlRootElement.attributeValue(XML_NAME);
      Element eleInput = xmlRootElement.element(XML_INPUT);
      Element eleOutput = xmlRootElement.element(XML_OUTPUT);
      Element eleExtend = xmlRootElement.element(XML_EXTENDS);

      if (eleName != null) {
        this.setName(eleName);
      }
      if (eleInput != null) {
        parseInput(eleInput);
      }
      if (eleOutput != null) {
        parseOutput(eleOutput);
      }
      if (eleExtend != null) {
        this.parseXMLExtend(eleExtend);
      }
    } catch (Exception exp) {
      // Any failure, including one from a subclass's parseXMLExtend, is wrapped with the current
      // node name.
      throw new TConfigException(this.getName(), exp);
    }
  }

  @Override
  public Element saveXML() throws Exception {
    DocumentFactory doc = DocumentFactory.getInstance();
    Element exe = doc.createElement(AbstractDPI.XML_FLOW_DEF);

    exe.addAttribute(AbstractDPI.XML_FLOW_NAME, getName());
    exe.addAttribute("class", this.getClass().getName());
    // The description is written only when it is not blank and differs from the name, so a node
    // whose description falls back to its name writes no desc attribute.
    if (getDescription() != null && !getDescription().trim().equals("") && ToolUtilities.compareString(getName(), getDescription()) != 0)
      exe.addAttribute("desc", getDescription());

    // saveInput always returns an element, possibly empty, so the input child is always present,
    // while output and extends are added only when non-null.
    Element input = this.saveInput();
    exe.add(input);

    Element output = this.saveOutput();

    if (output != null)
      exe.add(output);

    Element extend = this.saveXMLExtend();

    if (extend != null)
      exe.add(extend);

    return exe;
  }

  @Override
  public synchronized void addInputRS(RSNamePaire rsName) {
    // Duplicates are not checked; adding the same pair twice stores it twice.
    if (m_lstInputRS == null) {
      m_lstInputRS = new ArrayList<RSNamePaire>();
    }
    m_lstInputRS.add(rsName);
  }

  public synchronized void deleteInputRS(RSNamePaire deleteRSNamePaire) {
    if (m_lstInputRS == null || m_lstInputRS.size() < 1)
      return;

    for (int i = 0; i < m_lstInputRS.size(); i++) {
      RSNamePaire aRSNamePaire = m_lstInputRS.get(i);
      // An entry is removed when both its DP name and its RS name equal those of the argument.
      if (aRSNamePaire.getDPName().equals(deleteRSNamePaire.getDPName()) && aRSNamePaire.getRSName().equals(deleteRSNamePaire.getRSName())) {
        m_lstInputRS.remove(i);
      }
    }
  }

  public synchronized void setInputRS(List<RSNamePaire> inputRSList) {
    // The caller's list is stored as is, not copied.
    m_lstInputRS = inputRSList;
  }

  @Override
  public List<RSNamePaire> getInputRSList() {
    return m_lstInputRS;
  }

  @Override
  public RSNamePaire getInputRS(String sDPName, String sRsName) {
    // Linear search with compareString on both names; the first matching pair is returned, or null
    // when none matches.
    if (m_lstInputRS == null)
      return null;

    Iterator<RSNamePaire> it = m_lstInputRS.iterator();
    while (it.hasNext()) {
      RSNamePaire rsName = it.next();
      if (ToolUtilities.compareString(rsName.getDPName(), sDPName) == 0 && ToolUtilities.compareString(rsName.getRSName(), sRsName) == 0)
        return rsName;
    }

    return null;
  }

  @Override
  public void parseInput(Element inputElement) throws Exception {
    if (inputElement == null)
      return;
    List<Element> lstChild = inputElement.elements();
    for (Element ele : lstChild) {
      // Only DP children are read; a DP without a name attribute is skipped, and so is any RS
      // child without a name. For example, a DP named d1 holding RS r1 and an RS with no name adds
      // just the pair (d1, r1).
      if (ToolUtilities.compareString(ele.getName(), "DP", true) != 0)
        continue;
      String sDPName = ele.attributeValue("name");
      if (sDPName == null)
        continue;
      List<Element> lstRS = ele.elements("RS");
      for (Element eleRS : lstRS) {
        String sRSName = eleRS.attributeValue("name");
        if (sRSName != null) {
          this.addInputRS(new RSNamePaire(sDPName, sRSName));
        }
      }
    }
  }

  /**
   * Groups the pairs by DP name into one DP element each; for pairs (d1,r1),(d2,r2),(d1,r3) it
   * writes DP d1 holding r1 and r3, and DP d2 holding r2.
   */
  private Element saveInput() {
    DocumentFactory doc = DocumentFactory.getInstance();
    Element input = doc.createElement(AbstractDPI.XML_INPUT);

    Map<String, Element> m_dpName_element = new HashMap<String, Element>();

    if (m_lstInputRS == null || m_lstInputRS.isEmpty())
      return input;
    for (int i = 0; i < m_lstInputRS.size(); i++) {
      String dpName = m_lstInputRS.get(i).getDPName();
      String rsName = m_lstInputRS.get(i).getRSName();
      if (!m_dpName_element.containsKey(dpName)) {
        Element dp = doc.createElement("DP");
        dp.addAttribute("name", dpName);

        m_dpName_element.put(dpName, dp);
      }

      Element rs = doc.createElement("RS");
      rs.addAttribute("name", rsName);

      m_dpName_element.get(dpName).add(rs);
    }

    // The DP elements come from a HashMap, so their order need not follow the list, while RS order
    // inside one DP does.
    Iterator<String> iDpName = m_dpName_element.keySet().iterator();

    while (iDpName.hasNext()) {
      input.add(m_dpName_element.get(iDpName.next()));
    }
    return input;
  }

  /**
   * 使用当前RC检查退出和暂停信号
   */
  public void rpc() {
    // Uses the context stored by setRC or excute; with no context stored both checks do nothing.
    rpc(this.getRC());
  }

  /**
   * 检查退出和暂停信号
   */
  @Override
  public void rpc(TRuntimeContext RC) {
    // Termination is checked before the pause, so a terminate request made while this call is
    // paused is noticed only at the next rpc.
    checkTerminate(RC);
    checkPause(RC);
  }

  /**
   * 检查退出信号
   */
  @Override
  public void checkTerminate(TRuntimeContext RC) {
    if (RC != null && RC.hasRPC() && RC.getRPC().isTryTerminate()) {
      // TTerminatedException is thrown without a throws clause, so it is unchecked and passes up
      // through the processor's callers.
      throw new TTerminatedException(this.getDescription());
    }
  }

  /**
   * 检查暂停信号
   */
  @Override
  public void checkPause(TRuntimeContext RC) {
    try {
      if (RC != null && RC.hasRPC()) {
        boolean blFirstPause = true;
        // Polls the pause flag every 100 ms; the status text naming this node, its inputs, output
        // result sets and context is built and published only once, on the first loop.
        while (RC.getRPC().isTryPause()) {
          if (blFirstPause) {
            String sInfo = "<" + SrvRes.getString("Running Object") + ">: " + this.getDescription() + "(" + this.getName() + ")";
            //可能会因为环境问题多层实现的原因带来无法预料的异常
            try {
              sInfo = sInfo + "\n<" + SrvRes.getString("Input") + "> : " + this.getInputRSList();
              sInfo = sInfo + "\n<" + SrvRes.getString("Output") + "> : " + (this.getOutputDP() == null ? "" : this.getOutputDP().getAllRsName());
              sInfo = sInfo + "\n<" + SrvRes.getString("Runtime context") + "> : " + this.getRC();
            } catch (Throwable e) {

            }
            RC.getRPC().setRuntimeData(sInfo);
            blFirstPause = false;
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
          }
        }
        // Runs whenever the context has an RPC, even if no pause happened.
        RC.getRPC().removeCurrentThread();
      }
    } catch (Throwable e) {
      //可能会因为环境问题多层实现的原因带来无法预料的异常
    }
  }

  /**
   * Writes the provider's class, then one CMD element per command, holding a comment and a func
   * element (optional return, then params) for each function, then one DPResultSet element per
   * result set, carrying its metadata XML.
   */
  protected Element saveOutput() throws Exception {
    DocumentFactory doc = DocumentFactory.getInstance();
    Element eleOut = doc.createElement(AbstractDPI.XML_OUTPUT);
    DataProviderIntf dp = this.getOutputDP();
    if (dp == null) {
      return eleOut;
    }

    eleOut.addAttribute("class", dp.getClass().getName());
    Map<String, CMDConfig> mapCmd = dp.getMapCommand();
    Iterator<CMDConfig> itCmd = mapCmd.values().iterator();
    while (itCmd.hasNext()) {
      CMDConfig cmdConf = itCmd.next();
      Element eleCmd = doc.createElement("CMD");
      eleCmd.addAttribute("name", cmdConf.getName());
      eleCmd.addAttribute("func", cmdConf.getFuncName());

      Iterator<FuncConfig> itFunc = cmdConf.getListFuncs().iterator();
      while (itFunc.hasNext()) {
        FuncConfig funConf = itFunc.next();
        Element eleFunc = doc.createElement("func");
        if (funConf.getReturnClass() != null) {
          Element eleReturn = doc.createElement("return");
          eleReturn.addAttribute("class", funConf.getReturnClass().getParamClass());
          eleFunc.add(eleReturn);
        }

        if (!funConf.getListParams().isEmpty()) {
          Iterator<FuncConfig.FuncParam> itParam = funConf.getListParams().iterator();
          while (itParam.hasNext()) {
            FuncConfig.FuncParam param = itParam.next();
            Element eleParam = doc.createElement("param");
            eleParam.addAttribute("name", param.getParamName());
            eleParam.addAttribute("class", param.getParamClass());
            eleFunc.add(eleParam);
          }
        }

        eleCmd.add(doc.createComment(funConf.toSimpleString()));
        eleCmd.add(eleFunc);
      }
      eleOut.add(eleCmd);
    }

    Collection<DPResultSet> lstAllRs = dp.getAllResultset();
    Iterator<DPResultSet> itRs = lstAllRs.iterator();
    while (itRs.hasNext()) {
      DPResultSet rs = itRs.next();
      DPResultSetMeta meta = rs.getMeta();
      // The metadata is turned into an XML string and parsed back into an element so it can be
      // nested under the result-set element.
      String sXml = DPResultSetMeta.moi2Xml(meta);
      Element eleMeta = ToolUtilities.xmlString2Element(sXml);
      Element eleRS = doc.createElement("DPResultSet");
      eleRS.addAttribute("class", rs.getClass().getName());
      if (rs.getMeta().getMetaType() != null)
        eleRS.addAttribute("meta_type", rs.getMeta().getMetaType());
      eleRS.add(eleMeta);
      eleOut.add(eleRS);
    }
    return eleOut;
  }

  /**
   * 抽象的执行接口，子类必须执行相关操作
   */
  @Override
  public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
    // A missing context is replaced by a new one, and the node registers itself in it under
    // "$This$" before storing it, so later rpc calls and code holding the context can reach it.
    if (RC == null)
      RC = new TRuntimeContext();
    RC.putParam("$This$", this);
    this.setRC(RC);
    //Subclass operation
    DataProviderIntf dp = this.getOutputDP();

    //returns new empty object by default
    return dp;
  }

  @Override
  public void parseOutput(Element outputElement) throws Exception {
    // In this class loadDPConfig returns null, so a new empty provider is created; either way the
    // provider is owned by this node.
    DataProviderIntf dp = loadDPConfig(outputElement);
    if (dp == null) {
      //default
      dp = new DataProviderIntf();
    }
    if (dp != null) {
      dp.setOwner(this);
      this.setOutputDP(dp);
    }
  }

  /**
   * Subclasses need to be overloaded.
   */
  public static DataProviderIntf loadDPConfig(Element dpElement) throws Exception {
    return null;
  }

  /**
   * Name and func attributes must be non-blank or an exception is thrown; each func child becomes
   * a function config carrying the command's func name, an optional return type and its params.
   */
  public static CMDConfig loadDPCmdConfig(Element eleCmd) throws Exception {
    CMDConfig conf = new CMDConfig();
    conf.setName(eleCmd.attributeValue("name"));
    if (conf.getName() == null || conf.getName().trim().equals("")) {
      throw new Exception("Name of command can't be null");
    }

    conf.setFuncName(eleCmd.attributeValue("func"));
    if (conf.getFuncName() == null || conf.getFuncName().trim().equals("")) {
      throw new Exception("Name of function can't be null");
    }

    List<Element> lstFuncs = eleCmd.elements("func");
    for (Element eleFunc : lstFuncs) {
      FuncConfig funConf = new FuncConfig();
      funConf.setFuncName(conf.getFuncName());
      Element eleReturn = eleFunc.element("return");
      funConf.setReturnClass(loadDPCmdParam(eleReturn));

      List<Element> lstParams = eleFunc.elements("param");
      for (Element ele : lstParams) {
        FuncConfig.FuncParam param = loadDPCmdParam(ele);
        // A return element may be absent, but each param element has to produce a parameter.
        if (param == null)
          throw new Exception("Input parameter of command sould not be null");
        funConf.addParam(param);
      }

      conf.addFunction(funConf);
    }

    return conf;
  }

  /**
   * A missing element gives null; the class attribute is required and trimmed, and any class that
   * ToolUtilities does not treat as a simple data type must load through FuncParam's class loader.
   * The name attribute may be null.
   */
  public static FuncConfig.FuncParam loadDPCmdParam(Element eleParam) throws Exception {
    if (eleParam == null) {
      return null;
    }
    String sName = eleParam.attributeValue("name");
    String sClass = eleParam.attributeValue("class");
    if (sClass == null || sClass.trim().equals("")) {
      throw new Exception("Class name of command Parameter can't be null");
    }
    sClass = sClass.trim();
    if (!ToolUtilities.isSimpleDataType(sClass)) {
      Class<?> cls = null;
      try {
        cls = FuncConfig.FuncParam.class.getClassLoader().loadClass(sClass);
      } catch (Throwable e) {

      }
      if (cls == null) {
        throw new Exception("Can't load command paremter class : " + sClass);
      }
    }
    FuncConfig.FuncParam param = new FuncConfig.FuncParam(sName, sClass);
    return param;
  }

  /**
   * Subclasses need to be overloaded
   */
  public static DPResultSet loadDPResultSetConf(Element resElement) throws Exception {
    return null;
  }

  public static AttributeType loadDPMetaAttribute(Element eleAttr) throws Exception {
    String sClass = "";
    String sLength = "";
    String sOpType = "";
    String sModifiable = "";
    boolean bModifiable = true;
    String sNull = "";
    boolean blNull = false;

    // Name and class attributes are required; when either is missing the exception message
    // includes the element's text.
    String sName = eleAttr.attributeValue("name");
    if (sName == null) {
      throw new Exception("Name of attribute must be defined. Element:'" + eleAttr.getText());
    }

    String sType = eleAttr.attributeValue("type");
    sClass = eleAttr.attributeValue("class");
    if (sClass == null) {
      throw new Exception("Class of attribute must be defined. Element:'" + eleAttr.getText());
    }

    sLength = eleAttr.attributeValue("length");

    // The attribute is built from the element's name with the fixed type, class and size arguments
    // shown.
    AttributeType attrType = new AttributeType(sName, null, "String", String.class, 0, 32, true, 1, AttributeType.s_ATYPE_CREATE_READ);

    return attrType;
  }

  @Override
  public void clear() {
  }

  /**
   * 子类重写改函数
   */
  @Override
  public Element saveXMLExtend() {
    // Returns null here, so saveXML adds no extends element unless a subclass supplies one.
    return null;
  }

  @Override
  public String getPackage() {
    // Both parts come from splitting the current name at its last dot.
    return AbstractDPI.getPackageName(this.getName())[0];
  }

  @Override
  public String getShortName() {
    return AbstractDPI.getPackageName(this.getName())[1];
  }

  @Override
  public void setPackage(String sPackage) {
    // Replaces everything before the last dot; name "a.b.c" with package "x" becomes "x.c", and an
    // empty package gives ".c".
    setName(sPackage + "." + this.getShortName());
  }

  /**
   * 将全名拆分为包名和短名
   */
  public static String[] getPackageName(String sFullName) {
    // Splits at the last dot after trimming: "asdf.test.aksdfk" gives ["asdf.test", "aksdfk"],
    // "abc" gives ["", "abc"], null gives ["", ""] and "a." gives ["a", ""].
    if (sFullName == null)
      sFullName = "";
    else
      sFullName = sFullName.trim();
    String[] s = new String[2];
    int iPos = sFullName.lastIndexOf(".");
    if (iPos < 0) {
      s[0] = "";
      s[1] = sFullName;
    } else {
      s[0] = sFullName.substring(0, iPos);
      s[1] = sFullName.substring(iPos + 1);
    }

    return s;
  }

  @Override
  public void syslog(String sInfo, int iLevel) {
    // Uses the message as its own detail; the other overloads are empty here, so logging does
    // nothing unless a subclass overrides them.
    this.syslog(sInfo, sInfo, iLevel);
  }

  @Override
  public void syslog(String sInfo, String sDetail, int lev) {

  }

  @Override
  public void syslog(String sInfo, String sDetail, Throwable exp, int lev) {

  }

  @Override
  public void syslog(String sInfo, Throwable exp, int lev) {

  }

  public TJob getParent() {
    // Returns null regardless of the parent job set through setParentJob.
    return null;
  }

  @Override
  public boolean verifyName() {
    return verifyName(getName());
  }

  /**
   * 包名/类名中的各字符段的规则验证
   */
  public static boolean verifyName(String sName) {
    // Accepts 2 to 128 characters from the class in the pattern; "ab" passes, while "a" and "a.b"
    // fail, so a dotted full name fails as a whole.
    if (sName == null)
      return false;
    try {
      String regex = "^[a-zA-Z0-9\u4e00-\u9fa5|_]{2,128}+$";
      return sName.matches(regex);
    } catch (Throwable thr) {
      return false;
    }
  }

  @Override
  public void destroySelf() {
    ;
  }

  public static void main(String[] args) {
    String[] spair = getPackageName("asdf.test.aksdfk");
    System.out.print(spair);
  }
}
