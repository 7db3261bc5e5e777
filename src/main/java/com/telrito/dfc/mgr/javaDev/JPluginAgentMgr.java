/*
 * Keeps a locally cached copy of the plugin JARs published by the server and exposes them through
 * an LvClassLoader that sits on top of a replaceable basic loader. The constructor prunes stale
 * tag folders, loads whatever the tag file in lib_plugin points to, and five seconds later starts
 * a thread that polls the server tag, downloads changed JARs into lib_plugin/<tag>, and swaps in a
 * new loader. Every swap writes the tag file, reloads ClassFactory classes and notifies listeners.
 * Replaced loaders are parked in a dirty map and closed and deleted later. The reentrant
 * _lockUpdate guards the current tag, loader and info loader, while _lockDirty guards only the
 * dirty map.
 */
package com.telrito.dfc.mgr.javaDev;

import static com.telrito.common.util.javac.CodeUtil.ananyseClass;

import bap.plugin.CPluginExportPackage;
import bap.plugin.CPluginJarDto;
import bap.plugin.CPluginProjectDto;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.pojo.JPojoData;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.common.util.javac.ClassFactoryIntf;
import com.telrito.common.util.javac.ClassNameInfo;
import com.telrito.common.util.javac.CodeUtil.BasiceClassInfoLoader;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.PluginAgentIntf;
import com.telrito.dfc.gui.LvUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.env.EnvAgentMgr;
import com.telrito.jmxfw.util.rmi.LvRMIClassLoaderSpi;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.ms.tool.CmnUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;

import ms.cmn.util.TempFile;

import org.mvel2.TraceListener;
import org.mvel2.rmtLaunch.RmtClassLoaderTool;

public class JPluginAgentMgr implements ClassFactoryIntf, PluginAgentIntf {
	public static final String LOG = "PluginAgentMgr";
	public static final String LIB_PLUGIN_ROOT = "lib_plugin";
	public static final String LIB_PLUGIN_EXT_ROOT = "lib_plugin_ext";
	public static final String PLUGIN_TAG_FILE = "PluginTagID.finish";
	public static final String TMP_DOWNLOAD = "plugin_download";

	/**
	 * Guards only _dirtyLoader. It is taken separately from _lockUpdate so that old loaders can be
	 * parked or listed without waiting on a slow update.
	 */
	ReentrantLock _lockDirty = new ReentrantLock();
	/**
	 * Maps a replaced tag ID to its old loader until tryCleanDirtyLoader closes the loader and
	 * deletes its lib_plugin/<tag> folder. A TreeMap makes cleanup run in ascending tag order.
	 */
	Map<Long, LvClassLoader> _dirtyLoader = new TreeMap<>();
	ReentrantLock _lockUpdate = new ReentrantLock();// plugin jar文件更新锁
	/**
	 * Holds the stack captured by the latest lockUpdate, so that a thread timing out in lockUpdate
	 * can report where the lock was taken.
	 */
	volatile Exception _lockStack = null;
	public static final long INVALID_TAG_ID = -1;
	/**
	 * Static, so safePeekCurrentTagID can read it without an instance. A value of -1 means no
	 * plugin set is loaded.
	 */
	static volatile long _currTagID = INVALID_TAG_ID;
	volatile LvClassLoader _currentLoader = null;
	volatile BasiceClassInfoLoader _currInfoLoader = null;

	volatile PluginAgentListenerHandler _lsnrHandler = new PluginAgentListenerHandler();

	/**
	 * The first call also registers the instance with ClassFactory and starts SysPluginMgr, but
	 * only while the plugin feature is enabled. Later calls return the same instance whether or
	 * not it is enabled.
	 */
	public synchronized static JPluginAgentMgr getInstance() {// 单例模式，防止多线程同时初始化
		if (_instance == null) {
			ToolUtilities.info(LOG, "<=== Start initialize Plugin Agent Mgr (Enabled:" + isEnable() + ")===> \n" + ToolUtilities.getCurrentStack());
			_instance = new JPluginAgentMgr();
			if (isEnable()) {
				try {
					ClassFactory.setMe(_instance, _instance);
				} catch (Throwable err) {
					ToolUtilities.throwRuntimeException(err);
				}
				SysPluginMgr.getInstance();
			}
		}
		return _instance;
	}

	protected static JPluginAgentMgr _instance = null;

