/*
 * Keeps a map of worker ports to WorkerEntry records and manages one worker JVM per port.
 * startWorker writes the worker's conf files and launches it; the worker then calls registWorker
 * and pingByWorker, and the other methods reach it through the WorkerCtrlIntf it handed over.
 * setMaster records the master and adds the ports it lists. A remote call that fails clears the
 * entry's control handle and keeps the error, which getWorkerError reports. The map and master
 * fields are guarded by this object's lock, while remote calls to workers or the master run
 * outside it, so a slow peer does not hold the lock.
 */
package com.telrito.gardian;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

/**
 * Guardian of this machine. Each worker runs as its own JVM (com.telrito.agent.StartWorker) in
 * the folder workers/&lt;port&gt;, whose conf/ holds the worker's RMI port and the master's
 * address; its output goes to worker.out there. The worker registers itself back through
 * SERVICE_GUARDIAN on this machine's RMI port and pings it.
 */
public class GuardianImpl extends RemoteObject implements GuardianIntf {
	private static final long serialVersionUID = 2317760212478113702L;
	public static final String LOG = "Guardian";
	public static final String WORKER_MAIN = "com.telrito.agent.StartWorker";
	public static final String WORKERS_DIR = "workers";
	public static final String OUTPUT_FILE = "worker.out";

	/**
	 * Single instance; the constructor exports it for RMI and registers it as SERVICE_GUARDIAN, so
	 * the first getInstance call does both.
	 */
	private static GuardianImpl instance = null;

	public static synchronized GuardianImpl getInstance() throws RemoteException {
		if (instance == null)
			instance = new GuardianImpl();
		return instance;
	}

	/** One worker port known to this guardian. */
	static class WorkerEntry {
		/**
		 * Set only by startWorker, so a worker started any other way can have a ctrl but no
		 * process here.
		 */
		Process process;
		WorkerCtrlIntf ctrl;
		/**
		 * Time in ms of the worker's last registration or ping; -1 before either.
		 */
		long lastPing = -1;
		/**
		 * Cause of the last lost connection or failed start; cleared when the worker registers or
		 * is started again.
		 */
		Throwable error;
	}

	/**
	 * The TreeMap keeps ports in ascending order, so bulk starts and upgrades go through them from
	 * low to high.
	 */
	private final Map<Integer, WorkerEntry> workers = new TreeMap<Integer, WorkerEntry>();
	private transient MasterIntf master = null;
	private String masterKey = "";
	/**
	 * Default that startWorker writes until setMaster records the caller's address.
	 */
	private String masterIP = "127.0.0.1";
	/**
	 * -1 means no master yet, and startWorker then gives the worker this process's own RMI port.
	 */
	private int masterPort = -1;

	private GuardianImpl() throws RemoteException {
		RmiFactory.getInstance().UnicastRemoteObject(this);
		ServiceObjectFactoryImpl.getInstance().putService("SERVICE_GUARDIAN", this);
	}

	/**
	 * Creates the entry on first use, so any port named by the master, an install or a start
	 * becomes known here.
	 */
	private synchronized WorkerEntry entry(int port) {
		WorkerEntry e = workers.get(port);
		if (e == null) {
			e = new WorkerEntry();
			workers.put(port, e);
		}
		return e;
	}

	public synchronized String ping() throws RemoteException {
		// Key of the master set last, or empty before any setMaster or when that master returned
		// null.
		return masterKey == null ? "" : masterKey;
	}

	public void setMaster(MasterIntf master, String agentRDN) throws RemoteException {
		// The master's IP is the RMI caller's address, which startWorker later writes for the
		// workers.
		String ip = "127.0.0.1";
		try {
			ip = RemoteServer.getClientHost();
		} catch (Exception exp) {
			// a local call: the master runs in this process
		}
		// The three remote calls run before the lock is taken; known entries are kept, and only
		// new ports are added, none removed.
		String key = master.getMachineKey();
		int port = master.getRmiPort();
		java.util.Set<Integer> ports = master.getWorkerPorts(agentRDN);
		synchronized (this) {
			this.master = master;
			this.masterKey = key;
			this.masterIP = ip;
			this.masterPort = port;
			if (ports != null) {
				for (Integer p : ports)
					entry(p);
			}
		}
	}

