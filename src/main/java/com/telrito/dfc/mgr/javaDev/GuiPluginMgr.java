/*
 * Maps a base class to the plugin class that should be instantiated in its place and creates
 * instances through the plugin class loader. A lookup checks the runtime map filled by
 * registClassPlugin first, then a static map read from a resource properties file when the
 * singleton is built. While the manager is disabled, every lookup returns the class itself. The
 * static newInstance and getRealClass go through getPluginMgr, which compares the plugin agent's
 * current tag ID with the last one seen. On a change it clears the runtime map and, when running
 * in the GUI, reruns the plugin main entry and reloads the EFlow plugin.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.EFlow.EFlowGuiPlugin;
import com.project.gui.common.GuiUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gui插件管理器，可以取得实现特定接口的Class，返回用户覆写的Class或者返回驰骋平台中的定义者，需要插件参与者在实现一个Class前先调用
 * 
 * getPluginClass() 函数，获得当前环境中实际可用的定义文件。
 */
public class GuiPluginMgr implements PluginAgentListener {

	static volatile boolean runInGUI = false;

	public static final String com_telrito_gui_plugin_main = "com.telrito.gui.plugin.main";
	public static final String ClassGuiPluginMain = com_telrito_gui_plugin_main;
	static GuiPluginMgr _instance = null;

	/**
	 * 获取Gui插件管理器的实例对象
	 * 
	 * @return
	 */
	public static synchronized GuiPluginMgr getInstance() {
		if (_instance == null) {
			_instance = new GuiPluginMgr();
		}
		return _instance;
	}

	Map<String, String> classMap = new TreeMap<String, String>();

	protected GuiPluginMgr() {
		loadStaticPlugin();
	}

	/**
	 * 清空Map
	 */
	public synchronized void clearClassMap() {
		classMap.clear();
	}

	public static boolean isRunInGUI() {
		return runInGUI;
	}

	public static void setRunInGUI(boolean isRunInGUI) {
		runInGUI = isRunInGUI;
	}

	/**
	 * 注册gui插件
	 * 
	 * @param srcClass
	 * 
	 * @param plugClass
	 */
	public synchronized void registClassPlugin(Class srcClass, Class plugClass) {
		// Keyed by class name, so a second registration for the same source class replaces the
		// first.
		classMap.put(srcClass.getName(), plugClass.getName());
	}

	/**
	 * 获得某个class的实际插件定义类
	 * 
	 * @param clazz
	 * @return
	 */
	public synchronized String getPluginClass(Class clazz) {
		if (!isEnable()) {
			return clazz.getName();
		}
		String clsName = clazz.getName();
		String s = classMap.get(clsName);
		// An empty runtime entry falls back to the static mapping, which may return null; callers
		// treat null or empty as having no override.
		if (ToolUtilities.isStringEmpty(s)) {
			return getStaticMappingClass(clazz.getName());
		}
		return s;
	}

	/**
	 * 记录最新的PluginTagID，当前Manager对应的 Tag ID，初次调用比较时初始化为-2，判断时将和实际的TagID
	 * 比较，如果不同则进入更新situation
	 */
	volatile long _currTagID = -2;

	/**
	 * 返回当前有效的PluginMgr，该方法将判定Tag ID信息，如果和原始传入不一致将会更新
	 * 
	 * 
	 * @return
	 */
	protected JPluginAgentMgr getPluginMgr() {
		JPluginAgentMgr mgr = JPluginAgentMgr.getInstance();
		long newTag = JPluginAgentMgr.safePeekCurrentTagID();

		// Any difference triggers a reload, including the first call, because the field starts at
		// -2 (unless the peeked ID is also -2).
		if (_currTagID != newTag) {
			afterPluginLoaded(newTag);
		}

		return mgr;
	}

	/* (non-Javadoc)
	 * @see com.telrito.dfc.mgr.javaDev.PluginAgentListener#afterPluginLoaded(long)
	 */
	@Override
	public synchronized void afterPluginLoaded(long newTagID) {
		// The tag is stored before the reload, so nested getPluginMgr calls made from
		// initGuiPluginMain or updateEFlowPlugin see no change and do not reload again.
		_currTagID = newTagID;
		clearClassMap();
		// Outside the GUI only the runtime map is cleared; the static mappings stay.
		if (!isRunInGUI()) {
			return;
		}

		// 初始化新的plugin 配置
		JPluginAgentMgr mgr = JPluginAgentMgr.getInstance();
		initGuiPluginMain(mgr);

		// update class loader
		GuiUtil.invokeLater(mgr, "setCurrenThreadLoader");

		// update EFlow
		updateEFlowPlugin();
	}

