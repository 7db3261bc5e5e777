/*
 * Defines a scheduled flow model object. It adds a flow-center reference, a history retention in
 * hours (default 24) and a display mode of detail or summary. Attribute types, parents and
 * relations are built once under lock_ into static caches. EFlowBranchMo clones this map and so
 * inherits all three attributes. The getters normalize their results: retention falls back to 24
 * through ToolUtilities.getInteger, and any mode not matching summary reads as detail.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class EFlowMo extends ScheduledFlow {

	public static final int STATUS_NONE = 0;
	public static final int STATUS_TERMINATING = 1;
	public static final int STATUS_SWITCHING = 2;

	
	public EFlowMo(String ClassName) throws McValidationException {
		super(ClassName);
	}

	public EFlowMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowMo.class));
	}

	public static final String s_EFlowCenter = "eflowCenter";
	
	public static final String s_KeepHistoryHours = "keepHisHours";
	
	public static final String s_DisplayMode = "displayMode";
	
	/**
	 * Used in two places: as the string default "24" of the attribute, and as the fallback passed
	 * in getKeepHistoryHours.
	 */
	public static final int DEFAULT_KEEP_HISTORY_HOURS = 24;
	
	public static final String DISPLAY_MODE_DETAIL = "detail";
	public static final String DISPLAY_MODE_SUMMARY = "summary";
	/**
	 * The two modes getDisplayMode can return.
	 */
	public static final String[] displayModeArr = {
		DISPLAY_MODE_DETAIL,
		DISPLAY_MODE_SUMMARY
	};



private static HashMap<String, AttributeType> nameTypesMap = null;

public HashMap<String, AttributeType> getAttributeNameTypes() {
	synchronized (lock_) {
		try {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super
						.getAttributeNameTypes().clone();
				nameTypesMap
				.put(s_EFlowCenter,
				new AttributeType(
						s_EFlowCenter, 
						null, 
						"ManagedData", 
						java.lang.String.class,
						500L,
																true, 
						1, 
						AttributeType.s_ATYPE_READ_WRITE));
				nameTypesMap
				.put(s_KeepHistoryHours,
				new AttributeType(
						s_KeepHistoryHours, 
						String.valueOf(DEFAULT_KEEP_HISTORY_HOURS), 
						"Integer", 
						java.lang.Integer.class,
						null,
																null, 
																true, 
						1, 
						AttributeType.s_ATYPE_READ_WRITE));
				nameTypesMap
				.put(s_DisplayMode,
				new AttributeType(
						s_DisplayMode, 
						DISPLAY_MODE_DETAIL, 
						"String", 
						java.lang.String.class,
						"0",
						"32",
																true, 
						1, 
						AttributeType.s_ATYPE_READ_WRITE));
			}

		} catch (McValidationException e) {
			// The failure is only reported. Unlike EFlowLinkMo, there is no exit, and the return
			// below still runs.
			ToolUtilities.fatal(this.getClass().getSimpleName(), e);
		}
		return nameTypesMap;
	}
}




@Override
public DCorePeriodic getPeriodic() {
	// Always reports the scheduled kind, whatever the attribute values.
	return DCorePeriodic.PERIODIC_SCHEDULED;
}

private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (parentClasses == null) {
			parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			parentClasses
					.add(new RelationShipNumBetweenSourceAndTarget(
					MDUtil.getClassNameForSysteMO(EFlowRoot.class),
							-1,
							-1,
					RelationShipType.getComposition()));
		}

		return parentClasses;
	}
}

private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (relateToClasses == null) {
			relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			relateToClasses
					.add(new RelationShipNumBetweenSourceAndTarget(
					MDUtil.getClassNameForMo(SshAgentMO.class),
							java.lang.Integer.MAX_VALUE,
							java.lang.Integer.MAX_VALUE,
					RelationShipType.getWeakDependency()));
		}

		return relateToClasses;
	}
}




@Override
public String getNameText() {
	// The display text is simply the object's name.
	return getName();
}

/**
 * 依赖的flowCenter
 */
public String getDependFlowCenter(){
	return getAttribute(s_EFlowCenter).toString();
}

/**
 * 设置依赖的flowCenter
 * @param flowCenterRdn
 * @throws McValidationException
 */
public void setDependFlowCenter(String flowCenterRdn) throws McValidationException {
	setAttribute(s_EFlowCenter, flowCenterRdn);
}

public int getKeepHistoryHours() {
	// DEFAULT_KEEP_HISTORY_HOURS is passed to ToolUtilities.getInteger as the fallback for the
	// stored integer.
	return ToolUtilities.getInteger(
			getAttribute(s_KeepHistoryHours).toInt(), 
			DEFAULT_KEEP_HISTORY_HOURS);
}

public void setKeepHistoryHours(int keepHours) throws McValidationException {
	// No range check is made here. The int is stored as given.
	setAttribute(s_KeepHistoryHours, keepHours);
}

/**
 * detail或summary
 */
public String getDisplayMode() {
	String displayMode = getAttribute(s_DisplayMode).toString();
	// Only a value that isStringEqual matches to "summary" yields summary. For example, a stored
	// "compact" returns "detail".
	if (ToolUtilities.isStringEqual(displayMode, DISPLAY_MODE_SUMMARY)) {
		return DISPLAY_MODE_SUMMARY;
	} else {
		return DISPLAY_MODE_DETAIL; // 否则返回detail
	}
}
public void setDisplayMode(String displayMode) throws McValidationException {
	// The value is not checked against displayModeArr here. Unknown values are stored and read
	// back as detail.
	setAttribute(s_DisplayMode, displayMode);
}

}