	public synchronized MasterIntf getMasterRMI() throws RemoteException {
		return master;
	}

	public AgentSysInfo getGuardianWorkInfo() throws RemoteException {
		return AgentInfoGetter.getSysInfo(MppContext.getRmiPort());
	}

	public void registWorker(WorkerCtrlIntf worker) throws RemoteException {
		// Re-registering replaces the handle and clears the error; an unknown port gets a new
		// entry.
		int port = worker.getPort();
		synchronized (this) {
			WorkerEntry e = entry(port);
			e.ctrl = worker;
			e.error = null;
			e.lastPing = System.currentTimeMillis();
		}
		ToolUtilities.info(LOG, "Worker registered : " + port);
	}

	public synchronized void unregistWorker(int port) throws RemoteException {
		WorkerEntry e = workers.get(port);
		// Keeps the entry and its process; only the control handle is dropped.
		if (e != null)
			e.ctrl = null;
	}

	public synchronized void pingByWorker(int port) throws RemoteException {
		WorkerEntry e = workers.get(port);
		// Pings for unknown ports are ignored.
		if (e != null)
			e.lastPing = System.currentTimeMillis();
	}

	public synchronized WorkerCtrlIntf getWorkerByWorker(int port) throws RemoteException {
		WorkerEntry e = workers.get(port);
		if (e == null || e.ctrl == null)
			throw new RemoteException("Worker is not registered : " + port);
		// A lookup by the worker counts as a ping too.
		e.lastPing = System.currentTimeMillis();
		return e.ctrl;
	}

	private synchronized WorkerCtrlIntf getCtrl(int port) {
		WorkerEntry e = workers.get(port);
		return e == null ? null : e.ctrl;
	}

	private synchronized void lostWorker(int port, WorkerCtrlIntf ctrl, Throwable err) {
		WorkerEntry e = workers.get(port);
		// Clears the entry only while it still holds the handle that failed, so a worker that
		// registered again in the meantime stays connected.
		if (e != null && e.ctrl == ctrl) {
			e.ctrl = null;
			e.error = err;
		}
	}

	public boolean isWorkerAlive(int port) throws RemoteException {
		WorkerCtrlIntf ctrl = getCtrl(port);
		if (ctrl == null)
			return false;
		try {
			ctrl.ping();
			return true;
		} catch (Throwable err) {
			lostWorker(port, ctrl, err);
			return false;
		}
	}

	public synchronized Throwable getWorkerError(int port) throws RemoteException {
		WorkerEntry e = workers.get(port);
		// Returns null while the worker is connected and its stored error once it is lost; an
		// unknown port, or one that never connected, gets a new exception naming that state.
		if (e == null)
			return new Exception("Worker is not installed : " + port);
		if (e.ctrl == null && e.error == null)
			return new Exception("Worker is not connected : " + port);
		return e.ctrl == null ? e.error : null;
	}

	public long getWorkerLoading(int port) throws RemoteException {
		WorkerCtrlIntf ctrl = getCtrl(port);
		// 0 when no worker is connected; a remote failure marks the worker lost and is rethrown.
		if (ctrl == null)
			return 0;
		try {
			return ctrl.getLoading();
		} catch (RemoteException err) {
			lostWorker(port, ctrl, err);
			throw err;
		}
	}

	public AgentSysInfo getWorkerSysInfo(int port) throws RemoteException {
		WorkerCtrlIntf ctrl = getCtrl(port);
		// A remote failure here propagates without marking the worker lost.
		return ctrl == null ? null : ctrl.getWorkerInfo();
	}

	public WorkerCtrlIntf prepareCallWorker(int port) throws Exception {
		// Pings first, so a dead worker fails here with a plain message.
		if (!isWorkerAlive(port))
			throw new Exception("Worker is not alive : " + port);
		return getCtrl(port);
	}