	public static String LOG = "GuiPluginMgr";

	/**
	 * 初始化gui plugin工程的GuiPluginMain
	 * 
	 * @param pluginAgt
	 * @return
	 */
	protected synchronized boolean initGuiPluginMain(JPluginAgentMgr pluginAgt) {
		try {
			// Loads the fixed entry class by name from the plugin agent's loader; it must extend
			// BaseGuiPluginMain, or the cast throws and is caught below.
			Class mainClass = pluginAgt.getValidClassLoader().loadClass(com_telrito_gui_plugin_main);
			if (mainClass == null)
				return false;

			BaseGuiPluginMain mainEntry = (BaseGuiPluginMain) mainClass.newInstance();
			if (mainEntry == null)
				return false;

			mainEntry.initGuiPlugin();
			return false;

		} catch (ClassNotFoundException noPlugin) {
			// A missing entry class is logged as a warning only.
			ToolUtilities.warning(LOG, "Can't find main gui plugin entry class : " + com_telrito_gui_plugin_main + "\n"
					+ ToolUtilities.getExceptionStatck(noPlugin));
			return false;

		} catch (Throwable exp) {
			exp.printStackTrace();
			return false;
		}

	}

	/**
	 * 创建对应接口的实现类对象，如果存在插件接口信息，将返回接口指定的类的实例对象，该对象具有接口对应的父类的能力，否则直接使用default构造函数返回父类的实例对象
	 * 
	 * @param clazz
	 * @return
	 */
	public static <T> T newInstance(Class<T> clazz) {
		try {
			ClassLoader classLoader = null;
			// The plugin loader is used only while the manager is enabled; calling getPluginMgr
			// here may first reload the mappings if the tag changed.
			if (isEnable()) {
				classLoader = GuiPluginMgr.getInstance().getPluginMgr().getValidClassLoader();
			} else {
				classLoader = GuiPluginMgr.class.getClassLoader();
			}

			String tgClass = getInstance().getPluginClass(clazz);
			if (ToolUtilities.isStringEmpty(tgClass)) {
				return clazz.newInstance();
			}

			// Class.newInstance needs an accessible no-argument constructor on the plugin class.
			return (T) classLoader.loadClass(tgClass).newInstance();
		} catch (ClassNotFoundException noClass) {
			// If the mapped class cannot be loaded, the base class is built instead; other
			// failures are rethrown as runtime exceptions.
			try {
				return clazz.newInstance();
			} catch (Throwable exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
		} catch (Exception err) {
			ToolUtilities.throwRuntimeException(err);
		}
		return null;
	}
	
	
	/**
	 * 创建对应接口的实现类对象，如果存在插件接口信息，将返回接口指定的类的实例对象，该对象具有接口对应的父类的能力，否则直接使用对应参数类型的构造函数返回父类的实例对象
	 * 
	 * @param clazz
	 * @param params
	 * @return
	 */
	public static <T> T newInstance(Class<T> clazz, Object... params) {
		try {
			ClassLoader classLoader = null;
			if (isEnable()) {
				classLoader = GuiPluginMgr.getInstance().getPluginMgr().getValidClassLoader();
			} else {
				classLoader = GuiPluginMgr.class.getClassLoader();
			}
			
			String tgClassName = getInstance().getPluginClass(clazz);
			Class tgClazz = null;
			if (ToolUtilities.isStringEmpty(tgClassName)) {
				tgClazz = clazz;
			}else{
				tgClazz = classLoader.loadClass(tgClassName);
			}
			
			// ToolUtilities.getBestConstructor picks the constructor from the argument values; the
			// fallback path below uses the same lookup on the base class.
			Constructor c = ToolUtilities.getBestConstructor(tgClazz, params);
			if (c == null) {
				throw new Exception("Can't find constructor of class : " + tgClassName + ", params : " + params);
			}
			return (T) c.newInstance(params);
		}catch (ClassNotFoundException noClass) {
			try {
				Constructor c = ToolUtilities.getBestConstructor(clazz, params);
				if (c == null) {
					throw new Exception("Can't find constructor of class : " + clazz.getName() + ", params : " + params);
				}
				return (T) c.newInstance(params);
			} catch (Throwable exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
		} catch (Exception err) {
			ToolUtilities.throwRuntimeException(err);
		}
		return null;
	}

	/**
	 * 返回插件对应的Class，如果没有覆写，则返回自身定义的类
	 * 
	 * @param clazz
	 * @return
	 */
	public static Class getRealClass(Class clazz) {
		try {
			ClassLoader classLoader = null;
			if (isEnable()) {
				classLoader = GuiPluginMgr.getInstance().getPluginMgr().getValidClassLoader();
			} else {
				classLoader = GuiPluginMgr.class.getClassLoader();
			}

			String tgClass = getInstance().getPluginClass(clazz);
			if (ToolUtilities.isStringEmpty(tgClass)) {
				return clazz;
			}
			return classLoader.loadClass(tgClass);
		} catch (ClassNotFoundException noClass) {
			// A plugin class that cannot be loaded falls back to the requested class instead of
			// failing.
			return clazz;
		} catch (Exception err) {
			ToolUtilities.throwRuntimeException(err);
		}
		return null;
	}

	protected static volatile boolean _enable = true;

	/**
	 * 设置当前Gui Plugin Mgr是否生效
	 * 
	 * @param enable
	 */
	public static void setEnable(boolean enable) {
		_enable = enable;
	}

	/**
	 * 返回当前Gui Plugin Mgr 是否生效
	 * 
	 * @return
	 */
	public static boolean isEnable() {
		return _enable;
	}

	/**
	 * 获得默认的GuiPlugin源码，该源码作为插件编写的模板存在
	 * 
	 * @return
	 */
	public static String getDefaultCode() {
		// Returns null when the template resource is absent or cannot be read; the bytes are
		// decoded with the platform default charset.
		URL rsFile = dfcutil.getResourceURL("LanguageRes/DefaultGuiPlugin.txt");
		if (rsFile == null) {
			return null;
		}
		try {
			byte[] bt = ToolUtilities.readAndCloseInputStream(rsFile.openStream());
			return new String(bt);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return null;
	}

	
	//---------------------EFlow相关插件定义----------------------//
	/**
	 * EFlow Gui Plugin 定义入口
	 */
	volatile EFlowGuiPlugin _eflowPlugin = new EFlowGuiPlugin();

	public void updateEFlowPlugin() {
		try {

			// Built through newInstance so a plugin can override EFlowGuiPlugin; on any failure
			// the default implementation is restored.
			_eflowPlugin = newInstance(EFlowGuiPlugin.class);
		} catch (Throwable err) {
			_eflowPlugin = new EFlowGuiPlugin();
			ToolUtilities.error(LOG, err);
		}
	}

	public EFlowGuiPlugin getEFlowGuiPlugin() {
		return _eflowPlugin;
	}

	
	//---------------------固定插件配置----------------------//
	/**
	 * 静态类插件定义表，如果有定义则使用定义的类
	 */
	protected static ConcurrentHashMap<String, String> _staticClassMapping = new ConcurrentHashMap<String, String>();

	public static final String CONF = "LanguageRes/GuiPlugin.conf";

	protected void loadStaticPlugin() {
		try {
			// A null result leaves the static map empty; entries with a blank key or value are
			// skipped, and both sides are trimmed.
			Properties prop = ToolUtilities.loadResourceProp(CONF);
			if (prop == null) {
				return;
			}
			
			Iterator<Entry<Object, Object>> it = prop.entrySet().iterator();
			while(it.hasNext()){
				Entry<Object, Object> ent = it.next();
				String src = (String)ent.getKey();
				String plugin = (String)ent.getValue();
				
				if (ToolUtilities.isStringEmpty(src) || ToolUtilities.isStringEmpty(plugin)) {
					continue;
				}
				ToolUtilities.info(LOG, "Regist static gui plugin : " + src + "=>" + plugin);
				registStaticPlugin(src.trim(), plugin.trim());
			}

		} catch (IOException exp) {
			ToolUtilities.error(LOG, "Failed to init static gui plugin config", exp);
		}

	}

	protected void registStaticPlugin(String sourceClass, String pluginClass) {
		// The static map is shared by all instances and survives clearClassMap, which empties only
		// the runtime map.
		_staticClassMapping.put(sourceClass, pluginClass);
	}

	public Map<String, String> getStaticClassMapping() {
		return _staticClassMapping;
	}

	public String getStaticMappingClass(String srcClassName) {
		return _staticClassMapping.get(srcClassName);
	}
}
