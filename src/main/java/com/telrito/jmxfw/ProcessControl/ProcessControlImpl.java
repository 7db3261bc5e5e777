/*
 * Single remote process control, created and exported through RmiFactory on the first getInstance
 * call. exitProcess returns at once; a new thread waits a second, so the remote reply can go back,
 * then calls System.exit.
 */
package com.telrito.jmxfw.ProcessControl;

import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.rmi.RemoteException;

public class ProcessControlImpl implements ProcessControlIntf {

	private static ProcessControlImpl _me = null;

	public static synchronized ProcessControlImpl getInstance() throws RemoteException {
		if (_me == null)
			_me = new ProcessControlImpl();
		return _me;
	}

	private ProcessControlImpl() throws RemoteException {
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public long getProcessID() {
		return ProcessHandle.current().pid();
	}

	@Override
	public void exitProcess(final int status) {
		Thread thrd = new Thread("Exit by process control") {
			public void run() {
				try {
					// An interrupt only ends the wait early; the exit still follows.
					Thread.sleep(1000);
				} catch (InterruptedException exp) {
				}
				System.exit(status);
			}
		};
		thrd.start();
	}
}