	/**
	 * The order matters. Stale tag folders are removed before tryLoadExistLocal reads the
	 * remaining one. A failed local load is only printed, so the instance is still created and the
	 * delayed ping thread can fetch plugins from the server later.
	 */
	protected JPluginAgentMgr() {
		removeUselessPluginFiles();
		initExternalListener();
		try {
			tryLoadExistLocal();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		ToolUtilities.asynCallFunctionAfterSleep(5000, this, "startAutoCheckThread", null);
	}

	public void initExternalListener() {
		addListner(EnvAgentMgr.getInstance());
		addListner(GuiPluginMgr.getInstance());
		addListner(SysPluginMgr.getInstance());
	}

	public void startAutoCheckThread() {
		_pingThread.start();
	}

	/**
	 * Zero and every negative value count as invalid, not just INVALID_TAG_ID.
	 */
	public static boolean isValidTagID(long tagID) {
		return tagID > 0;
	}

	/**
	 * Converts the checked timeout and interrupt exceptions into a runtime exception for callers
	 * that cannot declare them.
	 */
	protected void lockUpdate_NoError() {
		try {
			lockUpdate();
		} catch (Throwable exp) {// 什么异常都捕获
			ToolUtilities.throwRuntimeException(exp);
		}
	}

	// 插件更新加锁，30秒内取不到锁则超时
	protected void lockUpdate() throws TimeoutException, InterruptedException {
		// Because _lockUpdate is reentrant, a thread that already holds it can call this again
		// without waiting. checkAndUpgradePlugin relies on this when it calls lockGetCurrentTagID
		// and replaceLoader. Each nested call needs its own matching unlockUpdate.
		if (!_lockUpdate.tryLock(30, TimeUnit.SECONDS)) {// 尝试在30S之内取到，取到返回true
			throw new TimeoutException(SrvRes.getString("Timeout to wait for updating local plugin") + ", Thread Stack : " + Thread.currentThread().getName()
					+ " - " + getLockStackMsg());
		}
		_lockStack = new Exception("Record Stack");// 记录持锁的堆栈
	}

	protected String getLockStackMsg() {
		if (_lockStack == null) {
			return "";
		}
		return ToolUtilities.getExceptionStatck(_lockStack, false);
	}

	/**
	 * Must be called only by the thread holding the lock, once per successful lockUpdate.
	 * Otherwise ReentrantLock throws IllegalMonitorStateException.
	 */
	protected void unlockUpdate() {
		_lockUpdate.unlock();
		_lockStack = null;
	}

	public void resetMaster() throws Exception {
		lockUpdate();// 加锁后强制重新加载
		try {
			reloadPlugin();
		} finally {
			unlockUpdate();
		}
	}

	/**
	 * Drops the current loader first, which resets the tag to -1. This forces
	 * checkAndUpgradePlugin to see a mismatch with the server tag and download again, even if
	 * nothing changed on the server.
	 */
	public void reloadPlugin() throws Exception {
		ToolUtilities.warning(LOG, "Begin reload plugin\n" + ToolUtilities.getCurrentStack());
		ToolUtilities.info(LOG, "Begin reload plugin\n" + ToolUtilities.getCurrentStack());
		try {// 在finally里面打印全部日志，因为有可能出异常
			clearCurrLoader();
			checkAndUpgradePlugin();
		} finally {
			String allClasses = "";
			try {
				allClasses = ToolUtilities.logString(getClassInfoLoader().getClassMap().values(), false);
			} catch (Throwable e) {
				//不考虑
			}
			ToolUtilities.debug(LOG, "Finish reload plugin, All plugin classes (TagID=" + lockGetCurrentTagID() + ") : \n" + allClasses);
		}
	}

	public void clearCurrLoaderIfExist() throws TimeoutException, InterruptedException {
		if (_currentLoader != null) {
			clearCurrLoader();
		}
	}

	/**
	 * Parks the outgoing loader under its tag so that its folder is deleted later rather than
	 * while classes may still be loading from it. Then resetCurrLoader clears the fields and the
	 * tag file.
	 */
	public void clearCurrLoader() throws TimeoutException, InterruptedException {
		if (_currentLoader != null) {
			_lockDirty.lock();
			try {
				_dirtyLoader.put(_currTagID, _currentLoader);// 放老的到dirty里面，等待清理
			} finally {
				_lockDirty.unlock();
			}
		}
		resetCurrLoader();
	}

	/**
	 * After this runs, getPluginClassLoader returns null, so callers fall back to the basic or
	 * system loader. Deleting the tag file means a restart will not reload the dropped tag.
	 * Listeners receive -1 so they can drop plugin classes.
	 */
	protected synchronized void resetCurrLoader() throws TimeoutException, InterruptedException {
		System.out.println("<=== Reset Current Plugin Loader : " + lockGetCurrentTagID() + " ===>\n" + ToolUtilities.getCurrentStack());
		lockUpdate();
		try {
			_currentLoader = null;// 置空之后，就会返回basic
			_currInfoLoader = null;
			_currTagID = -1;// 将其更新为无效值
			ToolUtilities.deleteFileFolder(new File(getLocalTagFilePath()));// 将tag文件删除
			dispatchAfterLoaded(_currTagID);// 通知监听者当前tag为无效值
		} finally {
			unlockUpdate();
		}
	}

	public static String getLocalTagFilePath() {
		return LIB_PLUGIN_ROOT + "/" + PLUGIN_TAG_FILE;
	}

	// 从本地tag文件读取
	public static long getLocalTagID() {// 返回的值 表征当前plugin是哪个
		try {
			return ToolUtilities.getLong(ToolUtilities.readFile(getLocalTagFilePath(), "UTF-8").trim(), INVALID_TAG_ID);
		} catch (Throwable exp) {
			return INVALID_TAG_ID;
		}
	}

	/**
	 * The steps run in this order. The fields are set first, then the tag is written to disk, then
	 * ClassFactory reloads, then the RMI loader is updated, then ClassFactory listeners and this
	 * manager's listeners are notified, and finally the old loader is parked as dirty. Each
	 * notification is wrapped separately, so a failing listener does not stop the rest or undo the
	 * swap. When the feature is disabled, no loader is installed and any current one is cleared.
	 */
	protected void replaceLoader(long plugTagID, LvClassLoader loader, BasiceClassInfoLoader infoLoader)
			throws TimeoutException, InterruptedException, UnsupportedEncodingException, IOException {
		if (!isEnable()) {
			clearCurrLoaderIfExist();// 未启用时不设置loader
			return;
		}
		lockUpdate();// 加锁替换loader，老的loader放入dirty等待清理
		try {
			long orgTagID = _currTagID;
			LvClassLoader orgLoader = _currentLoader;
			_currTagID = plugTagID;
			_currentLoader = loader.setTag(plugTagID);
			_currInfoLoader = infoLoader;
			// 最新的当前ID
			ToolUtilities.saveFile(getLocalTagFilePath(), plugTagID + "", "UTF-8", false);
			ClassFactory.CallBack_ReloadClass(this);// 回调ClassFactory重新加载类
			try {// 同步设置RMI扩展类加载器
				LvRMIClassLoaderSpi.setExtClassLoader(getValidClassLoader());
			} catch (Throwable exp) {
				exp.printStackTrace();
			}
			try {
				ClassFactory.dispatchAfterLoaded(_currTagID);
			} catch (Throwable err) {
				ToolUtilities.fatal(LOG, "Failed to invoke plugin agent listener", err);
			}
			try {
				dispatchAfterLoaded(_currTagID);
			} catch (Throwable err) {
				ToolUtilities.fatal(LOG, "Failed to invoke plugin agent listener", err);
			}
			if (orgLoader != null) {
				_lockDirty.lock();
				try {
					_dirtyLoader.put(orgTagID, orgLoader);// 老的tag和loader放到dirty里面
				} finally {
					_lockDirty.unlock();
				}
			}
		} finally {
			unlockUpdate();
		}
	}

	/**
	 * Taking the lock means the caller waits for any replace in progress, up to 30 seconds, before
	 * reading the tag.
	 */
	public long lockGetCurrentTagID() {
		lockUpdate_NoError();
		try {
			return _currTagID;
		} finally {
			unlockUpdate();
		}
	}

	/**
	 * Reads the volatile field without waiting, so during an update it may return either the old
	 * tag or the new one.
	 */
	public static long safePeekCurrentTagID() {// 不加锁读取当前tag
		return _currTagID;
	}

	public String getCurrentPath() {
		lockUpdate_NoError();
		try {
			return getDstPath(lockGetCurrentTagID());
		} finally {
			unlockUpdate();
		}
	}

	public static String getDstPath(long tagID) {// 拼成 plugin tag 对应的目录
		return LIB_PLUGIN_ROOT + "/" + tagID;
	}

	/**
	 * Builds a loader for the server's current tag. Each JAR attachment is written to
	 * lib_plugin/<tag>/<jar name> and added to the class path. The JARs in lib_plugin_ext are
	 * added after them. Returns null when no server interface is available.
	 */
	protected Pair<Long, LvClassLoader> dowloadClassLoader() throws Exception {
		if (getIntf() == null) {
			return null;
		}
		long tagID = getIntf().getPluginTagID();
		LvClassLoader loader = new LvClassLoader(getBasicClassLoader());
		List<JarFileMo> lstJars = getIntf().getAllPluginJarFiles();// 获取全部插件jar
		for (JarFileMo jar : lstJars) {
			ToolUtilities.info(LOG, "Download plugin JAR file : " + jar.getName());
			AttachObject attachO = getIntf().getMoAttachObject(jar.getRDN(), "jarFile");
			String filePath = getDstPath(tagID) + "/" + jar.getName();
			ToolUtilities.saveFile(filePath, attachO.getAttach().getBytes(), false);// 加到lib里面 不覆盖
			loader.addFilePath(filePath);// 添加到class加载的路径中
		}
		// 需要补上extplugin
		List<String> lstExtJars = ToolUtilities.getAllFiles(LIB_PLUGIN_EXT_ROOT, "jar", false);
		if (lstExtJars != null) {
			for (String extJar : lstExtJars) {
				loader.addFilePath(extJar);
			}
		}

		return new Pair<Long, LvClassLoader>(tagID, loader);
	}

	/**
	 * Writes the JARs only into tmpPath and does not touch the live tag folder. It fails on the
	 * first JAR whose attachment or attachment content is null.
	 */
	protected void dowloadPluginOffline(String tmpPath) throws Exception {
		List<JarFileMo> lstJars = getIntf().getAllPluginJarFiles();// 获取全部插件jar
		for (JarFileMo jar : lstJars) {
			ToolUtilities.info(LOG, "Begin download(Offline) plugin JAR file : " + jar.getName());
			AttachObject attachO = getIntf().getMoAttachObject(jar.getRDN(), "jarFile");
			CmnUtil.assertNotNull(attachO, "Found empty jar MO : " + jar.getName());
			CmnUtil.assertNotNull(attachO.getAttach(), "Invalid empty attach object of jar MO : " + jar.getName());//这种情况有可能
			String filePath = tmpPath + "/" + jar.getName();
			byte[] bin = attachO.getAttach().getBytes();
			ToolUtilities.saveFile(filePath, bin, false);// 保存到临时目录 不覆盖
			ToolUtilities.info(LOG, "Saved plugin JAR file : " + jar.getName() + "(" + ToolBasic.fileSize2String(bin.length));
		}
	}

	/**
	 * Each call also schedules a lazy cleanup of dirty loaders, so normal class lookups gradually
	 * release old tag folders.
	 */
	protected LvClassLoader getPluginClassLoader() {
		cleanDirtyLater();
		if (isEnable()) {
			return _currentLoader;
		}
		return null;
	}

	public ClassLoader getRuntimeLoader() {
		LvClassLoader plug = getPluginClassLoader();
		if (plug != null) {
			return plug;
		}
		return CmnUtil.getSystemLoader();
	}

	/**
	 * Never returns null. When no plugin loader exists, each call builds a new LvClassLoader over
	 * the basic loader.
	 */
	public LvClassLoader getValidClassLoader() {
		LvClassLoader lvCls = getPluginClassLoader();
		if (lvCls != null) {
			return lvCls;
		}
		return new LvClassLoader(getBasicClassLoader());
	}

	/**
	 * -1:表示没有有效的LvClassLoader tag
	 */
	public long getClassLoaderTag() {
		LvClassLoader lvCls = getPluginClassLoader();
		if (lvCls != null) {
			return lvCls.getTag();
		}
		ClassLoader basicLoader = getBasicClassLoader();
		if (basicLoader != null && basicLoader instanceof LvClassLoader) {
			return ((LvClassLoader) basicLoader).getTag();
		}
		return INVALID_TAG_ID;
	}

	/**
	 * Always returns a new child loader, so per-thread state set on it does not leak into the
	 * shared current loader.
	 */
	public LvClassLoader newValidClassLoader() {
		LvClassLoader lvCls = getPluginClassLoader();
		if (lvCls != null) {
			return new LvClassLoader(lvCls);
		}
		return new LvClassLoader(getBasicClassLoader());
	}

	/**
	 * The remote-launch hook installs a fresh context loader for the calling thread with rcVars as
	 * its RC map. It registers any extra class bytes on that loader, then converts rcVars values
	 * to fake POJOs resolved through it.
	 */
	public static RmtClassLoaderTool getRmtClassloaderTool() {
		return new RmtClassLoaderTool() {
			@Override
			public ClassLoader setThreadClassloader(Map rcVars, Map<String, byte[]> extClasses) {
				LvClassLoader loader = JPluginAgentMgr.getInstance().setCurrenThreadLoader(rcVars);
				if (extClasses != null) {
					for (Entry<String, byte[]> entry : extClasses.entrySet()) {
						loader.addClassByte(entry.getKey(), entry.getValue());
					}
				}
				// 这里反序列化好像没有classloader概念，所以不需要考虑tag的问题。仅仅需要解决ext class问题 即可
				JPojoData.convertToFakePojo(rcVars, loader);
				return loader;
			}

			@Override
			public ClassLoader getValidClassloader() {
				return JPluginAgentMgr.getInstance().getValidClassLoader();
			}
		};
	}

	public ClassLoader setCurrenThreadLoader() {
		return setCurrenThreadLoader(null);
	}

	/**
	 * A non-null listener is carried to the new context loader through the RC map under
	 * "$TRACE_LISTENER$", the key that printCurrTraceLsnr reads back.
	 */
	public LvClassLoader setCurrenThreadLoaderTC(TraceListener traceLsnr) {
		// 若TraceListener不为null,则自动set进本地线程变量（如果之前的非null,先替换掉）
		LvUtil.setCurrentThreadTraceListener(traceLsnr);
		if (traceLsnr == null) {
			return setCurrenThreadLoader(null);
		} else {
			Map map = new TreeMap();
			map.put("$TRACE_LISTENER$", traceLsnr);// 放到 LvClassloader 里面
			return setCurrenThreadLoader(map);
		}
	}

	/**
	 * When RC is given, the loader from newValidClassLoader is wrapped in one more child, and the
	 * RC map is stored for the current thread. The result becomes this thread's context loader.
	 */
	public LvClassLoader setCurrenThreadLoader(Map<String, Object> RC) {
		LvClassLoader clsLoader = newValidClassLoader();
		if (RC != null) {// 若有RC,则将此RC设置给LvCLassLoader
			if (clsLoader instanceof LvClassLoader) {
				clsLoader = new LvClassLoader(clsLoader);
			}
			LvClassLoader.setCurrentThreadRC(RC);//就是每个线程set进去一个map
		}
		Thread.currentThread().setContextClassLoader(clsLoader);// 设置线程上下文类加载器
		return clsLoader;
	}

	@Override
	public BasiceClassInfoLoader getClassInfoLoader() {
		return _currInfoLoader;
	}

	/**
	 * Returns null when no info loader has been built, for example after resetCurrLoader.
	 */
	public Map<String, List<ClassNameInfo>> getAllPluginClassMap() throws Exception {
		return getClassInfoLoader() == null ? null : getClassInfoLoader().getClassMap();
	}

	public <T> T newInstance(Class<T> clazz) throws Exception {
		return (T) newInstance(clazz.getName());
	}

	@Override
	public Object newInstance(String className) throws Exception {
		ClassLoader loader = getValidClassLoader();
		Class clazz = loader.loadClass(className);
		return ToolBasic.newObject(clazz);
	}

	public <T> T newInstance(Class<T> clazz, Object... params) throws Exception {
		return (T) newInstance(clazz.getName(), params);
	}

	/**
	 * Picks the constructor with ToolUtilities.getBestConstructor based on the given arguments, so
	 * overloads are resolved at run time against the plugin-loaded class.
	 */
	public Object newInstance(String className, Object... params) throws Exception {
		ClassLoader loader = getValidClassLoader();
		Class clazz = loader.loadClass(className);
		Constructor cc = ToolUtilities.getBestConstructor(clazz, params);
		return cc.newInstance(params);
	}

	/**
	 * Resolves ToolUtilities through the current valid loader and then calls that class's static
	 * callFunction reflectively. The target method is therefore looked up from the loader chain
	 * that is active now.
	 */
	public Object callFunction(Object obj, String sFunName, Object... params)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		ClassLoader loader = getValidClassLoader();
		Class clazz = loader.loadClass(ToolUtilities.class.getName());// 用当前有效的loader加载ToolUtilities
		return ToolUtilities.callFunction(clazz, "callFunction", new Object[] { obj, sFunName, params });
	}