	public void installNewWorker(int port) throws Exception {
		// The entry is made before the launch, so the port stays known even if the start throws.
		entry(port);
		startWorker(port);
	}

	public void uninstallWorker(int port) throws Exception {
		// The process is stopped before the entry is removed, because stopWorker does nothing for
		// an unknown port.
		stopWorker(port);
		synchronized (this) {
			workers.remove(port);
		}
	}

	public void restartWorkerAndWait(int port, long waitStartTimeout) throws Exception {
		// Any old process is stopped first, so this also starts a stopped worker; it then polls
		// every 200 ms until the worker registers and answers a ping, or throws TimeoutException
		// once waitStartTimeout has passed.
		stopWorker(port);
		startWorker(port);
		long end = System.currentTimeMillis() + waitStartTimeout;
		while (!isWorkerAlive(port)) {
			if (System.currentTimeMillis() > end)
				throw new TimeoutException("Worker did not start in " + waitStartTimeout + "ms : " + port);
			Thread.sleep(200L);
		}
	}

	public void asyncStartAllWorkers(long waitStartTimeout) throws RemoteException {
		List<Integer> ports;
		synchronized (this) {
			// Ports are copied under the lock, so the loop below runs without holding it.
			ports = new ArrayList<Integer>(workers.keySet());
		}
		for (Integer port : ports) {
			// Skipped when the worker answers, or when its process is still up, for example
			// started but not yet registered.
			if (isWorkerAlive(port) || isProcessRunning(port))
				continue;
			// One thread per port, so workers start in parallel; a failure is stored as the
			// entry's error and logged.
			new Thread("Start worker " + port) {
				public void run() {
					try {
						restartWorkerAndWait(port, waitStartTimeout);
					} catch (Throwable err) {
						synchronized (GuardianImpl.this) {
							entry(port).error = err;
						}
						ToolUtilities.error(LOG, err);
					}
				}
			}.start();
		}
	}

	private synchronized boolean isProcessRunning(int port) {
		WorkerEntry e = workers.get(port);
		return e != null && e.process != null && e.process.isAlive();
	}

	/** workers/&lt;port&gt; beside the conf folder of this process: the worker reads ../../conf/base.conf. */
	public static File getWorkerDir(int port) {
		String conf = MppContext.getConfFile();
		// With a conf file at /opt/app/conf/base.conf, port 8001 gives /opt/app/workers/8001; with
		// no conf file, the workers folder lies under the current working folder.
		File home = conf == null ? new File("") : new File(conf).getAbsoluteFile().getParentFile().getParentFile();
		return new File(new File(home.getAbsoluteFile(), WORKERS_DIR), "" + port);
	}

