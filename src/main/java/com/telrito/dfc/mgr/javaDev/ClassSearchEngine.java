/*
 * Indexes the class names found on the JDK class path and on the running JVM's class path into two
 * loaders, once, when the singleton is built; getInstance rethrows any failure as a runtime
 * exception. Searches then match a key by case-insensitive prefix or regular expression over those
 * loaders and any others supplied. Results from the plugin agent loader, the registered outer
 * loaders and the extra loaders are inserted at the front, so they come before the JDK and project
 * results.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassNameInfo;
import com.telrito.common.util.javac.CodeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ClassSearchEngine
{
	static ClassSearchEngine _instance = null;

	public static synchronized ClassSearchEngine getInstance()
	{
		if (_instance == null)
		{
			try
			{
				_instance = new ClassSearchEngine();
			}
			catch (Exception exp)
			{
				ToolUtilities.throwRuntimeException(exp);
			}
		}
		return _instance;
	}

	protected ClassSearchEngine() throws Exception
	{
		// 分析JDK中的class定义档
		String sJDKClassPath = CodeUtil.getJDKClassPath(null);
		ToolUtilities.infoAndOutput(this.getClass().getSimpleName(), "Analyse JDK ClassPath=" + sJDKClassPath);
		CodeUtil.ananyseClass(sJDKClassPath, _jdkLoader);

		// 分析当前项目中的class定义档
		String sDspClassPath = System.getProperty("java.class.path");
		ToolUtilities.infoAndOutput(this.getClass().getSimpleName(), "Analyse DSP ClassPath=" + sDspClassPath);
		CodeUtil.ananyseClass(sDspClassPath, _dspLoader);
	}

	/**
	 * 获得所有的 classmap，每一个 clsName-List<ClassInfo defined from Different classpath> 对
	 * 
	 * @param includeDsp
	 *            是否包含驰骋平台中的类
	 * @return
	 */
	Map<String, List<ClassNameInfo>> getAllClassMap(boolean includeDsp)
	{
		Map<String, List<ClassNameInfo>> mapAll = new TreeMap<String, List<ClassNameInfo>>();
		// TreeMap keeps the keys sorted; when includeDsp is set and a name exists in both loaders,
		// the project list replaces the JDK list rather than merging with it.
		mapAll.putAll(_jdkLoader._mapClasses);
		if (includeDsp)
		{
			mapAll.putAll(_dspLoader._mapClasses);
		}
		return mapAll;
	}

	/**
	 * 根据字符串匹配class定义，从 classMap 中搜寻满足要求的 class 列表
	 * 
	 * @param keyPrefix
	 *            类名匹配模式，类名前缀或是符合正则定义的字符串
	 * @return
	 */
	public List<ClassNameInfo> searchClass(String keyPrefix, boolean includeJDK, boolean includeDsp,
			CodeUtil.BasiceClassInfoLoader... extLoaders)
	{
		// A leading @ is stripped first, then keys shorter than two characters return an empty
		// list; e.g. "@S" becomes "S" and yields nothing.
		if (keyPrefix.startsWith("@"))
			keyPrefix = keyPrefix.substring(1);
		List<ClassNameInfo> lstReturn = new ArrayList();

		if (ToolUtilities.isStringEmpty(keyPrefix) || keyPrefix.length() <= 1)
			return lstReturn;

		List<ClassNameInfo> lst = new ArrayList();
		if (includeJDK)
		{// 添加从JDK中获得的类定义
			lst.addAll(searchClass(keyPrefix, _jdkLoader));
		}

		if (includeDsp)
		{// 从当前项目获得类定义
			lst.addAll(searchClass(keyPrefix, _dspLoader));

			// 搜索使用JPLF管理器的类文件
			lst.addAll(0, searchClass(keyPrefix, JPluginAgentMgr.getInstance().getClassInfoLoader()));
		}
		
		//seach outer loaders
		for(CodeUtil.BasiceClassInfoLoader loader: _outerLoader.values())
		{
			lst.addAll(0, searchClass(keyPrefix, loader));
		}

		if (extLoaders != null)
		{

			for (CodeUtil.BasiceClassInfoLoader loader : extLoaders)
			{
				// Each extra loader's matches go in at index 0, so the last extra loader passed
				// ends up first in the result.
				lst.addAll(0, searchClass(keyPrefix, loader));
			}
		}
		return lst;
	}

	
	public List<ClassNameInfo> searchClass(String keyPrefix, CodeUtil.BasiceClassInfoLoader loader)
	{
		List<ClassNameInfo> lstRet = new ArrayList();
		if (loader == null || loader._mapClasses == null)
			return lstRet;

		// Both the key and the class names are lowercased, so matching ignores case.
		String sKeyLow = keyPrefix.toLowerCase();

		// 支持正则表达式字符串
		String sKeyReg = ToolUtilities.convertString2Regular(sKeyLow, true);

		Iterator<String> it = loader._mapClasses.keySet().iterator();
		while (it.hasNext())
		{
			String sClassKey = it.next();
			String sClassKeyLow = sClassKey.toLowerCase();
			// 优先判定前缀匹配
			if (sClassKeyLow.startsWith(sKeyLow))
			{
				// A prefix hit skips the regex test, so each matching key adds its list once; e.g.
				// the key "str" matches "String" by prefix.
				List<ClassNameInfo> lstFind = loader._mapClasses.get(sClassKey);
				lstRet.addAll(lstFind);
				continue;
			}
			// 判定是否满足正则表达式
			if (sKeyReg != null && sClassKeyLow.matches(sKeyReg))
			{
				List<ClassNameInfo> lstFind = loader._mapClasses.get(sClassKey);
				lstRet.addAll(lstFind);
				continue;
			}
		}

		return lstRet;
	}

	/**
	 * Loaders registered by key from outside and shared by all instances; as a ConcurrentHashMap
	 * it lets put and remove run while a search iterates its values.
	 */
	protected static Map<String,CodeUtil.BasiceClassInfoLoader> _outerLoader = new ConcurrentHashMap();
	public static void putOuterLoader(String loaderKey,CodeUtil.BasiceClassInfoLoader loader)
	{
		_outerLoader.put(loaderKey, loader);
	}
	public static CodeUtil.BasiceClassInfoLoader removeOuterLoader(String loaderKey)
	{
		return _outerLoader.remove(loaderKey);
	}
	
	public static void main(String[] args)
	{
		try
		{
			ClassSearchEngine en = new ClassSearchEngine();
			// Writes both loaders' maps out as text files for inspection.
			ToolUtilities.saveFile("d:\\all_class.txt", ToolUtilities.logString(en._jdkLoader._mapClasses, true)
					.getBytes(), false);
			ToolUtilities.saveFile("d:\\all_dsp_class.txt", ToolUtilities.logString(en._dspLoader._mapClasses, true)
					.getBytes(), false);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	
	/**
	 * 加载器:JDK lib目录中的class加载器
	 */
	CodeUtil.BasiceClassInfoLoader _jdkLoader = new CodeUtil.BasiceClassInfoLoader();
	/**
	 * 加载器:DSP project中的class加载器
	 */
	CodeUtil.BasiceClassInfoLoader _dspLoader = new CodeUtil.BasiceClassInfoLoader();
	
	
}
