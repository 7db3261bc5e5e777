/*
 * Keeps a locally stored plugin in step with the plugin published by the cluster, and passes every
 * class-loading call straight to JPluginAgentMgr. A background thread repeatedly compares the
 * cluster's plugin tag with the tag saved on a root model object. When the cluster's tag is newer,
 * it downloads the jar files and replaces the stored JarFileMo children. It then saves the new tag
 * and either publishes the plugin or marks the plugin root dirty. The root is created or
 * deduplicated lazily on first access, and _lockMo guards both the cached root and the rebuild.
 */
package tiny.service.dfc;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactoryIntf;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.JPluginMgr;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.javaDev.JMsEmbPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;

import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.member.TsMember;

public class TsEmbPluginBridgeForDns extends BaseMgr implements ClassFactoryIntf {
    public static final String LOG = "TsEmbPluginBridgeForDns";

    /**
     * Must stay reentrant: rebuildLocalPlugin holds it while calling getPluginRoot, which locks it
     * again.
     */
    ReentrantLock _lockMo = new ReentrantLock();

    public static TsEmbPluginBridgeForDns _me = null;

    public static synchronized TsEmbPluginBridgeForDns get() {
        if (_me == null)
            _me = new TsEmbPluginBridgeForDns();
        return _me;
    }

    @Override
    public void startService() {
        if (!TsHelper.isMemberStarted())
            return;
        // Thread.start throws on a second call, so this may run at most once per instance; when
        // the member is not started, no sync happens at all.
        _mainThread.start();
    }

    /**
     * The loop never exits; each pass logs any error and then sleeps, so a failed check is simply
     * retried after the interval.
     */
    Thread _mainThread = new Thread("Auto upgrade emb plugin") {
        public void run() {
            while (true) {
                try {
                    checkAndUpgradePlugin_Offline();
                } catch (Throwable err) {
                    ToolUtilities.error(LOG, "Failed to contact center of upper cluster",
                            err);
                }
                ToolUtilities.sleep(TsConst.getSyncServantInterval());
            }
        }
    };

    /**
     * Read and replaced only while _lockMo is held; null until the first getPluginRoot call.
     */
    JMsEmbPluginRoot _cachedRoot;

    public JMsEmbPluginRoot getPluginRoot() throws Exception {
        _lockMo.lock();
        try {
            if (_cachedRoot == null) {
                MDMgrConn moMgr = getMoMgr();
                try {
                    String pdn = JPluginMgr.getInstance().getPGRoot().getRDN();

                    List lstRoot =
                            moMgr.getChildMOList(pdn, MDUtil.getClassNameForSysteMO(JMsEmbPluginRoot.class));

                    // With no stored root, one is created under the plugin group root and the
                    // object returned by createMO is the one cached.
                    if (lstRoot == null || lstRoot.isEmpty()) {
                        _cachedRoot = new JMsEmbPluginRoot();
                        _cachedRoot.setPDN(pdn);
                        _cachedRoot = (JMsEmbPluginRoot) moMgr.createMO(_cachedRoot);
                    } else {
                        // Duplicate roots are deleted from the front, so with three roots the
                        // first two are removed and the last is kept.
                        while (lstRoot.size() > 1) {
                            JMsEmbPluginRoot dirtyRoot = (JMsEmbPluginRoot) lstRoot.remove(0);
                            moMgr.deleteMO(dirtyRoot);
                        }

                        _cachedRoot = (JMsEmbPluginRoot) lstRoot.get(0);
                    }

                    autoCommit(moMgr);
                } finally {
                    // The connection is released even when a lookup, create or delete throws, and
                    // _cachedRoot then keeps whatever value it had reached.
                    releaseMoMgr(moMgr);
                }
            }
            return _cachedRoot;
        } finally {
            _lockMo.unlock();
        }
    }

    /**
     * Any failure reading the root yields -1, so a cluster tag of 0 or more still counts as newer
     * and triggers a rebuild.
     */
    public long getLocalTagID() {
        try {
            return getPluginRoot().getParentPublishTagID();
        } catch (Throwable exp) {
            return -1;
        }
    }

    /**
     * 尝试固化并升级
     * 
     * @throws Exception
     */
    public void checkAndUpgradePlugin_Offline() throws Exception {
        long srvNewTag = TsMember.getPluginTag();

        // Tags are compared as longs and logged as times; an equal or older cluster tag does
        // nothing.
        if (srvNewTag > getLocalTagID()) {
            ToolUtilities.warnAndOutput(LOG, "Found new plugin from Tiny Service Cluster : "
                    + ToolUtilities.time2String(srvNewTag));
            rebuildLocalPlugin(srvNewTag);
        }
    }

