/*
 * A queue model type that inherits everything from DCoreQueue. It adds only a no-argument
 * constructor that resolves this class's model name through MDUtil and chains to the String
 * constructor.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.datacore.DCoreQueue;

public class EFlowQueue extends DCoreQueue {
	private static final long serialVersionUID = -2714481260773973628L;

	public EFlowQueue() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowQueue.class));
	}

	public EFlowQueue(String ClassName) throws McValidationException {
		super(ClassName);
	}


}