	/** Writes the worker's settings and starts its JVM; an already running process is kept. */
	protected void startWorker(int port) throws IOException {
		// Nothing happens while this guardian's process for the port is still alive.
		if (isProcessRunning(port))
			return;
		File dir = getWorkerDir(port);
		File conf = new File(dir, "conf");
		conf.mkdirs();
		String ip;
		int mport;
		// The master's address is read under the lock; the file writes and the launch run outside
		// it.
		synchronized (this) {
			ip = masterIP;
			mport = masterPort > 0 ? masterPort : MppContext.getRmiPort();
		}
		// Three files with one value each: the worker's own RMI port, the master's IP and the
		// master's port.
		Files.write(new File(conf, "worker_rmi_port.conf").toPath(), ("" + port).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "master_ip.conf").toPath(), ip.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "master_port.conf").toPath(), ("" + mport).getBytes(StandardCharsets.UTF_8));
		List<String> cmd = new ArrayList<String>();
		// The worker uses the same Java runtime as this process.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Exports the package com.sun.tools.jdi of module jdk.jdi to class-path code in the
		// worker.
		cmd.add("--add-exports");
		cmd.add("jdk.jdi/com.sun.tools.jdi=ALL-UNNAMED");
		// the worker runs on this machine: its RMI objects carry the address this process announces
		String host = System.getProperty("java.rmi.server.hostname");
		if (host != null)
			cmd.add("-Djava.rmi.server.hostname=" + host);
		cmd.add("-cp");
		// Absolute entries keep the class path valid, since the worker runs in its own folder.
		cmd.add(absoluteClassPath());
		cmd.add(WORKER_MAIN);
		// Standard output and error are merged and appended to worker.out, so output from earlier
		// runs is kept.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, OUTPUT_FILE)));
		Process proc = pb.start();
		synchronized (this) {
			WorkerEntry e = entry(port);
			e.process = proc;
			e.error = null;
		}
		ToolUtilities.info(LOG, "Worker process started : " + port + ", PID=" + proc.pid());
	}

	static String absoluteClassPath() {
		StringBuilder sb = new StringBuilder();
		// Empty entries are dropped, and each remaining one is made absolute against this
		// process's working folder.
		for (String s : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (s.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(File.pathSeparator);
			sb.append(new File(s).getAbsolutePath());
		}
		return sb.toString();
	}

	/** Asks the worker to exit, then ends the process this guardian started. */
	protected void stopWorker(int port) {
		WorkerCtrlIntf ctrl;
		Process proc;
		// The handles are taken and cleared under the lock; the slow shutdown then runs outside
		// it.
		synchronized (this) {
			WorkerEntry e = workers.get(port);
			if (e == null)
				return;
			ctrl = e.ctrl;
			proc = e.process;
			e.ctrl = null;
			e.process = null;
		}
		if (ctrl != null) {
			try {
				ctrl.stopWorker();
			} catch (Throwable err) {
				// the worker exits while answering
			}
		}
		if (proc != null) {
			try {
				// Waits up to 5 s for a clean exit, then kills the process and waits up to 5 s
				// more; an interrupt kills it at once.
				if (!proc.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
					proc.destroyForcibly();
					proc.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
				}
			} catch (InterruptedException exp) {
				proc.destroyForcibly();
			}
		}
	}

	/**
	 * Lines of the worker's output file. startLine &lt; 0 gives the last lastLineCount lines.
	 */
	public MultiPageResult<String> readWorkerLastOutput(int port, int startLine, int lastLineCount) throws Exception {
		File out = new File(getWorkerDir(port), OUTPUT_FILE);
		// The whole file is read on every call; a missing file gives zero lines.
		List<String> lines = out.exists() ? Files.readAllLines(out.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		int from = startLine < 0 ? Math.max(0, lines.size() - lastLineCount) : Math.min(startLine, lines.size());
		int to = Math.min(lines.size(), from + Math.max(0, lastLineCount));
		MultiPageResult<String> result = new MultiPageResult<String>();
		result.setListData(new ArrayList<String>(lines.subList(from, to)));
		result.setStartPos(from);
		result.setTotalCount(lines.size());
		return result;
	}

	public boolean checkWorkerVersion() throws RemoteException {
		MasterIntf m = getMasterRMI();
		if (m == null)
			return false;
		String masterVer = m.getVersion();
		// True only when the master reports a version that differs from this process's; false with
		// no master or no version.
		return masterVer != null && !masterVer.equals(getWorkerVersion());
	}

	public String getWorkerVersion() throws RemoteException {
		// The version comes from this process's release info; workers are launched with the same
		// class path.
		return ReleaseInfoParser.getInstance().getServerVersion();
	}

	public String forceUpgradeAll(boolean isForceIgnoreVersionCheck) throws Exception {
		List<Integer> ports;
		synchronized (this) {
			ports = new ArrayList<Integer>(workers.keySet());
		}
		// Restarts every known worker one after another, each waiting up to START_AGENT_TIMEOUT;
		// the first failure stops the loop and is thrown.
		for (Integer port : ports)
			restartWorkerAndWait(port, GUDConst.START_AGENT_TIMEOUT);
		return getWorkerVersion();
	}
}
