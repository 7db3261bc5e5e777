/*
 * Runs a Java class's static main method inside the agent as a debug session, reporting through
 * the inherited launch-poller state: running, begin, stop, result and alive. startDebug_LocalMode
 * builds a class loader from the package's class paths, an optional zipped jar bundle unpacked
 * into a temp folder, and in-memory class bytes. It then starts the session with an anonymous
 * subclass whose OnStop closes the loader and deletes the temp folder. startDebug runs the class
 * on a new thread and records its id so the terminate calls can interrupt or stop it.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.UserRunnable;
import com.telrito.common.util.ZipUtils;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.gui.LvUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

import org.mvel2.rmtLaunch.RmtLaunchPollerImpl;

/**
 * java debugger that runs the main method of java code in its own thread and reports through the launch poller.
 */
public class JavaDebugRmtImpl extends RmtLaunchPollerImpl {

  public JavaDebugRmtImpl() throws java.rmi.RemoteException {}

  /**
   * start debug
   */
  public void startDebug(JavaProjectMo pjMo, JavaCode code, LvClassLoader loader, org.mvel2.TraceListener tc) {
    // The UserRunnable parameters carry this debugger, the loader, the full class name and the
    // trace listener, which run reads back by index.
    Thread debugThr = new Thread(new UserRunnable(new Object[] { this, loader, code.getFullClassName(), tc }) {
      @Override
      public void run() {
        // Installs the trace listener on the debug thread so output from the user code is routed
        // to this session.
        LvUtil.setCurrentThreadTraceListener(tc);
        try {

          JavaDebugRmtImpl.this.OnRunning();
          
          JavaDebugRmtImpl debugger = (JavaDebugRmtImpl) getParam(0);
          LvClassLoader loader = (LvClassLoader) getParam(1);
          String mainClass = getString(2);
          Class mainCls = loader.loadClass(mainClass);
          Method mainMth = null;
          // Takes the first public static method named main, whatever its parameters; getMethods
          // also includes inherited public methods.
          Method[] mths = mainCls.getMethods();
          for (Method mth : mths)
            if (mth.getName().equals("main") && LvJavac.isMemberStatic(mth)) {
              mainMth = mth;
              break;
            }
          if (mainMth == null)
            throw new Exception("Please declare 'public static void main()' function in " + mainClass);

        debugger.OnBeginRunning();
          
          // A no-argument main gets no arguments; otherwise one null String is passed, so
          // main(String[] args) receives args as null. The Class object given as receiver is
          // ignored because the method is static.
          if (ToolUtilities.isObjectEmpty(mainMth.getParameterTypes()))
            mainMth.invoke(mainCls);
          else
            mainMth.invoke(mainCls, (String) null);
          
          debugger.OnStop();
        } catch (Throwable exp) {
          // Any failure, including a missing main or an exception from user code, is stored as the
          // result.
          JavaDebugRmtImpl.this.setResult(exp);
        } finally {
          LvClassLoader.clearThreadRC();
          
          JavaDebugRmtImpl.this.setResult(null);
          // Marking the session not alive in finally ends the client's liveness polling whether
          // main returned or threw.
          JavaDebugRmtImpl.this.setAlive(false);
        }
      }
    });
    // Setting the context class loader lets code in main that looks up classes or resources
    // through the thread find the debug loader's entries.
    debugThr.setContextClassLoader(loader);
    debugThr.setName("DEBUG : " + pjMo.getName() + "/" + code.getFullClassName());
    debugThr.start();
    // Recorded right after start so terminateDebug can find the thread by its id.
    this.setMainThreadID(debugThr.getId());
  }

