/*
 * Declares SVPumpLink, an SVBase composed under an SVSubject that records a dependency on a
 * DCorePump through its linkedPump attribute. The attribute map adds linkedPump to SVBase's cloned
 * map. The related-to list names DCorePump as a dependency, and the unique group pairs PDN with
 * linkedPump. Each of these is built once under lock_ and reused from a static field.
 * setLinkedPump stores only what DNParser.getRDN returns for its argument, and getLinkedPump reads
 * that stored value back as a string.
 */
package modeldef.com.telrito.dfc.SubjectView;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCorePump;

public class SVPumpLink extends SVBase
{
	private static final long serialVersionUID = 7337612585123149322L;
	
	public SVPumpLink() throws McValidationException{
		this(MDUtil.getClassNameForSysteMO(SVPumpLink.class));
	}
	public SVPumpLink(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	private static HashMap<String,AttributeType> nameTypesMap = null;
	/**
	 * 获取此对象及其父对象的属性名称和类型set
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap == null){
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {

					// The entry is typed "ManagedData" with Java class String. A validation
					// failure goes to ToolUtilities.fatal with this class's simple name instead of
					// exiting directly.
					nameTypesMap.put(SVPumpLink.s_LinkedPump, new AttributeType(SVPumpLink.s_LinkedPump,null,"ManagedData",String.class,200L,false,1,AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					ToolUtilities.fatal(this.getClass().getSimpleName(), e);
				}
			}
			return nameTypesMap;
		}	
	}
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	/**
	 * 获取父类className
	 */
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if(parentClasses == null){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVSubject.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
	/**
	 * 获取依赖关系源className 如果该类依赖其他实例，则重载该方法
	 */
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if(relateToClasses == null){
				relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCorePump.class),1,1,RelationShipType.getDependency()));
			}
			return relateToClasses;
		}
	}
	
	/**
	 * 获取当前类的主键。
	 * ArrayList包含每组要排重的字段名称，通常类中最多有一组排重字段。
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized (lock_) {
			if(unqueIndexs == null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				// Pairs PDN with the linked pump, so two links under the same PDN that point at
				// the same pump produce the same group value.
				subList1.add("linkedPump");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}
	
	public static final String s_LinkedPump = "linkedPump";
	public void setLinkedPump(String pumpRDN) throws McValidationException{
		// The method stores whatever DNParser.getRDN returns for the argument, not the argument
		// itself, and getLinkedPump later returns that stored result.
		setAttribute(s_LinkedPump, DNParser.getRDN(pumpRDN));
	}
	public String getLinkedPump(){
		return getAttribute(s_LinkedPump).toString();
	}

}
