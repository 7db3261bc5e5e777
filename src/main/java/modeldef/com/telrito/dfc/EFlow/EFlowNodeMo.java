/*
 * Defines a flow node as a DCorePool whose attribute map drops the inherited run-tracking, timing
 * and period attributes. It also maps two node-specific status codes to readable labels. The
 * trimmed map is built once under lock_ and cached statically.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;

public class EFlowNodeMo extends DCorePool {
	
	/**
	 * 任务等待检测
	 */
	public static final String s_STATUS_CMB_CHECKING = "Pending";
	
	/**
	 * 子任务失败，并忽略失败，继续下一个节点 
	 */
	public static final String s_STATUS_CMB_FINISH_IGNORE_FAIL = "Ignore";
	
	
	private static final long serialVersionUID = 646462606855962815L;

	public EFlowNodeMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowNodeMo.class));
	}

	public EFlowNodeMo(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	
private static HashMap<String, AttributeType> nameTypesMap = null;

public HashMap<String, AttributeType> getAttributeNameTypes() {
	synchronized (lock_) {
		if (nameTypesMap == null) {
			// The clone keeps the removals out of DCorePool's own map. Removing a key that is
			// absent does nothing.
			nameTypesMap = (HashMap<String, AttributeType>) super
					.getAttributeNameTypes().clone();
			// 移除一些属性
			nameTypesMap.remove("opTime");
			nameTypesMap.remove("appOptime");
			
			nameTypesMap.remove("RunStatus");
			
			nameTypesMap.remove("LastRunFinishTime");
			nameTypesMap.remove("LastRunStartTime");
			nameTypesMap.remove("LastRunStatusChangeTime");
			nameTypesMap.remove("LastRunResult");
			nameTypesMap.remove("LastErrorMsg");
			nameTypesMap.remove("LastErrorDetail");
			nameTypesMap.remove("LastTraceInfo");
			nameTypesMap.remove("StartConditionTrace");
			nameTypesMap.remove("Period");
		}
		return nameTypesMap;
	}
}


/**
 * 获取可读的状态
 */
public static String getStatusDesc(int iCmbStatus) {
	// A code of 10 gives "Pending" and 7 gives "Ignore". Any other code, for example 3, goes to
	// DCoreBase.getStatusDesc(3).
	if (iCmbStatus == 10) {
		return s_STATUS_CMB_CHECKING;
	}else if (iCmbStatus == 7) {
		return s_STATUS_CMB_FINISH_IGNORE_FAIL;
	} else {
		return DCoreBase.getStatusDesc(iCmbStatus);
	}
}


}
