/*
 * Singleton that decides which class to instantiate for framework types a plugin may replace, and
 * holds the current instances of the replaceable hooks. Mappings come from classMap, filled
 * through registClassPlugin and cleared on each plugin reload, and from a static table read once
 * from a properties resource. newInstance and getRealClass go through getPluginMgr, which compares
 * the plugin manager's tag ID with _currTagID and, on change, runs afterPluginLoaded to rerun the
 * plugin entry and rebuild every hook. Each hook has its own ReentrantLock, and its updater also
 * holds the object monitor. DCore node status changes are dispatched through the current hook on a
 * thread pool.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.RunLogFormater;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DFlowPattern.DfpNodeHook;
import com.telrito.dfc.mgr.EFlow.EFlowPlugin;
import com.telrito.dfc.mgr.dcore.DCoreNodeHook;
import com.telrito.dfc.mgr.sqlComponent.SqlCmpPlugin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

//@formatter:off
// ! ----------- ----------- ----------- ----------- ----------- ----------- 
// ! 有一些框架内定义的关键类，在实例化的时候可由插件替换 
// ! 目前有： 
// ! 1) DCoreCacheNode的状态切换
// ! ----------- ----------- ----------- ----------- ----------- -----------
//@formatter:on
public class SysPluginMgr implements PluginAgentListener {

	// 系统插件entry
	public static final String com_telrito_system_plugin_main = "com.telrito.system.plugin.main";
	/**
	 * Alias of the entry class name; initPluginMain loads the plugin's main class under this name.
	 */
	public static final String ClassSysPluginMain = com_telrito_system_plugin_main;
	public static final String LOG = "SysPluginMgr";

	// 单实例
	static SysPluginMgr _instance = null;

	/**
	 * Lazy creation under the class lock, so the static mapping is loaded once, by the first
	 * caller.
	 */
	public static synchronized SysPluginMgr getInstance() {
		if (_instance == null) {
			_instance = new SysPluginMgr();
		}
		return _instance;
	}

	protected SysPluginMgr() {
		// 静态插件
		loadStaticPlugin();
	}

	// ------- ------- ------- ------- ------- ------- ------- ------- -------
	// ------- DCNode的名称状态变更
	// DCore状态切换的处理队列
	CmnThreadPool _poolCoreChanged = new CmnThreadPool("DCoreNode_Changed_Plugin_Thread",
			0, MppContext.getInt("com.telrito.plugin.dcore.threadpool.size", 5));

	// ---------- ------ ---------- ------ ---------- ------
	volatile DCoreNodeHook _coreNodeHook = null;
	/**
	 * Guards _coreNodeHook so a reader waits while updateCoreNodeHook is replacing it.
	 */
	ReentrantLock _lockCoreNodePlugin = new ReentrantLock();

	public DCoreNodeHook getCoreNodeHook() {
		_lockCoreNodePlugin.lock();
		try {
			return _coreNodeHook;
		} finally {
			_lockCoreNodePlugin.unlock();
		}
	}

	/**
	 * One queued status-change event; the task name joins node RDN, flow optime and current
	 * millis, e.g. "N1_500_1700000000000".
	 */
	class NodeRunnable extends CmnRunnable {
		DCoreCacheNode _node;
		DCoreCacheNode _orgNode;
		long _flowOptime;

		public NodeRunnable(DCoreCacheNode node, DCoreCacheNode orgNode, long flowOptime) {
			super(node.getRDN() + "_" + flowOptime + "_" + System.currentTimeMillis());
			_node = node;
			_orgNode = orgNode;
			_flowOptime = flowOptime;
		}

		public void run() {
			// The hook is read again at run time, so an event queued before a reload that removed
			// the hook is dropped.
			DCoreNodeHook hook = SysPluginMgr.this.getCoreNodeHook();
			if (hook == null) {
				return;
			}
			hook.onNameStatusChanged(_node, _orgNode, _flowOptime);
		}
	}

	/**
	 * Checks for a hook before queuing, so nothing is queued when no plugin maps DCoreNodeHook;
	 * any error is logged and not passed to the caller.
	 */
	public void fireCoreStatusChanged(DCoreCacheNode node, DCoreCacheNode orgNode, long flowOptime) {
		try {
			DCoreNodeHook hook = getCoreNodeHook();
			if (hook == null) {
				return;
			}

			_poolCoreChanged.run(new NodeRunnable(node, orgNode, flowOptime));
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to handle core status changed", err);
		}
	}

	// -------- -------- -------- -------- -------- --------
	public synchronized void afterPluginLoaded(long newTagID) {
		// The tag is recorded first: the update calls below reach newInstance, then getPluginMgr,
		// which would run afterPluginLoaded again if the tag still differed.
		_currTagID = newTagID;
		// Cleared before the plugin entry runs, so mappings from the previous plugin do not
		// survive the reload.
		clearClassMap();

		JPluginAgentMgr mgr = JPluginAgentMgr.getInstance();
		// Must run before the updates below, since they resolve classes through getPluginClass and
		// classMap.
		initPluginMain(mgr);

		// 初始化后直接设置threadLoader
		mgr.setCurrenThreadLoader();

		// 更新 EFlow插件
		updateEFlowPlugin();

		// 更新 主流程的实体的Hook
		updateCoreNodeHook();

		// 更新 流程模板的Hook
		updateDfpNodeHook();

		// 更新 运行日志输出格式
		updateRunLogHook();
		
		// 更新最新sql组件插件
		updateSqlCmpPlugin();
	}

	// ---------- ------ ---------- ------ ---------- ------
	public synchronized void updateCoreNodeHook() {
		_lockCoreNodePlugin.lock();
		try {
			// With plugins enabled, an empty name means neither classMap nor the static table maps
			// DCoreNodeHook, so no hook is installed and fireCoreStatusChanged does nothing.
			String coreHookClass = getPluginClass(DCoreNodeHook.class);
			if (ToolUtilities.isStringEmpty(coreHookClass)) {
				_coreNodeHook = null;
			} else {
				_coreNodeHook = newInstance(DCoreNodeHook.class);
			}
		} catch (Throwable err) {
			// A failing plugin class leaves no hook rather than the previous one.
			_coreNodeHook = null;
			ToolUtilities.error(LOG, err);
		} finally {
			_lockCoreNodePlugin.unlock();
		}
	}

	// -------- --------
	public void updateRunLogHook() {
		try {

			// Replaced on every reload; when RunLogFormater is not mapped, newInstance creates
			// RunLogFormater itself.
			RunLog.setFormater(newInstance(RunLogFormater.class));

		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}
	}

	// ---------- ------ ---------- ------ ---------- ------
	volatile DfpNodeHook _dfpNodeHook = new DfpNodeHook();
	ReentrantLock _lockDfpNodePlugin = new ReentrantLock();

	public synchronized void updateDfpNodeHook() {// as afterPluginLoaded: the monitor, then _lockDfpNodePlugin
		_lockDfpNodePlugin.lock();
		try {
			String dfpHookClass = getPluginClass(DfpNodeHook.class);
			if (ToolUtilities.isStringEmpty(dfpHookClass)) {
				// Unlike the core hook, an unmapped or failing DfpNodeHook falls back to a default
				// instance, so getDfpNodeHook does not return null after these paths.
				_dfpNodeHook = new DfpNodeHook();
			} else {
				_dfpNodeHook = newInstance(DfpNodeHook.class);
			}
		} catch (Throwable err) {
			_dfpNodeHook = new DfpNodeHook();
			ToolUtilities.error(LOG, err);
		} finally {
			_lockDfpNodePlugin.unlock();
		}
	}

	public DfpNodeHook getDfpNodeHook() {
		_lockDfpNodePlugin.lock();
		try {
			return _dfpNodeHook;
		} finally {
			_lockDfpNodePlugin.unlock();
		}
	}

	// --------
	volatile EFlowPlugin _eflowPlugin = new EFlowPlugin();
	ReentrantLock _lockEflowPlugin = new ReentrantLock();

	public synchronized void updateEFlowPlugin() {
		_lockEflowPlugin.lock();
		try {
			// No empty-name check: when EFlowPlugin is unmapped, newInstance builds the base
			// EFlowPlugin.
			_eflowPlugin = newInstance(EFlowPlugin.class);
		} catch (Throwable err) {
			_eflowPlugin = new EFlowPlugin();
			ToolUtilities.error(LOG, err);
		} finally {
			_lockEflowPlugin.unlock();
		}
	}

	public EFlowPlugin getEFlowPlugin() {
		_lockEflowPlugin.lock();
		try {
			return _eflowPlugin;
		} finally {
			_lockEflowPlugin.unlock();
		}
	}
	
	// --------
		volatile SqlCmpPlugin _scmpPlugin = new SqlCmpPlugin();
		ReentrantLock _lockScmpPlugin = new ReentrantLock();

		public synchronized void updateSqlCmpPlugin() {
			_lockScmpPlugin.lock();
			try {
				// Same pattern as updateEFlowPlugin: unmapped gives the base SqlCmpPlugin, failure
				// gives a fresh default.
				_scmpPlugin = newInstance(SqlCmpPlugin.class);
			} catch (Throwable err) {
				_scmpPlugin = new SqlCmpPlugin();
				ToolUtilities.error(LOG, err);
			} finally {
				_lockScmpPlugin.unlock();
			}
		}

		public SqlCmpPlugin getSqlCmpPlugin() {
			_lockScmpPlugin.lock();
			try {
				return _scmpPlugin;
			} finally {
				_lockScmpPlugin.unlock();
			}
		}

	// -------- --------
	protected synchronized boolean initPluginMain(JPluginAgentMgr pluginAgt) {
		try {
			// 获取指定名称的插件
			Class mainClass = pluginAgt.getValidClassLoader().loadClass(ClassSysPluginMain);
			if (mainClass == null)
				return false;

			// The entry class needs a public no-argument constructor and must extend
			// BaseSysPluginMain; otherwise the Throwable branch logs the error.
			BaseSysPluginMain mainEntry = (BaseSysPluginMain) mainClass.newInstance();
			if (mainEntry == null)
				return false;

			// 初始化此插件
			mainEntry.initSysPlugin();

			return false;

		} catch (ClassNotFoundException noPlugin) {
			// 没有插件包时
			ToolUtilities.warning(LOG, "Can't find system plugin entry : " + ClassSysPluginMain
					+ "\n" + ToolUtilities.getExceptionStatck(noPlugin));
			return false;

		} catch (Throwable exp) {
			// 读取plugin包错误

			exp.printStackTrace();

			ToolUtilities.error(LOG, "Failed to init system plug", exp);
			return false;
		}
	}

	// -------- -------- -------- -------- -------- --------
	// 重定的Class
	Map<String, String> classMap = new TreeMap<String, String>();

	public synchronized void clearClassMap() {
		classMap.clear();
	}

	/**
	 * Keyed by source class name, so a second registration for the same class replaces the first.
	 */
	public synchronized void registClassPlugin(Class srcClass, Class plugClass) {
		classMap.put(srcClass.getName(), plugClass.getName());
	}

	/**
	 * Resolution order: plugins disabled gives the class's own name; otherwise classMap, then the
	 * static table, which may yield null when neither maps it.
	 */
	public synchronized String getPluginClass(Class clazz) {
		if (!isEnable()) {
			// 插件功能禁用时，不允许使用动态
			return clazz.getName();
		}
		String clsName = clazz.getName();
		String s = classMap.get(clsName);
		if (ToolUtilities.isStringEmpty(s)) {
			return getStaticMappingClass(clazz.getName());
		} else {
			return s;
		}
	}

	// 当前的插件TagID
	volatile long _currTagID = -2;

	// -------- -------- -------- -------- -------- --------
	// Interface
	protected JPluginAgentMgr getPluginMgr() {
		JPluginAgentMgr mgr = JPluginAgentMgr.getInstance();

		// 最新插件影响
		synchronized (this) {
			// Compared under the monitor, so only one thread runs afterPluginLoaded for a given
			// tag change.
			long newTag = mgr.lockGetCurrentTagID();
			if (_currTagID != newTag) {
				afterPluginLoaded(newTag);
			}
		}

		return mgr;
	}
	
	/**
	 * 获取真实的class对象
	 * 
	 * @param clazz
	 * @return
	 */
	public static Class getRealClass(Class clazz) {
		// Resolves the class a plugin substitutes for clazz; if the mapped class cannot be loaded,
		// clazz itself is returned, e.g. X mapped to missing Y gives X.
		try {
			ClassLoader classLoader = null;
			// Disabled plugins use this class's own loader; note getPluginMgr is only called when
			// enabled, so no reload check happens then.
			if (isEnable()) {
				classLoader = SysPluginMgr.getInstance().getPluginMgr().getValidClassLoader();
			} else {
				classLoader = SysPluginMgr.class.getClassLoader();
			}

			String tgClass = SysPluginMgr.getInstance().getPluginClass(clazz);
			if (ToolUtilities.isStringEmpty(tgClass)) {
				return clazz;
			}
			
			return classLoader.loadClass(tgClass);
		} catch (ClassNotFoundException noClass) {
			return clazz;
		} catch (Exception err) {
			ToolUtilities.throwRuntimeException(err);
			return null;
		}
    }

	/**
	 * 优先使用插件创建对象
	 * 
	 * @param clazz
	 * @return
	 */
	public static <T> T newInstance(Class<T> clazz) {
		try {
			ClassLoader classLoader = null;
			if (isEnable()) {
				classLoader = SysPluginMgr.getInstance().getPluginMgr().getValidClassLoader();
			} else {
				classLoader = SysPluginMgr.class.getClassLoader();
			}

			String tgClass = SysPluginMgr.getInstance().getPluginClass(clazz);
			if (ToolUtilities.isStringEmpty(tgClass)) {
				// No mapping at all creates the requested class itself with its no-argument
				// constructor.
				return clazz.newInstance();
			}
			return (T) classLoader.loadClass(tgClass).newInstance();
		} catch (ClassNotFoundException noClass) {
			// A mapped class that the plugin loader cannot find falls back to the requested class.
			try {
				return clazz.newInstance();
			} catch (Throwable exp) {
				ToolUtilities.throwRuntimeException(exp);
				return null;
			}
		} catch (Exception err) {
			ToolUtilities.throwRuntimeException(err);
		}

		return null;
	}

	/**
	 * 优先使用插件创建对象
	 * 
	 * @param clazz
	 * @return
	 */
	public static <T> T newInstance(Class<T> clazz, Object... params) {
		try {
			ClassLoader classLoader = null;
			if (isEnable()) {
				classLoader = SysPluginMgr.getInstance().getPluginMgr().getValidClassLoader();
			} else {
				classLoader = SysPluginMgr.class.getClassLoader();
			}

			String tgClassName = SysPluginMgr.getInstance().getPluginClass(clazz);
			Class tgClazz = null;
			if (ToolUtilities.isStringEmpty(tgClassName)) {
				tgClazz = clazz;
			} else {
				tgClazz = classLoader.loadClass(tgClassName);
			}
			// The constructor is chosen to fit params, the same way in the fallback branch below.
			Constructor constructor = ToolUtilities.getBestConstructor(tgClazz, params);
			if ( constructor == null ){
				throw new Exception("Can't find constructor of class : "+tgClassName+", params : "+params);
			}
			return (T) constructor.newInstance(params);
	
		} catch (ClassNotFoundException noClass) {
			try {
				Constructor constructor = ToolUtilities.getBestConstructor(clazz, params);
				if ( constructor == null ){
					throw new Exception("Can't find constructor of class : "+clazz.getName()+", params : "+params);
				}
				return (T) constructor.newInstance(params);
			} catch (Throwable exp) {
				ToolUtilities.throwRuntimeException(exp);
				return null;
			}
		} catch (Exception err) {
			ToolUtilities.throwRuntimeException(err);
		}

		return null;
	}

	// -------- -------- -------- -------- -------- --------
	// 禁用插件、静态插件的功能
	protected static volatile boolean _enable = true;

	/**
	 * When false, getPluginClass returns each class's own name and the default loader is used, so
	 * both plugin and static mappings are ignored.
	 */
	public static void setEnable(boolean enable) {
		_enable = enable;
	}

	public static boolean isEnable() {
		return _enable;
	}

	// -------- -------- -------- -------- -------- --------
	// 获取默认的插件源码
	public static String getDefaultCode() {
		// Returns the bundled default plugin source, or null when the resource is absent or cannot
		// be read.
		URL rsFile = dfcutil.getResourceURL("LanguageRes/DefaultSystemPlugin.txt");
		if (rsFile == null) {
			return null;
		}

		try {
			byte[] bt = ToolUtilities.readAndCloseInputStream(rsFile.openStream());
			// Decoded with the platform default charset.
			return new String(bt);
		} catch (IOException exp) {
			exp.printStackTrace();
			return null;
		}
	}

	// -------- -------- -------- -------- -------- --------
	// 静态插件的类映射
	protected static ConcurrentHashMap<String, String> _staticClassMapping = new ConcurrentHashMap();

	// 获取配置的句柄
	public static final String CONF = "LanguageRes/SystemPlugin.conf";

	/**
	 * Each property key is a source class name and its value the replacement class; entries with
	 * an empty key or value are skipped, the rest are trimmed.
	 */
	protected void loadStaticPlugin() {
		try {
			// A null result means the resource does not exist, which leaves the static table
			// empty.
			Properties prop = ToolUtilities.loadResourceProp(CONF);
			if (prop == null) {
				// 没有本配置
				return;
			}

			// 读取所有的配置
			for (Map.Entry ent : prop.entrySet()) {
				String src = (String) ent.getKey();
				String plugin = (String) ent.getValue();

				if (ToolUtilities.isStringEmpty(src) || ToolUtilities.isStringEmpty(plugin)) {
					// 名字不对, 跳过
					continue;
				}

				ToolUtilities.info(LOG, "Regist static system plugin : " + src + "=>" + plugin);
				registStaticPlugin(src.trim(), plugin.trim());
			}

		} catch (IOException exp) {
			ToolUtilities.error(LOG, "Failed to init static system plugin config", exp);
		}
	}

	protected void registStaticPlugin(String sourceClass, String pluginClass) {
		// The table is static, so entries are shared by every instance and a repeated key
		// overwrites.
		_staticClassMapping.put(sourceClass, pluginClass);
	}

	public Map<String, String> getStaticClassMapping() {
		// Returns the live table itself, so changes made through it affect later lookups.
		return _staticClassMapping;
	}

	public String getStaticMappingClass(String srcClassName) {
		// Null when the class has no static mapping, which getPluginClass passes on to its
		// callers.
		return _staticClassMapping.get(srcClassName);
	}

}
