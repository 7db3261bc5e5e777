package modeldef.com.telrito.dfc.System;

import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

import modeldef.com.telrito.dfc.NamedMO;

/**
 *
 * Unified icon management class
 *
 *
 */
public class IconMo extends NamedMO {  
	
	//#region Construct ------------------------------------------------------------------
	/** Constructor  */
	public IconMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(IconMo.class));
	}
	/** Constructor  */
	public IconMo(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	//#endregion Construct --------------------------------------------------------------------
	

	//#region Attribute definition ------------------------------------------------------------------------------
	/** Icon size attributes */
	public final static String attr_width = "width";
	public final static String attr_height = "height";

	/** Icon data */ 
	public final static String attr_Icon = "icon";


	private static HashMap<String, AttributeType> nameTypesMap = null;
	/** Define the collection of attributes of the object */
	@Override public HashMap<String, AttributeType> getAttributeNameTypes() {
		// The map is built once under lock_ and then shared by every IconMo. The parent's map is
		// cloned so that adding the icon attributes leaves the parent's own map untouched.
		synchronized (lock_) {
			if(nameTypesMap == null) {
				nameTypesMap =  (HashMap<String, AttributeType>)(super.getAttributeNameTypes().clone() );

				try {
					//Basic attribute class is basically from the framework. These categories have also been generated in the system initially, and then can be added on the original basis
			
					nameTypesMap.put(attr_Icon, new AttributeType(attr_Icon, "AttachObject", AttachObject.class, true, 1, AttributeType.s_ATYPE_READ_WRITE ));
					
					// Width and height default to the text "24" when no value is given.
					nameTypesMap.put(attr_width, new AttributeType(attr_width, "24", "Integer", Integer.class, null,null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_height, new AttributeType(attr_height, "24", "Integer", Integer.class, null,null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
				
				} catch (McValidationException e) {
					// A failed attribute definition ends the process with exit status 2. No
					// half-built map is ever returned.
					e.printStackTrace();
					System.exit(2);
				}				
			}
			return nameTypesMap;
		}
	}

	//#endregion Attribute definition -------------------------------------------------------------------------------- -
	
	
	//#region Core Structure ----------------------------------------------------------------------------------------
	/** Define information -------- */ 
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			// The list is built once and returned as the same instance each time. A change made by
			// any caller is seen by every IconMo.
			if (parentClasses == null) {  
				parentClasses = new LinkedList<>();
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, 1,
						Integer.MAX_VALUE, RelationShipType.getComposition()));
			} 
			return parentClasses; 
		}
	}

	/** A unique constraint attribute collection, used to prevent duplicate data and positioning data, */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<>();

				// There is one unique index, and it holds only "name". Two icons with the same
				// name conflict.
				ArrayList<String> attrName = new ArrayList<>();
				attrName.add("name");
				unqueIndexs.add( attrName); 
			}

			return unqueIndexs;
		}

	}
	

	/** Key attribute group, at least one of it is not empty, and attributes that are not duplicate */ 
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
		// when the query yields fewer than two parts.
		return lstS.get( 1);
	}
	//#endregion Core Structure ----------------------------------------------------------------------- ----------- -
	

	//#region Core method -------------------------------------------------------------------------------------------
	/** Set up a icon, pass null to empty */
	public void setIcon(ImageIcon icon) throws Exception {
		if(icon == null) {
			setAttribute(attr_Icon, (Object) null);
		}else {
			// The attachment text is the pixel size. For example, a 32 wide, 16 high icon gives
			// "32 x 16".
			byte [] bt = GuiUtil.imageIcon2Byte(icon);
			AttachObject att = new AttachObject(icon.getIconWidth()+" x "+icon.getIconHeight(), bt) ;
			att.setChanged(true); 
			setAttribute(attr_Icon, att);
		}
	}
	
	/** Get a icon object from the attachment data source of this class */
	public static ImageIcon iconFromMo(AttachObject att) {
		// This returns null both for a missing attachment and for one without real attachment
		// data. Callers need only one null check.
		if( att == null || !att.hasRealAttach() )return null;
		byte[] bt = att.getAttach().getBytes();
		ImageIcon icon = new ImageIcon(bt);
		return icon;		
	}

	/**  Get the icon, if it does not have an attachment, return null */
	public ImageIcon getIcon() {
		// This assumes the icon attribute is always present, because toAttachObject() is called on
		// the result without a null check.
		AttachObject att = getAttribute(attr_Icon).toAttachObject();
		return iconFromMo(att);
	}
	/** Load the icon of this object through the manager connection */
	public ImageIcon getIcon(MDMgrConn moMgr)  throws McException, UnsupportedEncodingException  {
		return getIcon(moMgr,  this.getRDN());
	}
	/** Load the icon attachment of the object with the given RDN through the manager connection */
	public static ImageIcon getIcon(MDMgrConn moMgr, String coreRdn ) throws McException, UnsupportedEncodingException  { 
		// Only the icon attribute is fetched through the connection, not the whole object.
		AttachObject att = moMgr.getAttachObject(coreRdn, attr_Icon);
		return iconFromMo(att);
	}
	//#endregion Core method -------- -------------------------------------------------------------------------
}
