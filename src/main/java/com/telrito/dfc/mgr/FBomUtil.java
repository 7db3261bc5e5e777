package com.telrito.dfc.mgr;

import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.disCache.DCacheFinder;
import com.telrito.dfc.mgr.disCache.DCacheUtil;

import modeldef.com.telrito.dfc.mda.FBom;

public class FBomUtil {

	/**
	 * 获取服务接口
	 * 
	 * @return
	 * @throws Exception
	 */
	public static dfcIntf getIntf() throws Exception {
		return dfcutil.getDfcIntf();
	}

	/**
	 * <pre>
	 * 独立部署调用
	 * 1、独立环境获取FBOM
	 * 2、通过名称调用
	 * 3、多线程调用
	 * </pre>
	 * 
	 * @param fbomName
	 *            fbom全名
	 * @return FBom
	 * @throws Exception
	 */
	public static FBom getFBomForLocal(String fbomName) throws Exception {
		// Returns the shared cached instance itself, with its compile results, so callers must not
		// modify it. On a cache miss, it asks the remote interface by name.
		FBom cachedBom = (FBom) DCacheUtil.getValue("com.telrito.fbom.cache",
				fbomName);
		if (cachedBom != null)
			return cachedBom; // 缓存中不允许修改此FBOM，缓存中已经替换掉了编译结果
		else {
			FBom rmtGet = getIntf().getFBomByName(fbomName);
			// An error is logged when the cache missed but the remote lookup found the FBom. When
			// neither has it, null is returned.
			if (rmtGet != null)
				ToolUtilities.error("FBomInvoker",
						"Failed to get fbom from cache, FBOM : " + fbomName);
			return rmtGet;
		}
	}

	/**
	 * <pre>
	 * RMI调用，使用远程接口
	 * 1、RMI环境获取FBOM
	 * 2、通过名称调用
	 * </pre>
	 * 
	 * @param fbomName
	 *            fbom全名
	 * @return FBom
	 * @throws Exception
	 */
	public static FBom getFBomForRMI_ByName(String fbomName) throws Exception {
		FBom cachedBom = (FBom) DCacheUtil.getValue("com.telrito.fbom.cache",
				fbomName);
		if (cachedBom != null) {
			// The shared cache entry is never handed out here: callers get a clone with its
			// compile cache cleared.
			cachedBom = (FBom) cachedBom.clone(); // 需要Clone并清空编译表达式
													// 如果强制修改FBOM，调用的修改只要不保存，其实对原FBOM并没有修改，这样可以避免修改污染到FBOM对象。
			cachedBom.clearCompileCache();
			return cachedBom;
		} else {
			FBom rmtGet = getIntf().getFBomByName(fbomName);
			if (rmtGet != null)
				ToolUtilities.error("FBomInvoker",
						"Failed to get fbom from cache, FBOM : " + fbomName);
			return rmtGet;
		}
	}

	/**
	 * <pre>
	 * RMI调用，使用远程接口
	 * 1、RMI环境获取FBOM
	 * 2、通过RDN调用
	 * </pre>
	 * 
	 * @param fbomRdn
	 *            fbom的RDN
	 * @param DfcIntf
	 *            RMI接口
	 * @return FBom
	 * @throws Exception
	 */
	public static FBom getFBomForRMI(final String fbomRdn, dfcIntf DfcIntf)
			throws Exception {
		// The cache is keyed by name, so finding an entry by RDN means scanning every entry until
		// one matches.
		Pair p = DCacheUtil.findValue("com.telrito.fbom.cache",
				new DCacheFinder() { // 根据FBOM的RDN来进行缓存FBOM缓存的检索

					@Override
					public boolean isMatch(String key, Object value) {
						if (value == null)
							return false;

						if (value instanceof FBom
								&& ToolUtilities.isStringEqual(fbomRdn,
										((FBom) value).getRDN()))
							return true;
						else
							return false;
					}
				});
		if (p != null) {
			FBom fbom = (FBom) ((FBom) p.getValue()).clone();
			fbom.clearCompileCache(); // 把缓存清空
			return fbom;
		} else {
			// The fallback uses the interface passed in, not getIntf().
			FBom rmtGet = (FBom) DfcIntf.getMo(fbomRdn);
			if (rmtGet != null)
				ToolUtilities.error("FBomInvoker",
						"Failed to get fbom from cache, RDN : " + fbomRdn);
			return rmtGet;
		}
	}

	/**
	 * <pre>
	 * RMI调用(独立部署环境同样可以使用)
	 * 1、RMI/独立环境获取FBOM
	 * 2、通过名称调用
	 * 3、多线程调用
	 * </pre>
	 * 
	 * @param fbomName
	 *            fbom全名
	 * @param funcName
	 *            function名称
	 * @param params
	 *            可变参数
	 * @return 所有结果
	 * @throws Exception
	 */
	public static Object invokeFBom(String fbomName, String funcName,
			Object... params) throws Exception {
		// Goes through the local path, so it runs on the shared cached instance. A missing FBom is
		// reported as an exception, not a null result.
		FBom fbom = getFBomForLocal(fbomName);
		if (fbom == null)
			throw new Exception(SrvRes.getString("FBom dosn't exist") + " : "
					+ fbomName);

		return fbom.execute(funcName, params);
	}
}
