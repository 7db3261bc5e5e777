/*
 * Models an environment variable as a metadata object whose name, type, value and description are
 * kept in the inherited attribute map. The type string decides how the one string value is read:
 * as XML for a data source, as JSON for server info or a property, as an expression or function
 * source, or as plain text. Schema data (attribute types, parent relation, unique index, distinct
 * attributes) is built on first call and cached in static fields, mostly under the `lock_` object.
 * Static helpers wrap a name into the "$ENV_name$" parameter form and unwrap it again.
 */
package modeldef.com.telrito.env;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.env.EnvExpression;
import com.telrito.dfc.mgr.env.EnvProperty;
import com.telrito.dfc.mgr.env.EnvServerInfo;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.DBDataSourceIntf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.physical.DBDatasource;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class EnvVariable extends SysMDBase {
    private static final long serialVersionUID = 3018821517200657449L;
    
    /**
     * Together the prefix and suffix turn a variable named HOST into "$ENV_HOST$";
     * getFullEnvParamName builds that form and getVarNameFromParam strips it.
     */
    public final static String PARAM_ENV = "$ENV_";  // 环境变量参数起始符
    public final static String PARAM_ENV_END = "$";   // 环境变量参数结束符
    
    /**
     * These are the only type strings setType accepts, and each is... predicate compares getType()
     * against one of them.
     */
    public final static String TYPE_DS = "TYPE_DS";
    public final static String TYPE_FUNC = "TYPE_FUNC";
    public final static String TYPE_EXP = "TYPE_EXP";
    public final static String TYPE_SERVER = "TYPE_SERVER";
    public final static String TYPE_PROP = "TYPE_PROP";
    public final static String TYPE_PASSWD = "TYPE_PASSWD";
    public final static String TYPE_NORMAL = "TYPE_NORMAL";
    
    /**
     * Attribute keys used with getAttribute/setAttribute and as keys in the attribute-type map.
     */
    public final static String attr_Name = "name";
    public final static String attr_EnvType = "envType";
    public final static String attr_Value = "value";
    public final static String attr_Desc = "desc";
    
    
    public EnvVariable() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(EnvVariable.class));
    }
    
    public EnvVariable(String ClassName) throws McValidationException {
        super(ClassName);
    }
    
    /**
     * Shared by all instances of this class and filled once; SysEnvVariable declares its own
     * separate static map.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;

    /**
     * 返回所有属性的名称和类型的的对应关系
     *
     * @return nameTypes
     */
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // The superclass map is cloned so the inherited attribute definitions are kept
                // while the four entries below are added to a copy.
                nameTypesMap = (HashMap) super.getAttributeNameTypes().clone();
                
                try {
                    
                    // 环境变量名称
                    AttributeType attrName = new AttributeType(attr_Name, "", "String", String.class, "1", "150", false, 1, AttributeType.s_ATYPE_READ_WRITE);
                    attrName.setLable(SrvRes.getString("Variable Name"));
                    nameTypesMap.put(attr_Name, attrName);
                    
                    // 变量类型
                    AttributeType attrType = new AttributeType(attr_EnvType, TYPE_NORMAL, "String", String.class, null, "20", false, 1, AttributeType.s_ATYPE_READ_WRITE);
                    attrType.setLable(SrvRes.getString("Variable Type"));
                    nameTypesMap.put(attr_EnvType, attrType);
                    
                    // 环境变量值
                    AttributeType attrValue = new AttributeType(attr_Value, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
                    attrValue.setLable(SrvRes.getString("Variable Value"));
                    nameTypesMap.put(attr_Value, attrValue);
                    
                    // 环境变量描述
                    AttributeType attrDesc = new AttributeType(attr_Desc, "", "String", String.class, "1", "3999", true, 1, AttributeType.s_ATYPE_READ_WRITE);
                    attrDesc.setLable(SrvRes.getString("Variable Desc"));
                    nameTypesMap.put(attr_Desc, attrDesc);
                }
                catch (McValidationException e) {
                    // If any of the fixed definitions fails validation, the process exits with
                    // status 2 instead of returning a partial map.
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }
    
    /**
     * 返回环境变量在ModelManager中存储的类型标识名称
     * <br>普通变量，变量名称增加前缀和后缀，变成：$ENV_环境变量名$<br>
     * 函数变量，变量名称为函数的英文名称<br>
     * @param var 环境变量
     * @return 变量在ModelManager中的类型标识
     */
    public static String getEnvParamName(EnvVariable var){
        
        // Function variables are referenced by their bare name; every other type uses the wrapped
        // "$ENV_name$" form.
        if(var.isFunction()){
            return var.getName();
        }
        
        return getFullEnvParamName(var.getName());
    }
    
    /**
     * 根据环境变量参数名称获取变量名称
     * @param sFullVarName 格式：$ENV_环境变量名$
     * @return 环境变量名称
     */
    public static String getVarNameFromParam(String sFullVarName){
        // Null or empty input is returned unchanged.
        if(ToolUtilities.isStringEmpty(sFullVarName)){
            return sFullVarName;
        }
        
        // Example: "$ENV_HOST$" loses the trailing "$" to become "$ENV_HOST", then the prefix is
        // replaced by "" to give "HOST". A string without the prefix is returned untouched even if
        // it ends in "$".
        if(sFullVarName.startsWith(PARAM_ENV)){
            if(sFullVarName.endsWith(PARAM_ENV_END)){
                sFullVarName = sFullVarName.substring(0, sFullVarName.length() - PARAM_ENV_END.length());
            }
            
            return ToolUtilities.replaceAll(sFullVarName, PARAM_ENV, "");
        }
        
        return sFullVarName;
    }
    
    
    /**
     * 将环境变量名称包装成标准的变量名称格式，以"$ENV_"开始，以"$"结束
     */
    public static String getFullEnvParamName(String envVar){
        // Example: "HOST" becomes "$ENV_HOST$"; the name is not checked here.
        return PARAM_ENV + envVar + PARAM_ENV_END;
    }
    
    public String getEnvVarName(){
        return getEnvParamName(this);
    }
    
    public String getName() {
        return getAttribute(attr_Name).toString();
    }
    
    /**
     * verifyName runs first, so an empty or space-containing name is rejected before the attribute
     * changes.
     */
    public void setName(String aName) throws McValidationException {
        verifyName(aName);
        setAttribute(attr_Name, aName);
    }
    
    public String getDesc(){
        return getAttribute(attr_Desc).toString();
    }
    
    public void setDesc(String desc) throws McValidationException {
        setAttribute(attr_Desc, desc);
    }
    
    public String getNameText(){

        // Example: name "DB" with description "main database" gives "DB (main database)"; an empty
        // description, or one equal to the name, gives just "DB".
        if(!ToolUtilities.isStringEmpty(getDesc()) && !ToolUtilities.isStringEqual(getName(), getDesc())){
            return getName() + " (" + getDesc() + ")";
        }
        
        return getName();
    }
    
    public String getType() {
        return getAttribute(attr_EnvType).toString();
    }
    
    /**
     * 环境变量类型
     * @param type 环境变量类型
     * @throws McValidationException 类型不正确
     */
    public void setType(String type) throws McValidationException {
        
        // Null or empty type falls back to TYPE_NORMAL instead of being rejected.
        if(ToolUtilities.isStringEmpty(type)){
            type = TYPE_NORMAL;
        }
        
        // Only the seven TYPE_ constants pass; anything else throws and leaves the stored type as
        // it was.
        if(!ToolUtilities.isStringEqual(type, TYPE_NORMAL) && !ToolUtilities.isStringEqual(type, TYPE_PASSWD) && !ToolUtilities.isStringEqual(type, TYPE_FUNC) && !ToolUtilities.isStringEqual(type, TYPE_EXP) && !ToolUtilities.isStringEqual(type, TYPE_DS) && !ToolUtilities.isStringEqual(type, TYPE_PROP) && !ToolUtilities.isStringEqual(type, TYPE_SERVER)){
            throw new McValidationException("Environment variable type is incorrect."); //$NON-NLS-1$
        }
        
        setAttribute(attr_EnvType, type);
    }
    
    public boolean isDatasource(){
        return ToolUtilities.isStringEqual(TYPE_DS, getType());
    }
    
    public boolean isFunction(){
        return ToolUtilities.isStringEqual(TYPE_FUNC, getType());
    }
    
    public boolean isExpression(){
        return ToolUtilities.isStringEqual(TYPE_EXP, getType());
    }
    
    public boolean isProperty(){
        return ToolUtilities.isStringEqual(TYPE_PROP, getType());
    }
    
    public boolean isServerInfo(){
        return ToolUtilities.isStringEqual(TYPE_SERVER, getType());
    }
    
    /**
     * 普通变量
     */
    public boolean isNormalVar(){
        return ToolUtilities.isStringEqual(TYPE_NORMAL, getType());
    }
    
    /**
     * 密码
     */
    public boolean isPassword(){
        return ToolUtilities.isStringEqual(TYPE_PASSWD, getType());
    }
    
    public String getValue() {
        return getAttribute(attr_Value).toString();
    }
    
    public void setValue(String value) throws McValidationException {
        setAttribute(attr_Value, value);
    }
    
    /**
     * 设置数据源
     */
    public void setDBDatasource(DBDataSourceIntf ds) throws Exception {
        // The data source is stored as XML text in the value attribute; getDBDatasource parses it
        // back.
        setValue(dbSource2String(ds));
    }
    
    public static String dbSource2String(DBDataSourceIntf ds) throws Exception{
        // The data source writes itself into a fresh element named "DS", which is then turned into
        // the stored string.
        Element eleDs = DocumentFactory.getInstance().createElement("DS");
        ds.saveXML(eleDs);
        return ToolUtilities.xmlElement2String(eleDs);
    }

    public DBDataSourceIntf getDBDatasource(){
        return getDBDatasource(getValue());
    }
    
    public static DBDataSourceIntf getDBDatasource(String sValue) {
        // Any failure while parsing, such as a value that is not XML, yields null instead of an
        // exception; getValueText checks for that null.
        try {
            DBDatasource db = new DBDatasource();
            
            Element ele;
            ele = ToolUtilities.xmlString2Element(sValue);
            db.parsXML(ele);
            
            return db;
        }
        catch (Exception exp) {
            return null;
        }
    }

    /**
     * 设置服务器信息
     */
    public void setServerInfo(EnvServerInfo srv) throws Exception{
        // A null server stores a null value; otherwise the value holds the JSON that getServerInfo
        // reads back.
        setValue(srv == null ? null : srv.saveJson());
    }
    
    public EnvServerInfo getServerInfo() {
        return getServerInfo(getValue());
    }
    
    public static EnvServerInfo getServerInfo(String sValue) {
        try {
            // Exceptions are swallowed, so an unparsable value gives null.
            return EnvServerInfo.loadJson(sValue);
        }
        catch (Exception exp) {
        }
        
        return null;
    }
    
    /**
     * 设置环境变量属性
     * @param prop 属性对象
     */
    public void setEnvProperty(EnvProperty prop) throws Exception{
        setValue(prop == null ? null : prop.saveJson());
    }
    
    public EnvProperty getEnvProperty() {
        return getEnvProperty(getValue());
    }
    
    /**
     * 将环境变量值转换成环境变量属性，无法解析时返回null
     * @param sValue 环境变量值
     */
    public static EnvProperty getEnvProperty(String sValue) {
        try {
            return EnvProperty.loadJson(sValue);
        }
        catch (Exception exp) {
        }
        
        return null;
    }
    
    /**
     * 根据变量名称、变量值和环境变量生成表达式对象
     * @param mapVars 表达式中的环境变量列表
     */
    public EnvExpression getExpression(
                Map<String, Object> mapVars) {
        // A new expression is built on each call from the current name and value plus the caller's
        // variable map.
        return new EnvExpression(getName(), getValue(), mapVars);
    }
    
    /**
     * 获取函数对象
     */
    public FunctionWrapper getFunction(){
        // A new wrapper is created around this variable on every call.
        return new FunctionWrapper(this);
    }
    
    
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    /**
     * 返回父类列表
     *
     * @return the parentClass
     */
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Declares EnvMO as the composition parent with bounds 1 and Integer.MAX_VALUE;
                // the cached list itself is returned, so every caller shares it.
                RelationShipNumBetweenSourceAndTarget westUnit = new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(EnvMO.class), 1, Integer.MAX_VALUE,
                            RelationShipType.getComposition());
                parentClasses.add(westUnit);
            }
            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    /**
     * 获取唯一索引列
     *
     * @return DistinctAttrs
     */
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();

                ArrayList<String> subList1 = new ArrayList<String>();
                // The PDN attribute together with the name forms the only unique index, so a name
                // may repeat only under different PDN values.
                subList1.add("PDN");
                subList1.add(attr_Name);
                
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }
    
    /**
     * 指定不重复的属性名称
     */
    static List<String> _listDistinctAttr = null;
    
    /**
     * Synchronized on the class rather than on `lock_`; it holds the same PDN and name pair as the
     * unique index, in a separate cached list.
     */
    public static synchronized List<String> getDistinctAttrList() {
        
        if (_listDistinctAttr == null) {
            _listDistinctAttr = new ArrayList<String>();
            _listDistinctAttr.add("PDN");
            _listDistinctAttr.add(attr_Name);
        }
        return _listDistinctAttr;
    }
    
    public List<String> getDistingualishQueryList() {
        return getDistinctAttrList();
    }
    
    public static String getNameFromDistingualishID(String distID) {
        // Returns the entry at index 2 of the list queryDistingualish produces for the id.
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        return lstS.get(2);
    }
    
    public static String getParentNameFromDistingualishID(String distID) {
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        // Two lookups: the id at index 1 is queried again and the entry at index 2 of that result
        // is returned.
        String pDist = lstS.get(1);
        
        lstS = MDUtil.queryDistingualish(pDist);
        return lstS.get(2);
    }
    
    @Override
    public String toString() {
        
        // A failure while reading the attributes falls back to the inherited toString instead of
        // propagating.
        try {
            return this.getName() + "=" + this.getValue();
        } catch (Throwable err) {
            return super.toString();
        }
    }
    
    public String getDoc(){
        String sDoc = "";
        
        if(!ToolUtilities.isStringEmpty(getDesc())){
            sDoc = sDoc + getDesc();
        }
        
        sDoc = sDoc + "\nName : " + getName(); // 环境变量名称
        sDoc = sDoc + "\nType : " + getType(); // 环境变量类型
        // Passwords go through getValueText, which masks a non-empty value; all other types show
        // the raw value.
        sDoc = sDoc + "\n\nContext : \n" + (isPassword() ? getValueText() : getValue());
        
        return sDoc;
    }
    
    public String getValueText(){
        
        // The first matching branch decides. Expressions, functions, and data sources, properties
        // or servers whose value cannot be parsed fall through to "". Example: a server with
        // address "db1" and port 5432 gives "db1:5432".
        if (isPassword() && !ToolUtilities.isStringEmpty(getValue())) {
            return "********";
        } else if(isDatasource() && null != getDBDatasource()){
            return getDBDatasource().getUrl();
        } else if (isNormalVar()){
            return getValue();
        } else if (isProperty() && null != getEnvProperty()){
            return getEnvProperty().toString();
        } else if (isServerInfo() && null != getServerInfo()){
            return getServerInfo().getAddress() + ":" + getServerInfo().getPort();
        }
        
        return "";
    }
    
    /**
     * 校验名称
     * @param sName 名称
     * @throws McValidationException 名称不符合要求
     */
    public static void verifyName(String sName) throws McValidationException{
        
        // Only emptiness and the plain space character are checked; tabs and other characters
        // pass.
        if(ToolUtilities.isStringEmpty(sName)){
            throw new McValidationException(SrvRes.getString("Name is empty"));
        }
        
        if(sName.indexOf(" ") >= 0){
            throw new McValidationException(SrvRes.getString("There is space in name"));
        }
    }

}