    protected void rebuildLocalPlugin(long newTag) throws Exception {
        Map<String, byte[]> libFiles = TsMember.downloadPluginFromServant();
        // A null or empty download leaves the store untouched and the local tag unchanged, so the
        // next pass tries again.
        if (ToolUtilities.isObjectEmpty(libFiles))
            return;

        _lockMo.lock();
        try {
            MDMgrConn tran = getMoMgr();
            try {
                // All existing jar children are deleted first, so after commit the stored set
                // matches the download exactly.
                Collection<String> lstChild =
                        tran.getChildDNList(getPluginRoot().getRDN(), MDUtil.getClassNameForMo(JarFileMo.class));
                if (lstChild != null) {
                    for (String dn : lstChild)
                        tran.deleteMO(dn);
                }

                for (Map.Entry<String, byte[]> ent : libFiles.entrySet()) {

                    // Only the bare file name is stored, without any directory part of the map
                    // key.
                    String simpleName = ToolUtilities.getPureFileName(ent.getKey());
                    JarFileMo jarMo = new JarFileMo();
                    jarMo.setPDN(getPluginRoot().getRDN());
                    jarMo.setJarFile(simpleName, ent.getValue());
                    tran.createMO(jarMo);
                }

                // A clone carries the new tag; _cachedRoot is replaced only after commit succeeds,
                // so a failed commit leaves the old tag and the rebuild repeats next pass.
                JMsEmbPluginRoot newRoot = (JMsEmbPluginRoot) getPluginRoot().clone();
                newRoot.setParentPublishTagID(newTag);

                tran.updateMO(newRoot);
                tran.commit();
                _cachedRoot = newRoot;

                // The configuration flag chooses between publishing at once and only marking the
                // plugin root dirty.
                boolean autoPublis = MppContext.getBoolean(TsConst.CONF_AUTO_PUBLISH_AFTER_UPGRADE_PLUGIN,
                        TsConst.DEFAULT_AUTO_PUBLISH_PLUGIN);
                if (autoPublis) {
                    JPluginMgr.getInstance().publishPlugin("Auto publish after upgrade plugin from Tiny Cluster");
                } else {
                    JPluginMgr.getInstance().setRootDirty();
                }
                ToolUtilities.warnAndOutput(LOG, "Finish upgrade Tiny Service Plugin  : "
                        + ToolUtilities.time2String(newTag));
            } finally {
                releaseMoMgr(tran);
            }
        } finally {
            _lockMo.unlock();
        }
    }

    /**
     * Both the basic and the valid loader resolve to the agent manager's valid loader.
     */
    @Override
    public LvClassLoader getBasicClassLoader() {
        return JPluginAgentMgr.getInstance().getValidClassLoader();
    }

    @Override
    public LvClassLoader getValidClassLoader() {
        return JPluginAgentMgr.getInstance().getValidClassLoader();
    }

    @Override
    public long getClassLoaderTag() {
        return JPluginAgentMgr.getInstance().getClassLoaderTag();
    }

    @Override
    public LvClassLoader newValidClassLoader() {
        return JPluginAgentMgr.getInstance().newValidClassLoader();
    }

    @Override
    public Object newInstance(String clsName) throws Exception {
        return JPluginAgentMgr.getInstance().newInstance(clsName);
    }

    @Override
    public <T> T newInstance(Class<T> clazz) throws Exception {
        return JPluginAgentMgr.getInstance().newInstance(clazz);
    }

    @Override
    public <T> T newInstance(Class<T> clazz, Object... params) throws Exception {
        return JPluginAgentMgr.getInstance().newInstance(clazz, params);
    }

    @Override
    public Object newInstance(String className, Object... params) throws Exception {
        return JPluginAgentMgr.getInstance().newInstance(className, params);
    }

    @Override
    public void replaceBasicLoader(LvClassLoader loader) throws Exception {
        JPluginAgentMgr.getInstance().replaceBasicLoader(loader);
    }

    @Override
    public void replaceModelLoader(LvClassLoader daoLoader) {
        JPluginAgentMgr.getInstance().replaceModelLoader(daoLoader);
    }

    @Override
    public CodeUtil.BasiceClassInfoLoader getClassInfoLoader() {
        return JPluginAgentMgr.getInstance().getClassInfoLoader();
    }

}
