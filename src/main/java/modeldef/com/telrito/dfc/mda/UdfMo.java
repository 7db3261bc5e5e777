/*
 * Model-object type for a SQL user-defined function kept inside a UDF library. Its label, package,
 * comma-separated SQL types, JSON-encoded code and arguments, description, return type and
 * compile-error count are stored as attributes of the model object. Typed getters and setters
 * convert between these stored strings and lists, using Gson for code entries and json-lib for
 * arguments. The document builders getDoc, getBriefDoc and toInfo read back through those getters.
 * The attribute table, parent relationship and unique index are built once into static fields
 * under the inherited lock_. Names are checked as Java class names before being set, since the
 * name also forms the main class name.
 */
package modeldef.com.telrito.dfc.mda;

import com.google.common.reflect.TypeToken;
import com.telrito.common.util.GsonUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.mgr.SqlUdfCode;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.UdfParam;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.NamedMO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class UdfMo extends NamedMO {

    private static final long serialVersionUID = -6647274817981133853L;

    public final static String attr_Package = "package";
    public final static String attr_Label = "label";
    public final static String attr_UdfType = "udfType";
    public final static String attr_Code = "code";
    public final static String attr_Desc = "desc";
    public final static String attr_CompileError = "compileError";
    public final static String attr_ReturnType = "returnType";
    public final static String attr_Arguments = "arguments";
    public final static String attr_Type = "fbomType";

    public UdfMo() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(UdfMo.class));
    }

    public UdfMo(String className) throws McValidationException {
        super(className);
    }

    public boolean isCacheForever() {
        return true;
    }

    /**
     * Shared by all UdfMo instances and filled on the first getAttributeNameTypes call.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Starts from the parent's local attribute table and adds the UDF attributes to
                // it.
                nameTypesMap = super.getLoaclAttributeNameTypes();
                try {

                    AttributeType attrName = new AttributeType("name", "", "String", String.class, "1", "150", false, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    attrName.setLable(SrvRes.getString("Name"));
                    nameTypesMap.put("name", attrName);

                    AttributeType attrLabel = new AttributeType(attr_Label, "", "String", String.class, "1", "150", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    attrLabel.setLable(SrvRes.getString("Label"));
                    nameTypesMap.put(attr_Label, attrLabel);

                    AttributeType attrUdfType = new AttributeType(attr_UdfType, "", "String", String.class, "1", "150", true,
                            1, AttributeType.s_ATYPE_READ_WRITE);
                    attrUdfType.setLable(SrvRes.getString("Sql Udf Type"));
                    nameTypesMap.put(attr_UdfType, attrUdfType);

                    // Defaults to "0", which getCompileErrorCount reads as no errors.
                    nameTypesMap.put(attr_CompileError, new AttributeType(attr_CompileError, "0", "Integer", Integer.class, null,
                            null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

                    AttributeType attrPackage = new AttributeType(attr_Package, "", "String", String.class, "0", "2048", true,
                            1, AttributeType.s_ATYPE_READ_WRITE);
                    attrPackage.setLable(SrvRes.getString("Package"));
                    nameTypesMap.put(attr_Package, attrPackage);

                    // Unlike most other string attributes here, code passes null for the two
                    // values after String.class; it holds the JSON produced by setCodes.
                    AttributeType attrValue = new AttributeType(attr_Code, "", "String", String.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    attrValue.setLable(SrvRes.getString("Code"));
                    nameTypesMap.put(attr_Code, attrValue);

                    AttributeType attrDesc = new AttributeType(attr_Desc, "", "String", String.class, "1", "3999", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    attrDesc.setLable(SrvRes.getString("Description"));
                    nameTypesMap.put(attr_Desc, attrDesc);

                    AttributeType attrRetType = new AttributeType(attr_ReturnType, "", "String", String.class, "1", "150", true,
                            1, AttributeType.s_ATYPE_READ_WRITE);
                    attrRetType.setLable(SrvRes.getString("Return Type"));
                    nameTypesMap.put(attr_ReturnType, attrRetType);

                    AttributeType attrArguments = new AttributeType(attr_Arguments, "", "String", String.class, "1", "2048",
                            true, 1, AttributeType.s_ATYPE_READ_WRITE);
                    attrArguments.setLable(SrvRes.getString("Arguments"));
                    nameTypesMap.put(attr_Arguments, attrArguments);

                } catch (McValidationException e) {
                    // A failed definition prints its stack trace and ends the process with status
                    // 2.
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }

    @Override
    public void setName(String aName) throws McValidationException {
        // Validation runs before the parent stores the name, so an invalid name leaves the current
        // name unchanged.
        verifyName(aName);
        super.setName(aName);
    }

    public String getLabel() {
        return getAttribute(attr_Label).toString();
    }

    public void setLabel(String label) throws McValidationException {
        setAttribute(attr_Label, label);
    }

    /**
     * getUdfType ,SQL函数类型，以逗号分隔存储
     */
    public String[] getUdfType() {
        // Example: a stored 'a,b' gives [a, b]; an empty value gives an empty array rather than an
        // array holding one empty string.
        String sUdfType = getAttribute(attr_UdfType).toString();
        if (ToolUtilities.isStringEmpty(sUdfType)) {
            return new String[] {};
        }
        return sUdfType.split(",");
    }

    /**
     * setUdfType ,SQL函数类型，以逗号分隔存储
     */
    public void setUdfType(List<String> udfType) throws McValidationException {
        // Commons-lang join turns [a, b] into 'a,b'; a null list yields null.
        String sUdfType = StringUtils.join(udfType, ',');
        setAttribute(attr_UdfType, sUdfType);
    }

    /**
     * 包名
     */
    public String getCodePackage() {
        return getAttribute(attr_Package).toString();
    }

    protected void setCodePackage(String pkg) throws McValidationException {
        setAttribute(attr_Package, pkg);
    }

    public String getDesc() {
        return getAttribute(attr_Desc).toString();
    }

    public void setDesc(String desc) throws McValidationException {
        setAttribute(attr_Desc, desc);
    }

    public String getNameText() {
        // Example: name f with label F gives 'f (F)'; an empty label, or one equal to the name,
        // gives just 'f'.
        if (ToolUtilities.isStringEmpty(getLabel()) || ToolUtilities.isStringEqual(getName(), getLabel())) {
            return getName();
        } else {
            return getName() + " (" + getLabel() + ")";
        }
    }

    public String getCode() {
        return MDUtil.getAttrString(this, attr_Code, null);
    }

    public List<SqlUdfCode> getCodes() {
        String sCode = getCode();
        return getCodes(sCode);
    }

    /**
     * 根据json代码转换为代码列表对象
     * 
     * @param sCode
     * @return
     */
    public static List<SqlUdfCode> getCodes(String sCode) {
        // Both empty input and a parse failure give a new empty list, so bad code text never
        // surfaces as an exception to callers.
        if (ToolUtilities.isStringEmpty(sCode)) {
            return new ArrayList<SqlUdfCode>();
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // SqlUdfCode objects instead of maps.
        Type type = new TypeToken<List<SqlUdfCode>>() {
        }.getType();
        try {
            return GsonUtil.getSimpleGson().fromJson(sCode, type);
        } catch (Exception e) {
            // 解析失败时返回空列表
        }
        return new ArrayList<SqlUdfCode>();
    }

    public void setCodes(List<SqlUdfCode> codes) throws Exception {
        // Goes through setCode(String), which stores the text under the code attribute.
        String sCode = GsonUtil.getSimpleGson().toJson(codes);
        this.setCode(sCode);
    }

    public String getReturnType() {
        return MDUtil.getAttrString(this, attr_ReturnType, null);
    }

    protected void setReturnType(String retType) throws Exception {
        setAttribute(attr_ReturnType, retType);
    }

    /**
     * 表示参数属性的字符串，JSON格式
     */
    protected String getArgumentsText() {
        return MDUtil.getAttrString(this, attr_Arguments, null);
    }

    public void setArgumentsText(String args) throws Exception {
        setAttribute(attr_Arguments, args);
    }

    public void setArguments(List<UdfParam> args) throws Exception {
        // An empty list clears the attribute to null rather than storing an empty JSON array.
        if (ToolUtilities.isObjectEmpty(args)) {
            setArgumentsText(null);
            return;
        }
        JSONArray jArr = new JSONArray();
        for (UdfParam arg : args) {
            // Each entry is the parameter's own JSON; getArguments reads it back through the keys
            // nm, dt and dc, so the two must use the same keys.
            jArr.add(arg.toJson());
        }
        setArgumentsText(jArr.toString());
    }

    public void setArgumentsDesc(Map<String, String> argDescMap) throws Exception {
        // Rewrites the stored arguments with new descriptions looked up by parameter name; a name
        // missing from the map gets a null description.
        List<UdfParam> orgArgs = this.getArguments();
        JSONArray jArr = new JSONArray();
        for (UdfParam orgArg : orgArgs) {
            String desc = argDescMap.get(orgArg.getName());
            orgArg.setDesc(desc);
        }
        setArguments(orgArgs);
    }

    public Map<String, UdfParam> getArgumentsMap() {
        // The TreeMap sorts by argument name; if two arguments share a name, the later one
        // replaces the earlier.
        Map<String, UdfParam> mapRet = new TreeMap<String, UdfParam>();
        List<UdfParam> lst = this.getArguments();
        for (UdfParam arg : lst) {
            mapRet.put(arg.getName(), arg);
        }
        return mapRet;
    }

    public void setCode(String code) throws Exception {
        setCode(code, true);
    }

    /**
     * Delegates to the plugin agent manager's current valid class loader; this object keeps no
     * loader of its own.
     */
    public LvClassLoader getLvClassLoader() {
        return JPluginAgentMgr.getInstance().getValidClassLoader();
    }

    public void setCode(String code, boolean compile) throws Exception {
        setAttribute(attr_Code, code);
    }

    public boolean hasError() {
        return getCompileErrorCount() > 0;
    }

    /**
     * 编译错误数，为0代表无编译错误
     * 
     * @return
     */
    public int getCompileErrorCount() {
        // Reads the same attribute as attr_CompileError and defaults to 0 when it is unset.
        return MDUtil.getAttrInteger(this, "compileError", 0);
    }

    protected void setCompileErrorCount(int errCount) throws McValidationException {
        setAttribute(attr_CompileError, errCount);
    }

    /**
     * 返回主类名，包含包名的全类名
     *
     * @return
     */
    public String getMainClassName() {
        // Combines the package with the UDF name, so the name must be a valid Java class name, as
        // verifyName checks.
        return LvJavac.getFullClassName(this.getCodePackage(), this.getName());
    }

    /**
     * Shared parent list: a UDF is composed under a UdfLibrary, passing 1 and Integer.MAX_VALUE as
     * the two counts.
     */
    private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();

                // ---set parent class name
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(UdfLibrary.class), 1,
                        Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();

                // --define unique index
                ArrayList<String> subList1 = new ArrayList<String>();
                // The index pairs PDN with name, so the same name can appear under different PDN
                // values.
                subList1.add("PDN");
                subList1.add("name");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    /**
     * Lazily built list of the attributes PDN and name, returned by getDistingualishQueryList; the
     * static synchronized method guards its first build.
     */
    static List<String> _listDistinctAttr = null;

    public static synchronized List<String> getDistinctAttrList() {
        if (_listDistinctAttr == null) {
            _listDistinctAttr = new ArrayList<String>();
            _listDistinctAttr.add("PDN");
            _listDistinctAttr.add("name");
        }
        return _listDistinctAttr;
    }

    public List<String> getDistingualishQueryList() {
        return getDistinctAttrList();
    }

    public static String getNameFromDistingualishID(String distID) {
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        // Takes the third element of the parsed list; a list with fewer than three entries throws
        // IndexOutOfBoundsException.
        return lstS.get(2);
    }

    @Override
    public String toString() {
        // If building the name=label text throws, it falls back to the parent's toString.
        try {
            return this.getName() + "=" + getLabel();
        } catch (Throwable err) {
            return super.toString();
        }
    }

    public String getDoc() {
        // Example: name f, an empty description, one argument a of type t without a description,
        // and no return type give the name line, a blank line, then 'Input Arguments :' followed
        // by '    a  -  (t)', and 'Return Type : void', all labels localised through SrvRes.
        String sDoc = SrvRes.getString("Name") + " : " + getNameText() + "\n";
        String indent = "      ";
        if (!ToolBasic.isStringEmpty(getDesc())) {
            sDoc += SrvRes.getString("Description") + " : \n" + indent + getDesc() + "\n";
        }
        sDoc += "\n";
        List<UdfParam> args = getArguments();
        sDoc += SrvRes.getString("Input Arguments") + " :  ";
        for (UdfParam arg : args) {
            sDoc += "\n    " + arg.getName() + "  - ";
            if (!ToolBasic.isStringEmpty(arg.getDesc())) {
                sDoc += arg.getDesc();
            }
            sDoc += " (" + arg.getDType() + ")";
        }
        sDoc += "\n" + SrvRes.getString("Return Type") + " : " + (getReturnType() == null ? "void" : getReturnType());
        return sDoc;
    }

    public static void verifyName(String sName) throws McValidationException {
        // Empty names are rejected with a localised message before the class-name check runs.
        if (ToolUtilities.isStringEmpty(sName)) {
            throw new McValidationException(SrvRes.getString("Name is empty"));
        }
        ToolUtilities.assertValidClassName(sName);
    }

    /**
     * Parses the stored JSON afresh on every call, so changing the returned UdfParam objects does
     * not alter the stored text until setArguments is called.
     */
    public List<UdfParam> getArguments() {
        List<UdfParam> lstRet = new ArrayList<UdfParam>();
        String argText = getArgumentsText();
        if (ToolUtilities.isStringEmpty(argText)) {
            return lstRet;
        }
        // Each element must be a JSON object; anything else fails the cast.
        JSONArray jArr = JSONArray.fromObject(argText);
        for (Object obj : jArr.toArray()) {
            String name = ToolUtilities.getJsonAttr_String((JSONObject) obj, "nm");
            String clsName = ToolUtilities.getJsonAttr_String((JSONObject) obj, "dt");
            String desc = ToolUtilities.getJsonAttr_String((JSONObject) obj, "dc");
            lstRet.add(new UdfParam(name, clsName, desc));
        }
        return lstRet;
    }

    public String getBriefDoc() {
        List<UdfParam> lstP = this.getArguments();
        if (ToolUtilities.isObjectEmpty(lstP)) {
            return getName() + "()";
        } else {
            String s = "";
            // Entries are joined with ', ' using each UdfParam's toString, giving for example
            // f(p1, p2); with no arguments the result is f().
            for (UdfParam p : lstP) {
                if (!s.equals("")) {
                    s += ", ";
                }
                s += p;
            }
            return getName() + "(" + s + ")";
        }
    }

    public SqlFuncInfo toInfo() {
        // Builds a fresh SqlFuncInfo carrying the name, parsed arguments and description; return
        // type and code are not passed on.
        SqlFuncInfo info = new SqlFuncInfo(getName());
        List<UdfParam> lstP = this.getArguments();
        info.setParams(lstP);
        info.setDesc(this.getDesc());
        return info;
    }

}
