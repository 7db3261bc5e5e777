package com.telrito.dfc.mgr;
import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.impl.MetaMgrImpl;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpLinkExt;
import com.telrito.dfc.mgr.DFlowPattern.DfpStatus;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.EFlowPureCache;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
import com.telrito.dfc.mgr.EFlow.ENodeRunInfo;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpMgr;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.net.InetAddress;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.component.CmpLibRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

/**
 * Remote server entry point. The methods here forward to manager singletons such as DFPatternMgr,
 * CmpMgr, JavaProjectMgr, ScheduleTaskMgr, EFlowMgr and MetaMgrImpl, and hold no state of their
 * own.
 */
public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

    @Override
    public Map<String, Integer> queryDfpStatus(DfpKey dfp, String dstCoreFlow) throws Exception {
        // The elapsed time is taken in finally, so failed queries are timed as well. It is printed
        // only when debug mode is on.
        long lTime = System.currentTimeMillis();
        try {
            return DFPatternMgr.getInstance().queryDfpStatus(dfp, dstCoreFlow);
        } finally {
            if (ToolUtilities.isDebug()) {
                System.out.println("queryDfpStatus Time : " + (System.currentTimeMillis() - lTime));
            }
        }
    }

    @Override
    public MultiPageResult<DfpStatus> queryDfpDetailStatus(MOKey mo, String dstCoreFlow, boolean ignoreCopies, int iStart, int pageSize) throws Exception {
        // The whole detail list is built first and paging is done here, so every call pays for all
        // entries whatever the page size.
        List<DfpStatus> lst = DFPatternMgr.getInstance().queryDetailStatus(mo, dstCoreFlow, ignoreCopies);
        MultiPageResult<DfpStatus> res = new MultiPageResult<>();
        //按照分页方式 返回
        int iCnt = lst.size();
        res.setTotalCount(iCnt);
        // start is clamped to the last index so startPos never points past the list. With 25
        // items, iStart 30 and pageSize 10, start becomes 24, end becomes 25, and the loop below
        // adds nothing because it begins at 30.
        int start = Math.min(iStart, iCnt - 1);
        // end caps the page at the list size. With 25 items, iStart 20 and pageSize 10, the page
        // holds indexes 20 to 24 and totalCount stays 25.
        int end = Math.min(iCnt, start + pageSize);
        //返回
        res.setStartPos(start);
        // The copy begins at iStart itself, not at the clamped start. A negative iStart makes
        // lst.get throw IndexOutOfBoundsException.
        for (int i = iStart; i < end; i++) {
            res.addData(lst.get(i));
        }
        return res;
    }

    /**
     * 找目标复制个数
     */
    @Override
    public int getPsmCopiesCount(String psmRDN, String coreFlow) throws Exception {
        // The count is taken from the full key list returned by getPsmCopies, so it costs as much
        // as fetching the copies.
        return ToolUtilities.getObjectSize(getPsmCopies(psmRDN, coreFlow));
    }

    /**
     * 查找
     */
    @Override
    public List<PSMKey> getPsmCopies(String psmRDN, String coreFlow) throws Exception {
        return DFPatternMgr.getInstance().getPsmCopyKeys(psmRDN, coreFlow);
    }

    /**
     * 创建一个引用
     */
    @Override
    public PSMRef createPsmRef(String psmRdn, String parentDFP) throws Exception {
        return DFPatternMgr.getInstance().createPsmRef(psmRdn, parentDFP);
    }

    /**
     * 创建一个镜像
     */
    @Override
    public PsmMirror createPsmMirror(String psmRdn, String parentDFP) throws Exception {
        return DFPatternMgr.getInstance().createPsmMirror(psmRdn, parentDFP);
    }

    /**
     * 获得服务端所有的 ip
     */
    @Override
    public List<InetAddress> getAllServerIP() throws RemoteException, SocketException {
        return ToolUtilities.getAllAddress(false);
    }

    @Override
    public DFP importDfpMo(DFP dfp) throws Exception {
        // Every Throwable, Errors included, is handed to ToolUtilities.throwException. The null
        // below is returned only if that call returns without throwing.
        try {
            return DFPatternMgr.getInstance().importDfpMo(dfp);
        } catch (Throwable err) {
            ToolUtilities.throwException(err);
            return null;
        }
    }

    @Override
    public DFP getDfpByName(String dfpName) throws Exception {
        return DFPatternMgr.getInstance().getDfpByName(dfpName);
    }

    @Override
    public DFPCache rebuildDfpCache(String dfp) throws Exception {
        return DFPatternMgr.getInstance().rebuildCache(dfp);
    }

    @Override
    public void importDfpLink(String dfpRdn, List<DfpLinkExt> links) throws Exception {
        DFPatternMgr.getInstance().importDfpLink(dfpRdn, links);
    }

    @Override
    public void clearDfpCache(String dfpRdn, boolean clearChild) throws Exception {
        DFPatternMgr.getInstance().clearDfpCache(dfpRdn, clearChild);
    }

    @Override
    public void setDependProject(JavaProjectMo srcProject, List<String> lstParentPrj) throws Exception {
        JavaProjectMgr.getInstance().setDependProject(srcProject, lstParentPrj);
    }

    /**
     * 通过名称导入依赖项目
     */
    @Override
    public void importDepend_ByName(JavaProjectMo srcProject, List<String> lstDepName) throws Exception {
        JavaProjectMgr.getInstance().importDepend_ByName(srcProject, lstDepName);
    }

    /**
     * 获得项目所依赖的项目
     */
    @Override
    public List<String> getDependProjects(JavaProjectMo project) throws Exception {
        return JavaProjectMgr.getInstance().getDependProjects(project);
    }

    @Override
    public List<ScheduleTaskMo> getAllScheduleTask() throws RemoteException {
        return ScheduleTaskMgr.getInstance().getAllScheduleTask();
    }

    @Override
    public void setTaskActive(String taskRdn, boolean isActive) throws Exception {
        ScheduleTaskMgr.getInstance().setTaskActive(taskRdn, isActive);
    }

    @Override
    public void executeScheduleTask(String taskRdn) throws Exception {
        ScheduleTaskMgr.getInstance().executeScheduleTask(taskRdn);
    }

    @Override
    public void forceStopTask(String taskRdn, boolean suspend) throws Exception {
        ScheduleTaskMgr.getInstance().forceStopTask(taskRdn, suspend);
    }

    @Override
    public Set<Model> getAllCmpStreamClass(boolean isNeedBasic) throws Exception {
        return CmpMgr.getInstance().getAllStreamClass(isNeedBasic);
    }

    @Override
    public Model getCmpStreamClassByName(String className) throws Exception {
        return CmpMgr.getInstance().getStreamClassByName(className);
    }

    @Override
    public Model saveCmpStreamClass(Model dstType, List<Attribute> attributeList) throws Exception {
        return CmpMgr.getInstance().saveStreamClass(dstType, attributeList);
    }

    @Override
    public Model getBaseCmpStreamClass() throws Exception {
        return CmpMgr.getInstance().getBaseCmpStreamClass();
    }

    /**
     * 获得 dfp 中某个 psm 的来源
     */
    @Override
    public Set<String> getDfpSource(String dfpRdn, String psmRdn) throws Exception {
        // Each of these three lookups fetches the dfp cache again by rdn on every call.
        return getDfpCache(dfpRdn).getSource(psmRdn);
    }

    @Override
    public Set<String> getDfpTarget(String dfpRdn, String psmRdn) throws Exception {
        return getDfpCache(dfpRdn).getTarget(psmRdn);
    }

    @Override
    public Set<String> getDfpFirst(String dfpRdn, boolean includeAlone) throws Exception {
        return getDfpCache(dfpRdn).getFirst(includeAlone);
    }

    @Override
    public void generateDfpMeta(String dfpRdn) throws Exception {
        CmpUtil.generateDfpMeta(dfpRdn);
    }

    @Override
    public Map<String, List<CmpVerifyResult>> queryDfpVerifyResult(String dfpRdn) throws Exception {
        return DFPatternMgr.getInstance().queryDfpVerifyResult(dfpRdn);
    }

    @Override
    public void verifyDfpMetaConfig(String dfpRdn, boolean includeSubDfp) throws Exception {
        DFPatternMgr.getInstance().verifyDfpMetaConfig(dfpRdn, includeSubDfp);
    }

    @Override
    public CmpLibRoot getCmpRoot() throws RemoteException {
        return CmpMgr.getInstance().getCmpRoot();
    }

    @Override
    public List<ManagedData> getFolderChild(String folderRdn) throws Exception {
        return BaseMgr.getInstance().getChildOrFolder(folderRdn);
    }

    /**
     * 将对象移动到文件夹中
     */
    @Override
    public void moveMo2Folder(String moRdn, String folderRdn, boolean ignoreVersion) throws Exception {
        BaseMgr.getInstance().move2Folder(moRdn, folderRdn, ignoreVersion);
    }

    @Override
    public void deleteFolderAndMove(String folderRdn, String newDstRdn) throws Exception {
        BaseMgr.getInstance().deleteFolderAndMove(folderRdn, newDstRdn);
    }

    /**
     * 获得父文件夹
     */
    @Override
    public FolderMo getFolderOfMo(String moRdn) throws Exception {
        return BaseMgr.getInstance().getFolderOfMo(moRdn);
    }

    /**
     * 保存组件文件夹
     */
    @Override
    public CmpFolder saveCmpFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return CmpMgr.getInstance().saveCmpFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public Key2SaveData getOrGenrateAccessIOName(String key1, String key2, String key3, String key4, String key5, IOParam param) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getOrGenrateAccessIOName(key1, key2, key3, key4, key5, param);
    }

    @Override
    public Key2SaveData getAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIOName(key1, key2, key3, key4, key5);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(Date toTime) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(toTime);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1, String key2) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1, key2);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1, String key2, String key3) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1, key2, key3);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1, key2, key3, key4);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(NameValuePair<?> nv) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(nv);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(Date toTime) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(toTime);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(NameValuePair<?> nv) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(nv);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1, String key2) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1, key2);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1, key2, key3);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1, key2, key3, key4);
    }

    @Override
    public Key2SaveData removeAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIOName(key1, key2, key3, key4, key5);
    }

    /**
     * 计算全局表名
     */
    @Override
    public String calcGlobalTableName(String guid, String env, String tableName, String poolRdn, long opTime) throws Exception {
        return CmpMgr.getInstance().calcGlobalTableName(guid, env, tableName, poolRdn, opTime);
    }

    @Override
    public CmpIOConf getGlobalIOConfig() {
        return CmpMgr.getInstance().getGlobalIOConf();
    }

    @Override
    public CStreamData getCmpOutput(String guid, String outName) throws Exception {
        return CmpMgr.getInstance().getCmpOutput(guid, outName);
    }

    /**
     * 启动 java 代码的调试
     */
    @Override
    public RmtLaunchPollerIntf startDebugJava(JavaCode code, String agentInfo, boolean usePlugin) throws Exception {
        return JavaProjectMgr.getInstance().startDebug(code, agentInfo, usePlugin);
    }

    @Override
    public String getSourceDfpOfPsm(String psmRdn) throws Exception {
        return DFPatternMgr.getInstance().getSourceDfpOfPsm(psmRdn);
    }

    @Override
    public DfpFolder saveDfpFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return DFPatternMgr.getInstance().saveDfpFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public DFP getRootDFP(String dfpRdn) throws Exception {
        return DFPatternMgr.getInstance().getRootDFP(dfpRdn);
    }

    @Override
    public DCoreRoot findFlow(String flowType, String flowName) throws Exception {
        return FlowMgr.getInstance().findFlow(flowType, flowName);
    }

    @Override
    public String queryDNForDistingualishString(String distString) throws McException {
        // The connection is taken before the try, so the finally only releases a connection that
        // was actually obtained.
        MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
        try {
            return conn.queryDNForDistingualishString(distString);
        } catch (McException exp) {
            return null;
        } finally {
            BaseMgr.getInstance().releaseMoMgr(conn);
        }
    }

    @Override
    public boolean isComponent(String modelRDN) throws RemoteException, McException {
        // The connection is borrowed and released the same way as in
        // queryDNForDistingualishString, but exceptions from the check still propagate after
        // release.
        MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
        try {
            return mdaMgr.getInstance().isComponent(conn, modelRDN);
        } finally {
            BaseMgr.getInstance().releaseMoMgr(conn);
        }
    }

    @Override
    public boolean isSqlComponent(String modelRDN) throws RemoteException, McException {
        // Same borrow and release pattern as isComponent; only the check differs (isSCmp).
        MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
        try {
            return mdaMgr.getInstance().isSCmp(conn, modelRDN);
        } finally {
            BaseMgr.getInstance().releaseMoMgr(conn);
        }
    }

    @Override
    public FBomRoot getFBomRoot() throws RemoteException {
        return mdaMgr.getInstance().getFBomRoot();
    }

    @Override
    public FBom getFBomByName(String name) throws McException {
        return mdaMgr.getInstance().getFBomByName(name);
    }

    @Override
    public FBomFolder saveFBomFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return mdaMgr.getInstance().saveFBomFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public List getAllFBom() throws Exception {
        return FBomMgr.getInstance().getAllFBom();
    }

    @Override
    public void compileCheckChildFBom(String fbomFolder) throws Exception {
        mdaMgr.getInstance().compileCheckChildFBom(fbomFolder);
    }

    @Override
    public JsonMap prepareDfpContext(String dfpRdn) throws RemoteException, McException {
        return DFPatternMgr.getInstance().prepareDfpContext(dfpRdn);
    }

    @Override
    public Object invokeFBom(String fbomName, String funcName, Object... params) throws Exception {
        FBom fbom = getFBomByName(fbomName);
        // Checked here so a missing name fails with a message that names fbomName, instead of a
        // NullPointerException on execute.
        if (fbom == null) {
            throw new Exception(SrvRes.getString("FBom dosn't exist") + " : " + fbomName);
        }
        return fbom.execute(funcName, params);
    }

    @Override
    public EFlowMo newEFlowMO(String name) throws McException {
        return EFlowMgr.getInstance().newEFlowMO(name);
    }

    @Override
    public EFlowRoot getEFlowRoot() throws RemoteException {
        return EFlowMgr.getInstance().getEFlowRoot();
    }

    @Override
    public EFlowMo getEFlowByName(String flowName) throws McException {
        // The model class name is derived from EFlowMo itself. The cast assumes whatever
        // getMoByName finds under that class is an EFlowMo.
        return (EFlowMo) getMoByName(MDUtil.getClassNameForMo(EFlowMo.class), null, flowName);
    }

    @Override
    public EFlowMo createEFlow(EFlowMo eFlow) throws Exception {
        return EFlowMgr.getInstance().createEFlow(eFlow);
    }

    @Override
    public EFlowMo updateEFlow(EFlowMo eFlow) throws Exception {
        return EFlowMgr.getInstance().updateEFlow(eFlow);
    }

    @Override
    public void deleteEFlow(String flowRdn) throws Exception {
        EFlowMgr.getInstance().deleteEFlow(flowRdn);
    }

    @Override
    public List<EFlowMo> getWildRootEFlow() throws Exception {
        return EFlowMgr.getInstance().getWildRootEFlow();
    }

    /**
     * 获得子对象,形成文件夹视图
     */
    @Override
    public List getChildEFlowOrFolder(ManagedData pMo) throws Exception {
        return EFlowMgr.getInstance().getChildFlowOrFolder(pMo);
    }

    @Override
    public EFlowPureCache getEFlowCache(String eflowRdn) throws Exception {
        return EFlowMgr.getInstance().getPureCache(eflowRdn);
    }

    /**
     * 获得流程缓存，不更新用户数据
     */
    @Override
    public EFlowPureCache getEFlowCacheWithOutUpdateUserData(String eflowRdn) throws Exception {
        return EFlowMgr.getInstance().getPureCacheWithOutUpdateUserData(eflowRdn);
    }

    /**
     * 查询流程中心下的流程
     */
    @Override
    public List<EFlowMo> queryEFlowListOfCenter(String flowCenterRdn, boolean onlyActive) throws RemoteException, McException {
        return EFlowMgr.getInstance().queryEFlowListOfCenter(flowCenterRdn, onlyActive);
    }

    /**
     * 查询流程中下一批可运行的节点
     */
    @Override
    public Set<ENodeRunInfo> unsafe_queryEFlowNextRunnableNodes(String flowRdn, Set<String> okNodes) throws Exception {
        return EFlowMgr.getInstance().unsafe_queryNextRunnableNodes(flowRdn, okNodes);
    }

    @Override
    public Set<ENodeRunInfo> unsafe_getEFlowNodeRunInfo(String flowRdn, Collection<String> nodes) throws Exception {
        return EFlowMgr.getInstance().unsafe_getNodeRunInfo(flowRdn, nodes);
    }

    /**
     * Delegates to the same EFlowMgr.getTotalCount as getTotalCount below; the two entries return
     * the same value for the same rdn.
     */
    @Override
    public int unsafe_getTotalCount(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getTotalCount(flowRdn);
    }

    @Override
    public Map<String, String> unsafe_queryBranchNodeMap(String mainFlow, String branchFlow, Set<String> branchNodes)
            throws Exception {
        return EFlowMgr.getInstance().unsafe_queryBranchNodeMap(mainFlow, branchFlow, branchNodes);
    }

    @Override
    public DCoreRelationCache unsafe_queryEFlowNextLayer(String flowRdn, Collection<String> okNodes) throws Exception {
        return EFlowMgr.getInstance().unsafe_queryNextLayer(flowRdn, okNodes);
    }

    @Override
    public int getTotalCount(String eflowRdn) throws Exception {
        return EFlowMgr.getInstance().getTotalCount(eflowRdn);
    }

    /**
     * 获得某个流程图的统计信息
     */
    @Override
    public EFlowStastic queryEFlowStastic(String flowRdn) throws Exception {
        // The object for flowRdn is cast to EFlowMo, so an rdn of any other kind of object fails
        // with ClassCastException before queryStastic runs.
        return EFlowMgr.getInstance().queryStastic((EFlowMo) getMo(flowRdn));
    }

    /**
     * 判断流程图是否被锁定
     */
    @Override
    public boolean isFlowLocked(String flowRdn) {
        return EFlowMgr.getInstance().isFlowLocked(flowRdn);
    }

    /**
     * 判断流程图是否正在切换
     */
    @Override
    public boolean isEFlowSwitching(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().isFlowSwitching(flowRdn);
    }


    /**
     * 判断流程是否正在终止
     */
    @Override
    public boolean isFlowTerminating(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().isFlowTerminating(flowRdn);
    }

}
