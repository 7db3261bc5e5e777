/*
 * Server-side store for plugin records, the jar files under them, and a single plugin root whose
 * publish tag ID marks the released state. getPGRoot loads the root from the model store once and
 * caches it. It creates a root when none exists and deletes extras so that one remains.
 * publishPlugin and setRootDirty change a clone of the root, save it and replace the cache. The
 * other methods create, update, delete and query plugin and jar records under the root through the
 * BaseMgr helpers.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.List;

import modeldef.com.telrito.dfc.javaDev.JMsEmbPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;

/**
 * Java 插件定义的实例管理器，在此定义服务器端的插件管理器
 */
public class JPluginMgr extends BaseMgr {

	public static final String LOG = "Java Plugin Mgr";
	protected static JPluginMgr _instance = null;

	/**
	 * 获取服务器端插件管理器的实例对象
	 * 
	 * @return
	 */
	public static synchronized JPluginMgr getInstance() {
		if (_instance == null) {
			_instance = new JPluginMgr();
		}
		return _instance;
	}

	protected JPluginMgr() {

	}

	/**
	 * 获取插件定义根MO的当前TagID
	 * 
	 * @return
	 * @throws Exception
	 */
	public long getPluginTagID() throws Exception {
		// The first call loads the root and may create it.
		return getPGRoot().getPublishTagID();
	}

	//根植缓存
	JPluginRoot _pgRoot = null;

	public synchronized JPluginRoot getPGRoot() throws McValidationException, McException {
		if (_pgRoot == null) {
			//从数据库中获得根植
			MDMgrConn moMgr = getMoMgr();
			try {
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(JPluginRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					//没有跟植，创建一个新的
					_pgRoot = new JPluginRoot();
					_pgRoot = (JPluginRoot) moMgr.createMO(_pgRoot);
				} else {//处理脏数据，只保留最后一个根植

					// Extras are removed from the front, keeping the last root in the list; e.g.
					// with three roots the first two are deleted.
					while (lstRoot.size() > 1) {//删除脏数据

						JPluginRoot dirtyRoot = (JPluginRoot) lstRoot.remove(0);
						moMgr.deleteMO(dirtyRoot);
					}
					_pgRoot = (JPluginRoot) lstRoot.get(0);
				}
				// Commits whether the root was created, pruned or just read; the finally block
				// releases the connection either way.
				moMgr.commit();
			} finally {
				releaseMoMgr(moMgr);
			}
		}

		return _pgRoot;
	}

	/**
	 * 将当前所有集成好的插件正式发布,跟新变更标志
	 * 
	 * @return
	 */
	public synchronized long publishPlugin(String releaseNotes) throws Exception {
		//根植拷贝，更新跟植内容，保存
		JPluginRoot root = (JPluginRoot) getPGRoot().clone();
		// The tag is the current time in milliseconds, so a later publish normally gets a larger
		// ID.
		root.setPublishTagID(System.currentTimeMillis());
		root.setIsDirty(false);

		//将拷贝后的root保存
		_pgRoot = (JPluginRoot) updateMo(root);
		// Returns the tag from the saved root, which is now the cached one.
		return getPGRoot().getPublishTagID();
	}

	/**
	 * 设置根植变更，说明有插件定义发生了变化
	 * 
	 * @return
	 * @throws Exception
	 */
	public synchronized long setRootDirty() throws Exception {
		//根植拷贝，更新跟植内容，保存
		JPluginRoot root = (JPluginRoot) getPGRoot().clone();
		// Only the dirty flag changes; the publish tag stays the same.
		root.setIsDirty(true);
		//将拷贝后的root保存
		_pgRoot = (JPluginRoot) updateMo(root);
		return getPGRoot().getPublishTagID();
	}

	/**
	 * 查询所有插件定义
	 * 
	 * @return
	 */
	public List<JPluginMo> getAllPlugin() throws McValidationException {
		return (List<JPluginMo>) (List) getMOList(MDUtil.getClassNameForMo(JPluginMo.class), null, null, true);
	}

	/**
	 * 根据某个插件定义的标识串获得响应的插件定义对象，plugin name必须唯一
	 * 
	 * @param name
	 * @return
	 */
	public JPluginMo getPluginByName(String name) throws Exception {
		// Looks the name up under the root's DN, so names must be unique within the root.
		return (JPluginMo) getNamedMo(MDUtil.getClassNameForMo(JPluginMo.class), getPGRoot().getDN(), name);
	}

	/**
	 * 增加sys plugin记录
	 * 
	 * @param pg
	 * @return
	 */
	public JPluginMo createPlugin(JPluginMo pg) throws Exception {
		// Each new plugin is parented to the root's RDN before it is created.
		pg.setPDN(getPGRoot().getRDN());
		pg = (JPluginMo) createMo(pg);
		return pg;
	}

	/**
	 * 删除sys plugin记录
	 * 
	 * @param pgRdn
	 */
	public void deletePlugin(String pgRdn) throws Exception {
		ManagedData mo = getMo(pgRdn);
		// Records of type JMsEmbPluginRoot cannot be deleted; trying raises an exception.
		if (mo instanceof JMsEmbPluginRoot) {
			throw new Exception("Denied to delete system embeded plugin");//"不允许删除系统内嵌的插件
		}
		deleteMo(pgRdn);
	}

	/**
	 * 修改sys plugin记录
	 * 
	 * @param pg
	 * @return
	 */
	public JPluginMo updatePlugin(JPluginMo pg) throws Exception {
		return (JPluginMo) updateMo(pg);
	}

	/**
	 * 增加jar文件记录
	 * 
	 * @param jarMo
	 */
	public void addJarFile(JarFileMo jarMo) throws Exception {
		// Sets the update time to the current milliseconds before the record is created.
		jarMo.setUpdateTime(System.currentTimeMillis());
		jarMo = (JarFileMo) createMo(jarMo);
	}

	/**
	 * 删除jar文件记录
	 * 
	 * @param fileRDN
	 */
	public void removeJarFile(String fileRDN) throws Exception {
		JarFileMo jarMo = (JarFileMo) getMo(fileRDN);
		// An unknown RDN returns quietly instead of failing.
		if (jarMo == null) {
			return;
		}

		deleteMo(fileRDN);
	}

	/**
	 * 检查指定插件中是否存在jar档
	 * 
	 * @param pjRDN
	 * @return
	 * @throws McException
	 */
	public boolean hasJarFiles(String pjRDN) throws McException {
		String sFullDN = getDN(pjRDN);
		// Counts the jar records whose PDN equals the plugin's full DN.
		int iCnt = getMOListCount(MDUtil.getClassNameForMo(JarFileMo.class), new NameValuePair("PDN", sFullDN), true);
		return iCnt > 0;
	}

	/**
	 * 获取指定插件中的jar档
	 * 
	 * @param pjRDN
	 * @return
	 * @throws McException
	 */
	public List<JarFileMo> getJarFiles(String pjRDN) throws McException {
		// No paging limit: offset 0 and at most Integer.MAX_VALUE entries.
		return (List<JarFileMo>) (List) getChildMos(pjRDN,MDUtil.getClassNameForMo(JarFileMo.class), null, null, 0, Integer.MAX_VALUE);
	}


	/**
	 * 获取当前插件管理中的所有jar档
	 * 
	 * @return
	 * @throws McException
	 */
	public List<JarFileMo> getAllJarFiles() throws McException {
		return (List<JarFileMo>) (List) getAllChildMos(getPGRoot().getRDN(), MDUtil.getClassNameForMo(JarFileMo.class));
	}
}
