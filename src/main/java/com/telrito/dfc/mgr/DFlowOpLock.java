/*
 * Coordinates a whole-flow lock with per-node locks. The flow lock belongs to one thread at a time
 * and is reentrant: each lockFlow call pushes a message, each unlockFlow by the owner pops one,
 * and the owner is cleared when the stack becomes empty. Node locks come from a StringLock and are
 * refused while another thread holds the flow, and an outermost lockFlow waits until no node lock
 * is held. The lockFlow_ wrappers differ only in their message and, for start and terminate, in
 * the lock type they record.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class DFlowOpLock {
	/**
	 * Guards _flowLockThread and _lockFlowMsgs, and is held only for short checks and updates,
	 * never during the wait for node locks.
	 */
	protected ReentrantLock _lock = new ReentrantLock();

	protected Thread _flowLockThread = null;

	/**
	 * A message stack with one entry per nested lockFlow; the top entry is the one shown in lock
	 * messages.
	 */
	protected List<String> _lockFlowMsgs = new ArrayList<String>();

	StringLock _nodeLock = new StringLock(1000);

	public static class FlowLockException extends RuntimeException {
		public FlowLockException() {
			super();
		}

		public FlowLockException(String sMsg) {
			super(sMsg);
		}
	}

	/**
	 * throws if flow is locked by another thread
	 */
	public void assertFlowUnlocked() {
		_lock.lock();
		try {
			if (isFlowLockedByOtherThread()) {
				throw new FlowLockException(getLockFlowMsg());
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * peek lock msg
	 * 
	 * @return empty if not locked by another thread, otherwise the lock message
	 */
	public String peekFlowLockMsg() {
		_lock.lock();
		try {
			if (isFlowLockedByOtherThread() == false) {
				return "";
			}
			return getLockFlowMsg();
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * true if flow is locked by other thread, not current thread
	 * 
	 * @return
	 */
	protected boolean isFlowLockedByOtherThread() {
		return (_flowLockThread != null && _flowLockThread != Thread.currentThread());
	}

	protected void lockFlow(String sMsg, long timeOut) throws TimeoutException {
		boolean bNested;
		_lock.lock();
		// The owner is claimed and the message pushed under _lock, so after this point lockNode in
		// any other thread throws; node locks taken earlier are what the loop below waits for.
		try {
			if (isFlowLockedByOtherThread()) {
				throw new FlowLockException(getLockFlowMsg());
			}
			bNested = (_flowLockThread == Thread.currentThread());
			_flowLockThread = Thread.currentThread();
			_lockFlowMsgs.add(sMsg);
		} finally {
			_lock.unlock();
		}
		// a nested level needs no wait: only the owner can hold node locks now
		if (bNested) {
			return;
		}
		// check node now
		// wait unlock all nodes
		long lStartTime = System.currentTimeMillis();
		// Polls every 10 ms. For example, with timeOut 5000 it gives up once more than 5000 ms
		// have passed and releases the flow lock it just took before throwing.
		while (_nodeLock.hasLock()) {
			ToolUtilities.sleep(10);
			if ((System.currentTimeMillis() - lStartTime) > timeOut) {
				// do not forget to unlock flow
				unlockFlow();
				throw new TimeoutException("Time out to wait unlock all nodes");
			}
		}
	}

	public void unlockFlow() {
		_lock.lock();
		try {
			// A call from a thread that is not the owner does nothing, so an unmatched unlock
			// cannot release another thread's lock.
			if (_flowLockThread != Thread.currentThread()) {
				return;
			}
			if (_lockFlowMsgs.isEmpty() == false) {
				_lockFlowMsgs.remove(_lockFlowMsgs.size() - 1);
			}
			// The lock type resets only when the last level is released, so a start or terminate
			// type stays set through any nested levels.
			if (_lockFlowMsgs.isEmpty()) {
				_flowLockThread = null;
				_iLockType = NO_LOCK;
			}
		} finally {
			_lock.unlock();
		}
	}

	public String getLockFlowMsg() {
		_lock.lock();
		try {
			String sMsg = "";
			if (_lockFlowMsgs.isEmpty() == false) {
				sMsg = _lockFlowMsgs.get(_lockFlowMsgs.size() - 1);
			}
			// Prefixes the top message with the SrvRes text; with an empty stack, the message part
			// is empty.
			return SrvRes.getString("Data flow is locked") + " : " + sMsg;
		} finally {
			_lock.unlock();
		}
	}

	public Thread getLockedThread() {
		_lock.lock();
		try {
			return _flowLockThread;
		} finally {
			_lock.unlock();
		}
	}

	public ArrayList<String> getAllLockFlowMsg() {
		_lock.lock();
		try {
			String sMsg = "";
			if (_lockFlowMsgs.isEmpty()) {
				// Returns null, not an empty list, when the stack is empty; otherwise it returns a
				// copy made under _lock.
				return null;
			}
			return new ArrayList<String>(_lockFlowMsgs);
		} finally {
			_lock.unlock();
		}
	}

	// lock Node

	/**
	 * 
	 * @param node
	 * @throws TimeoutException
	 * @throws FlowLockException
	 */
	public StringLock.LockObject lockNode(String node) throws TimeoutException {
		_lock.lock();
		try {
			if (isFlowLockedByOtherThread()) {
				throw new FlowLockException(getLockFlowMsg());
			}
			// Checking the flow owner and taking the node lock both under _lock keeps lockFlow
			// from claiming the flow between these two steps.
			return _nodeLock.lockDN(node);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * no effect if parameter is null or empty or unlocked node name
	 * 
	 * @param node
	 */
	public void unlockNode(String node) {
		_nodeLock.unlockIfExist(node);
	}

	/**
	 * Passes a timeout to ToolUtilities.throwRuntimeException, so this method declares no checked
	 * exception.
	 */
	public void lockFlow_ReloadSelf(long timeOut) {
		try {
			lockFlow(SrvRes.getString("Is reloading whole flow"), timeOut);
		} catch (TimeoutException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}

	public void lockFlow_DestroySelf(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Is destroy self now"), timeOut);
	}

	public void lockFlow_TerminateFlow(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Is terminating data flow"), timeOut);
		_iLockType = LOCK_TERMINATE_FLOW;
	}

	public void lockFlow_ResetAllError(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Reseting all error nodes"), timeOut);
	}

	public void lockFlow_ResetAll(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Reseting all nodes"), timeOut);
	}

	public void lockFlow_SwitchPeriod(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Switching flow period"), timeOut);
	}

	public void lockFlow_UploadingProduction(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Uploading Production System From Development Environment"), timeOut);
	}

	public void lockFlow_ImportDFP(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Import from Data Flow Pattern"), timeOut);
	}

	/**
	 * The start and terminate wrappers set this after lockFlow succeeds, and the final unlockFlow
	 * clears it; it is volatile so that the isLocked_ checks can read it without _lock.
	 */
	volatile int _iLockType = NO_LOCK;
	public static final int NO_LOCK = 0;
	public static final int LOCK_TERMINATE_FLOW = 1;
	public static final int LOCK_START_FLOW = 2;

	public void lockFlow_StartFlow(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Starting data flow"), timeOut);
		_iLockType = LOCK_START_FLOW;
	}

	public boolean isLocked_StartFlow() {
		return (_iLockType == LOCK_START_FLOW);
	}

	public boolean isLocked_TerminateFlow() {
		return (_iLockType == LOCK_TERMINATE_FLOW);
	}

	public void lockFlow_ActivateFlow(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Activating data flow"), timeOut);
	}

	public void lockFlow_ModifyFlow(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Modifying data flow"), timeOut);
	}

	public void lockFlow_ModifyNodeAndLink(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Modifying data flow nodes and links"), timeOut);
	}

	public void lockFlow_ChangeQueue(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Changing queue"), timeOut);
	}

	public void lockFlow_ActiveSuspendFlow(long timeOut) throws TimeoutException {
		lockFlow(SrvRes.getString("Active or suspend flow"), timeOut);
	}
}
