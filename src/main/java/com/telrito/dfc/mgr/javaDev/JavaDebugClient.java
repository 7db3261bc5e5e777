/*
 * Tracks debug sessions on the client side, keyed by each code unit's RDN, with one polling thread
 * per session. startDebugJava asks the remote interface to launch, wraps the returned poller in a
 * ThreadPollDebug and registers it. That thread polls liveness and events, forwards trace, start
 * and result events to the debug console as GUI events, and removes itself from the map when it
 * ends. tryTerminate and terminateForce work from the same map, so isDebugging turns false once
 * the poll thread has stopped.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.gardian.AgentSysInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

/**
 * client of {@link JavaDebugRmtImpl}
 */
public class JavaDebugClient{

  /**
   * Lazily created singleton; getInstance is synchronized so concurrent first calls create only
   * one instance.
   */
  private static JavaDebugClient intance = null;

  public synchronized static JavaDebugClient getInstance() {
    if (intance == null)
      intance = new JavaDebugClient();
    return intance;
  }

  /**
   * A concurrent map is needed because poll threads remove their own entries while GUI callers
   * read and add entries.
   */
  Map<String, ThreadPollDebug> mapDebugger = new ConcurrentHashMap<String, ThreadPollDebug>();

  public boolean isDebugging(String codeRdn) {
    return mapDebugger.containsKey(codeRdn);
  }

  public void startDebugJava(JavaCode code, String agentName, boolean usePlugin) throws Exception {

    ThreadPollDebug debugger = mapDebugger.get(code.getRDN());
    // A finished thread left in the map is cleared so the same code can be debugged again; a live
    // one blocks a second session.
    if (debugger != null) {
      if (debugger.isAlive())
        throw new Exception(dfcutil.getString("This code is still debugging"));
      else
        removeDebugger(debugger);
    }

    RmtLaunchPollerIntf rmt = dfcutil.getDfcIntf().startDebugJava(code, agentName, usePlugin);
    debugger = new ThreadPollDebug(code, rmt);
    // Registered before start, so the thread's onStop always finds an entry to remove.
    mapDebugger.put(code.getRDN(), debugger);
    debugger.start();

  }

  /**
   * Removes by the debugger's code RDN, which is the same key used when registering.
   */
  protected void removeDebugger(ThreadPollDebug debugger) {
    mapDebugger.remove(debugger._code.getRDN());
  }

  public void tryTerminate(String codeRdn, boolean forceStop) throws java.rmi.RemoteException {

    ThreadPollDebug pollThread = mapDebugger.get(codeRdn);
    if (pollThread == null)
      return;

    // A dead thread means the session is over, so only the stale map entry is dropped and no
    // remote call is made.
    if (!pollThread.isAlive()) {
      removeDebugger(pollThread);
      return;
    }

    pollThread._rmt.gui_tryTerminate();

    if (forceStop)
      pollThread._rmt.gui_tryForceTerminate();

  }

  public void terminateForce(String codeRdn, long timeForce, long timeOut) throws java.rmi.RemoteException, TimeoutException {

    long lStartTime = System.currentTimeMillis();
    // Polls every 500 ms until the poll thread has removed the entry. With timeForce 2000 and
    // timeOut 5000, a gentle terminate is sent for the first 2 s and a forced terminate after
    // that, and TimeoutException is thrown once 5 s have passed.
    while (isDebugging(codeRdn)) {

      if (System.currentTimeMillis() - lStartTime >= timeForce)
        getInstance().tryTerminate(codeRdn, true);
      else
        getInstance().tryTerminate(codeRdn, false);

      if (System.currentTimeMillis() - lStartTime >= timeOut)
        throw new TimeoutException(dfcutil.getString("Timed out for terminate debug"));

      ToolUtilities.sleep(500);
    }
  }

  class ThreadPollDebug extends Thread {

    JavaCode _code = null;

    RmtLaunchPollerIntf _rmt = null;

    public ThreadPollDebug(JavaCode code, RmtLaunchPollerIntf rmtDebugger) {
      this._code = code;
      this._rmt = rmtDebugger;
    }

    public String getSourceKey() {
      return _code.getFullClassName();
    }

    public void trace(String msg) {
      trace(msg, false);
    }

    public void trace(String msg, boolean activateWindow) {
      // Level 1 is used for normal trace output and level 3 for errors; error output also always
      // activates the console window.
      dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), msg + "\n", Integer.valueOf(1), Boolean.valueOf(activateWindow));
    }

    public void printError(Throwable err) {
      printError(ToolUtilities.getExceptionStatck(err));
    }

    public void printError(String msg) {
      dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), msg + "\n", Integer.valueOf(3), Boolean.valueOf(true));
    }

    public void clearConsole() {
      dfcutil.fireSyncGuiEvent("CLEAR_DEBUG_CONSOLE", getSourceKey());
    }

    public void onStop() {
      removeDebugger(this);
    }

    public void popHandleEvents() throws java.rmi.RemoteException {
      // Drains all events queued on the remote poller in one call and handles them in order;
      // events with other keys are ignored.
      List<CmnEvent> srvEvents = _rmt.gui_popAllEvents();
      if (!ToolUtilities.isObjectEmpty(srvEvents)) {

        for (CmnEvent evt : srvEvents) {

          if ("EVT_TRACE".equals(evt.getKey())) {

            trace(evt.getString(0));

          } else if ("EVT_ON_BEGIN_RUNNING".equals(evt.getKey())) {

            // Stays "Local" when the remote side gives no run environment info or the lookup
            // fails.
            String sMsg = SrvRes.getString("Run at") + " : Local";

            AgentSysInfo agentInfo = null;
            try {
              agentInfo = _rmt.gui_getRunEnvInfo();
              if (agentInfo != null)
                sMsg = SrvRes.getString("Run at") + " : " + agentInfo.getHostname() + ":" + agentInfo.getRmiPort() + ", PID=" + agentInfo.getProcID();
            } catch (java.rmi.RemoteException exp) {
              printError(exp);
            }

            trace(sMsg, true);

          } else if ("EVT_RETURN_RESULT".equals(evt.getKey())) {

            // A Throwable result is printed as a stack trace and any other result as its logged
            // string, both at error level.
            Object obj = evt.getParam(0);
            if (obj instanceof Throwable) {
              printError((Throwable) obj);
            } else {
              printError(ToolUtilities.logString(obj, false));
            }

          }
        }
      }
    }

    public void run() {
      try {
        clearConsole();
        boolean isSrvAlive;
        // Checks liveness before sleeping and draining, then drains once more after the loop, so
        // events queued just before the server stopped are still shown.
        do {
          isSrvAlive = _rmt.gui_isAlive();
          ToolUtilities.sleep(100);
          popHandleEvents();
        } while (isSrvAlive);
        popHandleEvents();
        onStop();
      } catch (Throwable err) {
        // Errors, including RemoteException from the poller, go to the console, and finally still
        // unregisters the session.
        printError(err);
        // exit with error..
      } finally {
        onStop();
      }
    }

  }
}