	/**
	 * Returns a copy so that callers can close loaders and delete folders without holding
	 * _lockDirty.
	 */
	protected Map<Long, LvClassLoader> getDirtyLoader() {
		_lockDirty.lock();
		try {
			return new TreeMap<Long, LvClassLoader>(_dirtyLoader);
		} finally {
			_lockDirty.unlock();
		}
	}

	protected void removeOneDirtyLoader(long tagID) {
		_lockDirty.lock();
		try {
			_dirtyLoader.remove(tagID);
		} finally {
			_lockDirty.unlock();
		}
	}

	/**
	 * If closing a loader throws IOException, its folder is not deleted and its entry stays in the
	 * map, so the next pass tries again.
	 */
	protected void tryCleanDirtyLoader() {
		Map<Long, LvClassLoader> allLoaders = getDirtyLoader();
		for (Entry<Long, LvClassLoader> entry : allLoaders.entrySet()) {
			try {
				entry.getValue().close();
				// 尝试删除文件
				forceCleanDirtyLoader(entry.getKey());
			} catch (IOException e) {
				//ignore
			}
		}
	}

	/**
	 * Returns true once the record is dropped and false when the folder still exists after
	 * deletion. In that case the entry stays dirty for a later retry. When the dirty tag equals
	 * the current tag, only the record is removed, because the live loader still reads that
	 * folder.
	 */
	protected boolean forceCleanDirtyLoader(long tagID) {
		ToolUtilities.info(LOG, "Try to delete Dirty Loader : " + tagID);
		if (tagID == lockGetCurrentTagID()) {// 当前loader仍在使用该目录，只移除dirty记录
			removeOneDirtyLoader(tagID);
			return true;
		}
		File fl = new File(getDstPath(tagID));
		ToolUtilities.deleteFileFolder(getDstPath(tagID));// 删除lib_plugin下的无效文件夹
		if (!fl.exists()) {
			removeOneDirtyLoader(tagID);
			if (tagID == lockGetCurrentTagID()) {
				try {
					resetCurrLoader();
				} catch (Throwable exp) {
					exp.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Folder names under lib_plugin are tag IDs. With a local tag of 42, lib_plugin/42 is kept and
	 * a folder such as lib_plugin/41 is deleted. Plain files, such as the tag file, are kept. With
	 * no valid local tag, the whole lib_plugin folder is removed.
	 */
	protected void removeUselessPluginFiles() {
		long lCurrID = getLocalTagID();// 读取本地tag文件
		if (!isValidTagID(lCurrID)) {
			ToolUtilities.deleteFileFolder(LIB_PLUGIN_ROOT);
			return;
		}
		File rootFile = new File(LIB_PLUGIN_ROOT);
		if (!rootFile.exists()) {
			return;
		}
		for (File childFile : rootFile.listFiles()) {// 子目录名为tag，删除非当前tag的目录
			if (childFile.isDirectory() && !ToolUtilities.isStringEqual(childFile.getName(), lCurrID + "")) {
				ToolUtilities.deleteFileFolder(childFile);
			}
		}

		// 清理临时下载目录
		try {
			if (!ToolUtilities.deleteDir(new File("temp/" + TMP_DOWNLOAD))) {
				ToolUtilities.warning("Failed to clean plugin temp download folder : " + TMP_DOWNLOAD);
			}
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to clean plugin temp download folder : " + TMP_DOWNLOAD, err);
		}
	}

	/**
	 * Every call to cleanDirtyLater adds a null item, and handle ignores the list it receives. The
	 * items only serve as triggers for tryCleanDirtyLoader.
	 */
	LazyPool _lazyCleanDirty = new LazyPool(5000) {
		@Override
		public void handle(List objects) {
			tryCleanDirtyLoader();
		}
	};

	public void cleanDirtyLater() {
		_lazyCleanDirty.add(null);
	}

	LvClassLoader _basicLoader = new LvClassLoader(CmnUtil.getSystemLoader());

	/**
	 * Nothing happens when the same instance is passed again. On a real change, the old basic
	 * loader is destroyed, the current plugin loader is rebuilt on the new parent, and
	 * ClassFactory classes and plugin class info are refreshed. Only ClassFactory listeners are
	 * notified here, not this manager's listeners.
	 */
	public void setBasicLoader(LvClassLoader basicLoader) throws Exception {
		boolean changed = _basicLoader != basicLoader;
		if (changed && _basicLoader != null) {
			LvClassLoader.destroyClassLoader(_basicLoader);// 关闭老的basic loader
		}
		_basicLoader = basicLoader;
		if (changed) {
			lockUpdate();
			try {
				if (_currentLoader != null) {
					_currentLoader = _currentLoader.replaceBasic(basicLoader);
					ClassFactory.CallBack_ReloadClass(this);
					if (_currInfoLoader != null) {
						_currInfoLoader.parseClassLoader(basicLoader);
					}
				}
				try {
					ClassFactory.dispatchAfterLoaded(_currTagID);
				} catch (Throwable err) {
					ToolUtilities.fatal(LOG, "Failed to invoke plugin agent listener", err);
				}
			} finally {
				unlockUpdate();
			}
		}
	}

	public LvClassLoader getBasicClassLoader() {
		return _basicLoader;
	}

	// 检查服务端插件版本，不一致则下载并替换loader
	public void checkAndUpgradePlugin() throws Exception {
		if (!isEnable()) {
			clearCurrLoaderIfExist();
			return;
		}
		lockUpdate();
		try {
			long currTagID = lockGetCurrentTagID();
			if (ToolUtilities.isDebug()) {
				System.out.println("Begin check local plugin. Current Tag ID=" + currTagID);
			}
			dfcIntf intf = getIntf();
			if (intf == null) {
				System.out.println("Clear current loader");
				clearCurrLoaderIfExist();
				return;
			}
			long srvTagID = intf.getPluginTagID();
			if (srvTagID == currTagID) {// 版本一致则不更新
				return;
			}
			// 下载之
			System.out.println("<=== Begin download plugin. Server Tag=" + srvTagID + ", My Tag=" + currTagID + " ===>");
			System.out.println(ToolUtilities.getCurrentStack());
			Pair<Long, LvClassLoader> pair = dowloadClassLoader();
			if (pair == null) {
				return;
			}
			BasiceClassInfoLoader infoLoader = new BasiceClassInfoLoader();
			List<String> lstJars = getPluginJars(pair.left);
			for (String jarPath : lstJars) {
				ananyseClass(jarPath, infoLoader);
			}
			replaceLoader(pair.left, pair.right, infoLoader);
			System.out.println("Finish download plugin. New Tag ID=" + srvTagID);
		} finally {
			if (ToolUtilities.isDebug()) {
				System.out.println("Quit check and download plugin.");
			}
			unlockUpdate();
		}
	}

	/**
	 * 脱机模式：先把插件下载到临时目录，再加锁复制到tag目录并替换loader
	 */
	public void checkAndUpgradePlugin_Offline() throws Exception {
		if (!isEnable()) {
			clearCurrLoaderIfExist();// 如果需要自动更新的插件关闭 直接 clear
			return;
		}
		long currTagID = lockGetCurrentTagID();
		if (ToolUtilities.isDebug()) {
			System.out.println("Begin check local plugin. Current Tag ID=" + currTagID);
		}
		dfcIntf intf = getIntf();
		if (intf == null) {// intf为空时无法更新，清理当前loader
			ToolUtilities.warning(LOG, "Clear current loader");
			clearCurrLoaderIfExist();
			return;
		}
		long srvNewTagID = intf.getPluginTagID();
		if (srvNewTagID == currTagID) {
			return;
		}
		// 下载之
		ToolUtilities.info(LOG, "<=== Begin download plugin. Server Tag=" + srvNewTagID + ", My Tag=" + currTagID + " ===>");
		ToolUtilities.info(LOG, ToolUtilities.getCurrentStack());
		try (TempFile tmpFile = new TempFile(TMP_DOWNLOAD + "/auto_upgrade_plugin_" + srvNewTagID + "__" + currTagID)) {// 先下载到临时目录
			dowloadPluginOffline(tmpFile.getAbsolutePath());
			long srvTagID_AfterDownlow = intf.getPluginTagID();
			if (srvTagID_AfterDownlow != srvNewTagID) {
				ToolUtilities.warning(LOG, "Tag id changed after auto download : " + srvTagID_AfterDownlow);
				return;
			}
			LvClassLoader loader;
			lockUpdate();
			try {
				String dstPath = getDstPath(srvNewTagID);
				// Clears any partial folder left by an earlier attempt, so the loader sees only
				// the JARs just downloaded.
				ToolUtilities.cleanFolder(dstPath, true);
				ToolUtilities.copyFile(tmpFile.getAbsolutePath(), dstPath, false);
				loader = new LvClassLoader(getBasicClassLoader());
				List<String> allFiles = ToolUtilities.getAllFiles(dstPath, null);
				for (String jarFile : allFiles) {
					loader.addFilePath(jarFile);
				}
				// 需要补上extplugin
				List<String> lstExtJars = ToolUtilities.getAllFiles(LIB_PLUGIN_EXT_ROOT, "jar", false);
				if (lstExtJars != null) {
					for (String extJar : lstExtJars) {
						loader.addFilePath(extJar);
					}
				}
				BasiceClassInfoLoader infoLoader = new BasiceClassInfoLoader();
				List<String> lstJars = getPluginJars(srvNewTagID);
				for (String jarPath : lstJars) {
					ananyseClass(jarPath, infoLoader);
				}
				// Only this path merges class info from the basic loader into the info loader
				// before installing it.
				infoLoader.parseClassLoader(getBasicClassLoader());
				replaceLoader(srvNewTagID, loader, infoLoader);
				ToolUtilities.info(LOG, "Finish download plugin. New Tag ID=" + srvNewTagID);
			} finally {
				if (ToolUtilities.isDebug()) {
					System.out.println("Quit check and download plugin.");
				}
				unlockUpdate();
			}
		}
	}

	/**
	 * Never returns null. Plugin JARs come first and lib_plugin_ext JARs are appended after them.
	 * A missing tag folder yields only the ext JARs.
	 */
	public List<String> getPluginJars(long tagID) throws IOException {
		List<String> lstJars = ToolUtilities.getAllFiles(getDstPath(tagID), "jar", false);
		if (lstJars == null) {
			lstJars = new ArrayList<String>();
		}
		// 需要补上extplugin
		List<String> lstExtJars = ToolUtilities.getAllFiles(LIB_PLUGIN_EXT_ROOT, "jar", false);
		if (lstExtJars != null) {
			lstJars.addAll(lstExtJars);
		}
		return lstJars;
	}

	/**
	 * With no valid local tag, the folder lib_plugin/-1 supplies no JARs, so a loader holding only
	 * the ext JARs is still installed under tag -1.
	 */
	public void tryLoadExistLocal() throws Exception {
		lockUpdate();
		try {
			long localTagID = getLocalTagID();
			BasiceClassInfoLoader infoLoader = new BasiceClassInfoLoader();
			List<String> lstJars = getPluginJars(localTagID);
			LvClassLoader loader = new LvClassLoader(getBasicClassLoader());
			if (lstJars != null) {
				for (String jarPath : lstJars) {
					ananyseClass(jarPath, infoLoader);// 解析jar里的类信息
					loader.addFilePath(jarPath);// 本地纯路径加载
				}
			}
			replaceLoader(localTagID, loader, infoLoader);
		} finally {
			unlockUpdate();
		}
	}

	protected dfcIntf getIntf() throws Exception {
		return dfcutil.getDfcIntf();
	}

	/**
	 * 定时检查并自动更新插件，同时清理老版本的loader
	 */
	protected Thread _pingThread = new Thread("Auto ping and check plugin version") {
		@Override
		public void run() {
			while (true) {
				ToolUtilities.sleep(5000);
				try {
					checkAndUpgradePlugin_Offline();// 比较server和当前版本，下载新的jar并设置新的classloader
					tryCleanDirtyLoader();// 关闭老tag的loader并删除本地老tag插件目录
				} catch (Throwable err) {
					ToolUtilities.error(LOG, err);
				}
			}
		}
	};

	public void addListner(PluginAgentListener lsnr) {
		_lsnrHandler.addListner(lsnr);
	}

	public void removeListner(PluginAgentListener lsnr) {
		_lsnrHandler.removeListner(lsnr);
	}

	public Vector<PluginAgentListener> getListners() {
		return _lsnrHandler.getListners();
	}

	public Vector<PluginAgentListener> getListnersCopy() {
		return _lsnrHandler.getListnersCopy();
	}

	protected void dispatchAfterLoaded(long newTagID) {
		ToolUtilities.infoAndOutput(LOG, "Dispatch plugin loaded event : " + newTagID);
		_lsnrHandler.dispatchAfterLoaded(newTagID);
	}

	/**
	 * When false, the check and replace paths clear the current loader instead of installing one,
	 * and getPluginClassLoader returns null.
	 */
	protected volatile static boolean _enable = true;

	public static void setEnable(boolean enable) {
		_enable = enable;
	}

	public static boolean isEnable() {
		return _enable;
	}

	public static String printCurrThread() {
		return "" + Thread.currentThread().getId();
	}

	/**
	 * Assumes the thread's context loader is an LvClassLoader, as set by setCurrenThreadLoader.
	 * Any other loader causes a ClassCastException here.
	 */
	public static String printCurrThreadRC() {
		return "" + ((LvClassLoader) Thread.currentThread().getContextClassLoader()).getRC().hashCode();
	}

	public static String printCurrTraceLsnr() {
		return "" + ((LvClassLoader) Thread.currentThread().getContextClassLoader()).getRC().get("$TRACE_LISTENER$");
	}

	// 替换基础loader
	public void replaceBasicLoader(LvClassLoader loader) throws Exception {
		setBasicLoader(loader);
	}

	public void replaceModelLoader(LvClassLoader daoLoader) {
		_basicLoader.replaceBasic(daoLoader);
	}

	public long getPluginTag() throws Exception {
		return getIntf().getPluginTagID();
	}

	public long getCurrentPluginTag() {// 获取当前tag
		return _currTagID;
	}

	/**
	 * Reads the JARs of the current tag under the update lock, so a swap cannot delete them
	 * mid-read. The map is keyed by ToolBasic.getPureFileName, so a later file with the same key
	 * replaces an earlier one. Names in excludeNames are skipped. Returns null when there are no
	 * JARs.
	 */
	public Map<String, byte[]> downloadPlugin(boolean onlyPublic, Collection<String> excludeNames) throws Exception {
		lockUpdate();
		try {
			long currTagID = lockGetCurrentTagID();
			List<String> lstJars = getPluginJars(currTagID);
			if (CmnUtil.isObjectEmpty(lstJars)) {
				return null;
			}
			Map<String, byte[]> mapJars = new HashMap<String, byte[]>();
			for (String file : lstJars) {
				String key = ToolBasic.getPureFileName(file);
				if (excludeNames != null && excludeNames.contains(key)) {
					continue;
				}
				byte[] bt = ToolUtilities.readFile(file);
				mapJars.put(key, bt);
			}
			return mapJars;
		} finally {
			unlockUpdate();
		}
	}

	/**
	 * Replaces any plugin with the same project name by deleting it and creating a new one. Each
	 * JAR is attached under the new plugin's RDN. When publishNow is set, the result is published.
	 * The method returns null.
	 */
	public CPluginProjectDto exportPublishPlugin(CPluginExportPackage pkg, boolean publishNow) throws Exception {
		JPluginMo existPlugin = getIntf().getPluginByName(pkg.getProjectName());
		if (existPlugin != null) {
			getIntf().deletePlugin(existPlugin.getRDN());
		}
		JPluginMo plugin = new JPluginMo();
		plugin.setName(pkg.getProjectName());
		plugin = getIntf().createPlugin(plugin);
		if (pkg.getLstJars() != null) {
			for (CPluginJarDto jar : pkg.getLstJars()) {
				JarFileMo jarMo = new JarFileMo();
				jarMo.setPDN(plugin.getRDN());
				jarMo.setJarFile(jar.getName(), jar.getFileBin());
				getIntf().addPluginJarFile(jarMo);
			}
		}
		if (publishNow) {
			getIntf().publishPlugin("Export Project To Plugin");
		}
		return null;
	}
}
