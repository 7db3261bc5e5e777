/*
 * Describes a database connection as model attributes: driver class, URL, user, password, minimum
 * and maximum connection counts, and a user map kept as JSON text. parsXML fills these from child
 * elements of an XML element and saveXML writes the same element names back, so the two form a
 * round trip. getUserMap and setUserMap convert between the stored text and a JsonMap, and
 * isSameDB compares two sources by driver, URL and user. The attribute table, the Machine parent
 * relation and the name-only unique index are built once into static fields under lock_.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.dbutil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.DBDataSourceIntf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DBDatasource extends PhysicalBase implements DBDataSourceIntf {

	private static final long serialVersionUID = 518521400466305632L;

	public static final String attr_url = "url";
	public static final String attr_userName = "userName";
	public static final String attr_password = "password";
	public static final String attr_driverClass = "driverClass";

	public static final String attr_minConns = "minConns";
	public static final String attr_maxConns = "maxConns";

	/**
	 * Holds JSON text, not a map object; getUserMap and setUserMap do the conversion.
	 */
	public static final String attr_UserMap = "userMap";		// 用户属性.

	public DBDatasource() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(DBDatasource.class));
	}

	public DBDatasource(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Shared by all instances and filled on the first call only.
	 */
	private static HashMap<String ,AttributeType> nameTypesMap = null;
	public HashMap<String, AttributeType> getAttributeNameTypes() {

		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// Defaults are the texts "URL", "UserName", "Password" and "Driver"; minConns
					// defaults to 1 and maxConns to 2.
					nameTypesMap.put(attr_url, 
							new AttributeType(attr_url, "URL" , "String", String.class, "1", "150",false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_userName, 
							new AttributeType(attr_userName, "UserName" , "String", String.class, "1", "150",false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_password, 
							new AttributeType(attr_password, "Password" , "String", String.class, "0", "150",true,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_driverClass, 
							new AttributeType(attr_driverClass, "Driver" , "String", String.class, "1", "150",false,1, AttributeType.s_ATYPE_READ_WRITE));

					nameTypesMap.put(attr_minConns, 
							new AttributeType(attr_minConns, "1" , "Integer", Integer.class, "1", "1000",false,1, AttributeType.s_ATYPE_READ_WRITE));

					nameTypesMap.put(attr_maxConns, 
							new AttributeType(attr_maxConns, "2" , "Integer", Integer.class, "1", "1000",false,1, AttributeType.s_ATYPE_READ_WRITE));

					// 添加用户映射存储属性.
					nameTypesMap.put(attr_UserMap, 
							new AttributeType(attr_UserMap, "" , "String", String.class, (String)null, (String)null,true,1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// A failed definition ends the process with exit code 2.
					System.exit(2);
				}
			}
			return nameTypesMap ;
		}
	}

	public String getUrl() {
		return getAttribute(attr_url).toString();
	}

	public void setUrl(String url) throws McValidationException {
		setAttribute(attr_url, url);
	}

	public String getUserName() {
		return getAttribute(attr_userName).toString();
	}

	public void setUserName(String userName) throws McValidationException {
		setAttribute(attr_userName, userName);
	}

	public String getPassword() {
		return getAttribute(attr_password).toString();
	}

	public void setPassword(String password) throws McValidationException {
		setAttribute(attr_password, password);
	}

	public String getDriverClass() {
		return getAttribute(attr_driverClass).toString();
	}

	public void setDriverClass(String driverClass) throws McValidationException {
		setAttribute(attr_driverClass, driverClass);
	}

	public int getMinConns() {
		
		return getAttribute(attr_minConns).toInt();
	}

	public void setMinConns(int iMinConns) throws McValidationException {
		setAttribute(attr_minConns, iMinConns);
	}

	public int getMaxConns() {
		return getAttribute(attr_maxConns).toInt();
	}

	public void setMaxConns(int iMaxConns) throws McValidationException {
		setAttribute(attr_maxConns, iMaxConns);
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
	throws McValidationException {

		synchronized (lock_) {
			if(parentClasses ==null){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget> ();

				// The only parent is Machine, with 1 to Integer.MAX_VALUE composition links.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						(MDUtil.getClassNameForMo(Machine.class)),1,Integer.MAX_VALUE, RelationShipType.getComposition()));

			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {

		synchronized (lock_) {
			if(unqueIndexs==null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList = null;
				subList = new ArrayList<String>();
				// Only the name is unique; two sources may share a URL and user.
				subList.add("name");unqueIndexs.add(subList);
			}
			return unqueIndexs ;
		}
	}


	public void parsXML(Element eleXml) throws Exception{

		// 数据库类名.
		Element eleClass = eleXml.element("dbclass");
		setDriverClass(eleClass.getText().trim());

		// 数据库url名.
		Element eleUrl =  eleXml.element("dburl");
		setUrl(eleUrl.getText().trim());

		// 数据库使用者名.
		Element eleUser =  eleXml.element("dbuser");
		setUserName(eleUser.getText().trim());

		// 数据库密码
		Element elePwd = eleXml.element("dbpassword");
		// The password is stored untrimmed, unlike the other texts, and saveXML writes it
		// untrimmed too, so its leading and trailing spaces survive a round trip.
		setPassword(elePwd.getText());

		// minConns, maxConns and userMap are optional; when absent, the current attribute values
		// are kept.
		Element eleMin = eleXml.element("minConns");
		if(eleMin!=null){
			// The element text goes through ToolUtilities.getInteger with 1 as its second argument
			// before setMinConns stores it.
			this.setMinConns(ToolUtilities.getInteger(eleMin.getText(), 1));
		}

		Element eleMax = eleXml.element("maxConns");
		if(eleMax!=null){
			this.setMaxConns(ToolUtilities.getInteger(eleMax.getText(), 1));
		}

		// 用户映射属性.
		Element usrMap = eleXml.element("userMap");
		if(usrMap!=null){
			setUserMapText(usrMap.getText());
		}
	}

	public void saveXML(Element eleXml) {
		DocumentFactory doc = DocumentFactory.getInstance();

		// The first four values are written as CDATA under the same element names parsXML reads.
		Element eleClass = doc.createElement("dbclass");
		eleClass.add(doc.createCDATA(getDriverClass().trim()));
		eleXml.add(eleClass);

		Element eleUrl =  doc.createElement("dburl");
		eleUrl.add(doc.createCDATA(getUrl().trim()));
		eleXml.add(eleUrl);

		Element eleUser = doc.createElement("dbuser");
		eleUser.add(doc.createCDATA(getUserName().trim()));
		eleXml.add(eleUser);

		Element elePwd = doc.createElement("dbpassword");
		elePwd.add(doc.createCDATA(getPassword()));		// 防止被加入特殊的符号.
		eleXml.add(elePwd);

		Element eleMin = doc.createElement("minConns");
		// The connection counts and the user map are written as plain text rather than CDATA.
		eleMin.setText(ToolUtilities.getString(getMinConns(), ""));
		eleXml.add(eleMin);

		Element eleMax = doc.createElement("maxConns");
		eleMax.setText(ToolUtilities.getString(getMaxConns(), ""));
		eleXml.add(eleMax);

		Element usrMap = doc.createElement("userMap");
		usrMap.setText(ToolUtilities.getString(getUserMapText(), ""));
		eleXml.add(usrMap);
	}

	public String getType() {
		return "TYPE_DB";
	}

	public String getDBType(){
		// The database type comes from the driver class name alone, through dbutil.
		return dbutil.getDBType(this.getDriverClass());
	}

	public JsonMap getUserMap() {
		// Empty stored text gives a new empty JsonMap instead of parsing, so callers always
		// receive a map.
		String s = getUserMapText();
		if(ToolUtilities.isStringEmpty(s)){
			return new JsonMap();
		}else{
			return JsonMap.loadMap(s);
		}
	}

	public void setUserMap(JsonMap props) {
		try {
			// A null map stores null text; any other map is saved as its JSON text.
			this.setUserMapText(props==null?null:props.saveText());
		} catch (McValidationException exp) {
			ToolUtilities.throwRuntimeException(exp);	// 直接抛出异常.
		}
	}

	public String getUserMapText(){
		return getAttribute(attr_UserMap).toString();
	}

	public void setUserMapText(String usrProp) throws McValidationException{
		setAttribute(attr_UserMap, usrProp);
	}
	
	/**
	 * Password, connection counts and user map are not compared, and other must not be null.
	 */
	public boolean isSameDB(DBDatasource other){
		return ToolUtilities.isStringEqual(getDriverClass(), other.getDriverClass()) &&
		ToolUtilities.isStringEqual(getUrl(), other.getUrl()) &&
		ToolUtilities.isStringEqual(getUserName(), other.getUserName());
	}
	
	@Override
	public String toString(){
		// Gives "url - [user]", e.g. URL "u1" and user "sa" give "u1 - [sa]".
		return getUrl()+" - ["+this.getUserName()+"]";
	}
}