  /**
   * To start debugger in local mode
   */
  public static JavaDebugRmtImpl startDebug_LocalMode(JavaDebugPkg dbgPkg) throws Exception{
    
    LvClassLoader loader;
    // In plugin mode, the plugin agent's class loader is passed to the new loader.
    if(dbgPkg.isUsePlugin())
      loader = new LvClassLoader(JPluginAgentMgr.getInstance().getValidClassLoader());
    else
      loader = new LvClassLoader();
    
    if (dbgPkg.getClassPath() != null) {
      for (String path : dbgPkg.getClassPath()) {
        // A trailing slash is appended to each class path entry before it is added.
        loader.addFilePath(path + "/");
      }
    }

    // The folder path is fixed even when no jar bundle arrives, since OnStop deletes it either
    // way.
    final File tmpJarFolder = new File("tmp/JAVA_DEBUG_" + ToolUtilities.allockUUID());
    byte[] bin = dbgPkg.getExtJarBin();
    if (bin != null) {
      ToolUtilities.createFolder(tmpJarFolder.getAbsolutePath());
      File tmpFile = new File("tmp/JAVA_DEBUG_" + ToolUtilities.allockUUID() + ".zip");
      ToolUtilities.saveFile(tmpFile.getAbsolutePath(), bin, false);
      try {
        ZipUtils.unzip(tmpFile.getAbsolutePath(), tmpJarFolder.getAbsolutePath());
      } finally {
        // The temporary zip is deleted whether or not unzipping succeeds; only the unpacked folder
        // stays for the session.
        ToolUtilities.deleteFileFolder(tmpFile);
      }
      loader.addFolder(tmpJarFolder.getAbsolutePath());
    }
    
    Map<String, byte[]> extClasses = dbgPkg.getExtClasses();
    if (!ToolUtilities.isObjectEmpty(extClasses))
      for (Map.Entry<String, byte[]> ent : extClasses.entrySet()) {
        loader.addClassByte(ent.getKey(), ent.getValue());
      }
    
    // An anonymous subclass runs cleanup in OnStop after the superclass has recorded the stop.
    // Each cleanup step catches its own error, so a failed close still lets the folder be deleted.
    JavaDebugRmtImpl debugger = new JavaDebugRmtImpl() {

          @Override
          public void OnStop() throws java.rmi.RemoteException {
            super.OnStop();
            try {
              loader.close();
            } catch (Throwable exp) {
              exp.printStackTrace();
            }
            try {
              ToolUtilities.deleteFileFolder(tmpJarFolder);
            } catch (Throwable err) {
              err.printStackTrace();
            }
          }
        
        };
        
    // The debugger is passed as its own trace listener, so trace output from the user code flows
    // into its poller.
    debugger.startDebug(dbgPkg.getProjectMo(), dbgPkg.getCode(), loader, debugger);
    
    return debugger;
  }
  /**
   * @see org.mvel2.rmtLaunch.RmtLaunchPollerImpl#gui_tryTerminate()
   */
  @Override
  public void gui_tryTerminate() throws java.rmi.RemoteException {

    super.gui_tryTerminate();
    // interrupt main thread
    terminateDebug(false);
  }

  /**
   * @see org.mvel2.rmtLaunch.RmtLaunchPollerImpl#gui_tryForceTerminate()
   */
  @Override
  public void gui_tryForceTerminate() throws java.rmi.RemoteException {

    super.gui_tryForceTerminate();
    // interrupt and stop main thread
    terminateDebug(true);

  }

  /**
   * @param forceThreadStop also stop the main thread after interrupting it
   */
  public void terminateDebug(boolean forceThreadStop) {
    // Throws RuntimeException when the recorded thread cannot be found.
    Thread mainThread = this.getMainThread();
    if (mainThread == null)
      throw new RuntimeException("Can not find main thread : " + getMainThreadID());
    mainThread.interrupt();
    // Interrupting affects only code that waits or checks its interrupt flag; forced mode also
    // calls Thread.stop to end the thread.
    if (forceThreadStop)
      mainThread.stop();
    
  }

  static ReentrantLock lock = new ReentrantLock();

  public static void tryLock(String name) throws InterruptedException {

    lock.tryLock(1 * 60, TimeUnit.SECONDS);

    try {

      while (true) {
        LvUtil.trace(name + " - " + System.currentTimeMillis());
        ToolUtilities.sleep_withoutException(500);
      }

    } catch (Throwable e) {

      LvUtil.trace(name + " - finally");
      while (true) {
        LvUtil.trace("finally" + name + " - " + System.currentTimeMillis());

        ToolUtilities.sleep_withoutException(500);
      }

    }
  }

}
