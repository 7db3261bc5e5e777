/*
 * Singleton service for the model-driven layer: it finds and caches root objects and base models,
 * creates PIM models and sorts them into kinds by inheritance, and reads, pages, imports, updates
 * and exports PSM data objects. Most methods borrow a connection with getMoMgr and hand it back
 * with releaseMoMgr in a finally block. Writers use either a MoTransaction or a connection that is
 * committed, or rolled back on failure. PSM saves feed data-flow pools: core nodes in a DCoreCache
 * obtained from FlowMgr are created, renamed or relinked when a PSM or its jobs change, and loaded
 * caches are told afterwards. Cached models and roots are filled on first use and kept for the
 * life of the singleton, and the constructor loads several of them up front, so a broken store
 * already fails at getInstance.
 */
package com.telrito.dfc.mgr;

import com.telrito.aplication.FtpServerMgr;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.CustomizeView.CViewMgr;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.mda.AmsTask;
import com.telrito.lc.LcMgrEx;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.inf.usertype.MultiEnum;
import com.telrito.model.inf.usertype.SingleEnum;
import com.telrito.model.inf.usertype.convertor.MOConvertor;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgr;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.model.ModelMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.AmsRelationRoot;
import modeldef.com.telrito.dfc.mda.AmsTaskPsmRelation;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import modeldef.com.telrito.dfc.mda.PIMLink;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.mda.PsmMirror;
import modeldef.com.telrito.dfc.mda.SCmpBase;
import modeldef.com.telrito.dfc.mda.SPIMBase;
import modeldef.com.telrito.project.ProjectRoot;

/**
 * This Class is used to implement all operation for PIM model
 *
 *
 */
public class mdaMgr extends BaseMgr {

    /**
     * Computed once when the class is initialised, from the FTP server's home path, so loading
     * this class needs FtpServerMgr configured; the FtpCach dump helpers and dumpModelToByte write
     * their XML files under FTP_DUMP_MODEL_PATH.
     */
    public static final String FTP_DUMP_DIR = FtpServerMgr.getInstance().getFtpConfig().getHomePath() + "/data/";
    public static final String FTP_DUMP_MODEL_PATH = FTP_DUMP_DIR + "dump_model";

    /**
     * Tag passed to ToolUtilities.fatal and error for this manager's log lines.
     */
    public static String LOG = "MDA Mgr";

    /**
     * Package name used by the one-argument getAllModelsOfPackage; getAllPIMs and getPIMTreeChild
     * pass the same literal directly.
     */
    public static String PIM_PACKAGE = "com.telrito.dfc.mda";

    private static mdaMgr intance = null;

    /**
     * Lazily built singleton. The method is synchronized, so concurrent first calls construct only
     * one instance; if the constructor throws, intance stays null and the next call tries again.
     */
    public static synchronized mdaMgr getInstance() {
        if (intance == null) {
            intance = new mdaMgr();
        }
        return intance;
    }

    /**
     * Resolves the PIM and project roots, the PIM, SPIM and CPIM base models, the DFP model and
     * the FBom root up front, which fills the caches below. Each failure is logged as fatal and
     * rethrown as RuntimeException, so getInstance never returns a half-initialised manager. The
     * SCmp base, PsmMirror and FBom models and the AMS relation root are not touched here and load
     * on first use.
     */
    protected mdaMgr() {
        try {
            getPIMRoot();
        } catch (Throwable exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }

        try {
            getProjectRoot();
        } catch (Throwable exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }

        try {
            getPIMBaseModel();
        } catch (McException exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }
        try {
            getSPIMBaseModel();
        } catch (McException exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }
        try {
            getCPIMBaseModel();
        } catch (McException exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }

        try {
            getDfpatternModel();
        } catch (McException exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }

        try {
            getFBomRoot();
        } catch (Throwable exp) {
            ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
        }

    }

    /**
     * Resolves the model of the PIM root object through its model RDN once and keeps it in
     * _rootPIMModel, so later calls skip the store. This is the model that new PIMs are composed
     * under.
     */
    public Model getPIMRootModel() throws McException {
        if (_rootPIMModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                String sModelID = this.getPIMRoot().getModelRDN();
                _rootPIMModel = (Model) moMgr.getMO(sModelID);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _rootPIMModel;
    }

    /**
     * Caches the first model whose name is PIMBase's simple class name; if no model has that name,
     * get(0) throws IndexOutOfBoundsException. The SPIM, CPIM, SCmp, DFP, PsmMirror and FBom
     * getters below follow the same lazy lookup by name, each with its own field.
     */
    public Model getPIMBaseModel() throws McException {
        if (_PimBaseModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(PIMBase.class.getSimpleName(), new TreeSet<>());
                _PimBaseModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _PimBaseModel;
    }

    /**
     * Same lazy lookup, for the SPIM base model.
     */
    public Model getSPIMBaseModel() throws McException {
        if (_SPimBaseModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(SPIMBase.class.getSimpleName(), new TreeSet<>());
                _SPimBaseModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _SPimBaseModel;
    }

    /**
     * Same lazy lookup, for the CPIM base model; a null basicModel in createCModel falls back to
     * it.
     */
    public Model getCPIMBaseModel() throws McException {
        if (_CPimBaseModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(CPIMBase.class.getSimpleName(), new TreeSet<>());
                _CPimBaseModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _CPimBaseModel;
    }

    /**
     * Same lazy lookup, for the SCmp base model; not loaded by the constructor.
     */
    public Model getSCmpBaseModel() throws McException {
        if (_SCmpBaseModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(SCmpBase.class.getSimpleName(), new TreeSet<>());
                _SCmpBaseModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _SCmpBaseModel;
    }

    Model _dfpModel = null;

    /**
     * Same lazy lookup, for the DFP model.
     */
    public Model getDfpatternModel() throws McException {
        if (_dfpModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(DFP.class.getSimpleName(), new TreeSet<>());
                _dfpModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _dfpModel;
    }

    /**
     * Exact match of the RDN part of modelRdn against the DFP model itself, whereas isDfpattern
     * also accepts models inheriting from it. An McException goes through
     * ToolUtilities.throwRuntimeException.
     */
    public boolean isDfpModel(String modelRdn) {
        try {
            return ToolUtilities.isStringEqual(DNParser.getRDN(modelRdn), this.getDfpatternModel().getRDN());
        } catch (McException exp) {
            ToolUtilities.throwRuntimeException(exp);
            return false;
        }
    }

    Model _psmMirrorModel = null;

    /**
     * Same lazy lookup, for the PsmMirror model; not loaded by the constructor.
     */
    public Model getPsmMirrorModel() throws McException {
        if (_psmMirrorModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(PsmMirror.class.getSimpleName(), new TreeSet<>());
                _psmMirrorModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _psmMirrorModel;
    }

    Model _fbomModel = null;

    /**
     * Same lazy lookup, for the FBom model; not loaded by the constructor.
     */
    public Model getFBomModel() throws McException {
        if (_fbomModel == null) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(FBom.class.getSimpleName(), new TreeSet<>());
                _fbomModel = lstModle.get(0);
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return _fbomModel;
    }

    // ---- Cache Mos -----------------------------------------------------------
    volatile PIMRoot _rootPIM = null;
    /**
     * Lazily filled model caches. They are volatile, so a value written by one thread is seen by
     * other threads that read it without a lock.
     */
    volatile Model _rootPIMModel = null;

    volatile Model _PimBaseModel = null;

    volatile Model _SPimBaseModel = null;

    volatile Model _CPimBaseModel = null;

    volatile Model _SCmpBaseModel = null;

    /**
     * Synchronized so concurrent first calls don't create two roots. getOrCreateRoot receives the
     * cached _rootPIM and its result replaces the cache; any failure goes through
     * ToolUtilities.throwRuntimeException. The project, AMS relation and FBom root getters below
     * use the same pattern.
     */
    public synchronized PIMRoot getPIMRoot() throws McValidationException, McException {

        try {
            _rootPIM = (PIMRoot) this.getOrCreateRoot(_rootPIM, PIMRoot.class);
        } catch (Throwable exp) {
            ToolUtilities.throwRuntimeException(exp);
        }

        return _rootPIM;
    }

    protected ProjectRoot _projectRoot = null;

    /**
     * Same synchronized get-or-create pattern, for the project root.
     */
    public synchronized ProjectRoot getProjectRoot() throws McValidationException, McException {

        try {
            this._projectRoot = (ProjectRoot) this.getOrCreateRoot(this._projectRoot, ProjectRoot.class);
        } catch (Throwable exp) {
            ToolUtilities.throwRuntimeException(exp);
        }
        return this._projectRoot;
    }

    protected AmsRelationRoot _amsTaskRelRoot = null;

    /**
     * Same pattern, for the root that AmsTaskPsmRelation objects are stored under by
     * createRelationPSM2Task.
     */
    public synchronized AmsRelationRoot getAmsTaskRelationRoot() {

        try {
            this._amsTaskRelRoot = (AmsRelationRoot) this.getOrCreateRoot(this._amsTaskRelRoot, AmsRelationRoot.class);
        } catch (Throwable exp) {
            ToolUtilities.throwRuntimeException(exp);
        }
        return this._amsTaskRelRoot;
    }

    FBomRoot _FBomRoot = null;

    /**
     * Same pattern, for the FBom root.
     */
    public synchronized FBomRoot getFBomRoot() {

        try {
            this._FBomRoot = (FBomRoot) this.getOrCreateRoot(this._FBomRoot, FBomRoot.class);
        } catch (Throwable exp) {
            ToolUtilities.throwRuntimeException(exp);
        }
        return this._FBomRoot;
    }

    /**
     * Looks up an FBom by name through getNamedMo. importPSMFrmOutside treats a null result as a
     * missing FBom.
     */
    public FBom getFBomByName(String name) throws McException {
        return (FBom) this.getNamedMo(MDUtil.getClassNameForMo(FBom.class), null, name);
    }

    /**
     * Builds a new FBomFolder under pdn and stores it through saveNamedMo, passing ignoreVersion
     * on to that save.
     */
    public FBomFolder saveFBomFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        FBomFolder folder = (FBomFolder) this.newMoByClassName(MDUtil.getClassNameForMo(FBomFolder.class));
        folder.setName(folderName);
        folder.setPDN(pdn);
        return (FBomFolder) this.saveNamedMo(folder, ignoreVersion);
    }

    /**
     * Recompiles every FBom listed by getAllChildOfFolder and writes back only those whose compile
     * error count changed. For example, a bom with 2 errors that now compiles with 0 is updated,
     * while one still at 2 is left alone. Work is done on a clone, so the fetched object itself is
     * not modified when nothing is saved.
     */
    public void compileCheckChildFBom(String fbomFolder)throws Exception {
        List<String> lst = getAllChildOfFolder(fbomFolder);
        for (String o : lst) {
            ManagedData mo = getMo(o);
            if (mo instanceof FBom) {
                FBom bom = (FBom) mo;
                bom = (FBom) bom.clone();
                int orgErr = bom.getCompileErrorCount();
                // Setting the same code again with the flag true refreshes the compile error count
                // that the next line compares.
                bom.setCode(bom.getCode(), true);
                if(bom.getCompileErrorCount() != orgErr) {
                    updateMo(bom);
                }
            }
        }
    }

    /**
     * Replaces a task's PSM links: every existing AmsTaskPsmRelation for the task ID is deleted,
     * then one new relation is created for each PSM RDN. An empty lstPSM therefore just clears the
     * task's relations.
     */
    public void saveAmsTaskRelation(AmsTask task, Set<String> lstPSM) throws Exception {
        List<AmsTaskPsmRelation> oldRels = this.getAmsTaskRelation(task.getID());
        if (!ToolUtilities.isCollectionEmpty(oldRels)) {
            for (AmsTaskPsmRelation oldRel : oldRels) {
                this.deleteMo(oldRel.getRDN());
            }
        }
        for (String psmRDN : lstPSM) {
            this.createRelationPSM2Task(psmRDN, task);
        }
    }

    /**
     * Queries the relation DNs whose amsTaskID equals sTaskID and loads each one; returns an empty
     * list when none match.
     */
    public List<AmsTaskPsmRelation> getAmsTaskRelation(String sTaskID) throws Exception {
        List<AmsTaskPsmRelation> lstRels = new ArrayList<>();
        MDMgrConn momgr = this.getMoMgr();
        try {
            try {
                NameValuePair filter = new NameValuePair("amsTaskID", sTaskID);
                List<String> lstDNs = momgr.getDNList(MDUtil.getClassNameForMo(AmsTaskPsmRelation.class), filter, null);
                for (String relRDN : lstDNs) {
                    AmsTaskPsmRelation relMo = (AmsTaskPsmRelation) momgr.getMO(relRDN);
                    lstRels.add(relMo);
                }
                return lstRels;
            } catch (Exception exp) {
                throw exp;
            }
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Like getAmsTaskRelation, but follows each relation to its related PSM and returns a
     * simplified copy of it from getSimpleMoData with both flags false.
     */
    public List<ManagedData> getAmsTaskPsms(String sTaskID) throws Exception {
        List<ManagedData> lstPsms = new ArrayList<>();
        MDMgrConn momgr = this.getMoMgr();
        try {
            try {

                NameValuePair filter = new NameValuePair("amsTaskID", sTaskID);
                List<String> lstDNs = momgr.getDNList(MDUtil.getClassNameForMo(AmsTaskPsmRelation.class), filter, null);
                for (String relRDN : lstDNs) {
                    AmsTaskPsmRelation relMo = (AmsTaskPsmRelation) momgr.getMO(relRDN);
                    String sPsm = relMo.getRelatedPSM();
                    ManagedData psm = getSimpleMoData(momgr.getMO(sPsm), false, false);
                    lstPsms.add(psm);
                }
                return lstPsms;
            } catch (Exception exp) {
                throw exp;
            }
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Linear scan of all packages that compares each full package name; returns the first match,
     * or null when there is none.
     */
    public com.telrito.model.inf.model.Package getPackageByName(String sFullPackage) throws McException {
        MDMgrConn momgr = this.getMoMgr();
        try {
            List<com.telrito.model.inf.model.Package> allpkgs = momgr.getModelMgr().getAllPackages();
            Iterator<com.telrito.model.inf.model.Package> it = allpkgs.iterator();
            while (it.hasNext()) {
                com.telrito.model.inf.model.Package pkg = it.next();
                String sFullPkgName = momgr.getModelMgr().getClassName(pkg);
                if (ToolUtilities.compareString(sFullPkgName, sFullPackage) == 0) {
                    return pkg;
                }
            }
            return null;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * All models of the mda package that are composition targets of the PIM root's model, keyed by
     * RDN.
     */
    public Map<String, Model> getAllPIMs() throws McValidationException, McException {
        return this.getAllModelsOfPackage("com.telrito.dfc.mda", this.getPIMRoot().getModelRDN());
    }

    public Map<String, Model> getAllModelsOfPackage(String pModelRDN) throws McValidationException, McException {
        return this.getAllModelsOfPackage(PIM_PACKAGE, pModelRDN);
    }

    /**
     * Convenience overload that borrows a connection for the flagging below.
     */
    public void setModelUserProp(Model model) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            setModelUserProp(moMgr, model);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Marks the model with at most one kind flag, tested in priority order: SCmp, then DFP, then
     * CPIM, then SPIM. A model inheriting from both the SCmp and CPIM bases gets only the SCmp
     * flag; a plain PIM gets none.
     */
    public void setModelUserProp(MDMgrConn momgr, Model model) throws McException {
        if (this.isSCmp(momgr, model.getRDN())) {
            SCmpBase.setSCmpFlag(model);
        } else if (this.isDfpattern(momgr, model.getRDN())) {
            DFP.setDfpRefFlag(model);
        } else if (this.isCPIM(momgr, model.getRDN())) {
            CPIMBase.setCPimFlag(model);
        } else if (this.isSPIM(momgr, model.getRDN())) {
            SPIMBase.setSPimFlag(model);
        }
    }

    /**
     * Works in two phases. First, every model in each package whose full name equals fullPackage
     * is flagged and put into a TreeMap keyed by RDN. Then entries that are not among the
     * composition targets of pModelRDN are removed. The result is ordered by the model RDN string.
     */
    public Map<String, Model> getAllModelsOfPackage(String fullPackage, String pModelRDN) throws McValidationException, McException {
        Map<String, Model> mapModels = new TreeMap<>();
        MDMgrConn momgr = this.getMoMgr();
        try {

            List<com.telrito.model.inf.model.Package> allpkgs = momgr.getModelMgr().getAllPackages();
            Iterator<com.telrito.model.inf.model.Package> it = allpkgs.iterator();
            while (it.hasNext()) {
                com.telrito.model.inf.model.Package pkg = it.next();
                String sFullPkgName = momgr.getModelMgr().getClassName(pkg);
                if (ToolUtilities.compareString(sFullPkgName, fullPackage) == 0) {
                    Set<Model> models = momgr.getModelMgr().getAllModelsOfPackage(pkg.getRDN());
                    Iterator<Model> itMd = models.iterator();
                    while (itMd.hasNext()) {
                        Model model = itMd.next();
                        this.setModelUserProp(momgr, model);
                        mapModels.put(model.getRDN(), model);
                    }
                }
            }

            List<RelationShipType> lstRts = new ArrayList<>();
            lstRts.add(RelationShipType.getComposition());
            Set<String> setChildModels = momgr.getModelMgr().getTargetModels(pModelRDN, lstRts, true, true, true);
            // Removing through the key-set iterator drops entries from the TreeMap during
            // iteration without a ConcurrentModificationException.
            Iterator<String> itMd = mapModels.keySet().iterator();
            while (itMd.hasNext()) {
                String sModelRdn = itMd.next();
                if (!setChildModels.contains(sModelRdn)) {
                    itMd.remove();
                }
            }

            return mapModels;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Maps a data object's RDN to its model and returns that model's attribute list.
     */
    public List<Attribute> getMoAttrList(String sMoRDN) throws McValidationException, McException {
        MDMgrConn momgr = this.getMoMgr();
        try {
            String sModelRDN = momgr.getModelMgr().getModelIDByDataID(sMoRDN);
            return momgr.getModelMgr().getModelAttrList(momgr, sModelRDN);
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Validates the attribute list, then creates the model if its RDN isn't in the store yet.
     * Otherwise it updates the model's attributes, with PIMBase's fixed attributes guarded through
     * getFixAttrGetter. The SPIM, CPIM and SCmp variants below differ only in which create method
     * they call.
     */
    public Model savePIMModel(Model model, String pimFolder, final List<Attribute> attributeList) throws Exception {
        PIMBase.verifyPIMAtrribute(attributeList);
        if (this.getMo(model.getRDN()) == null) {
            return this.createModel(model, pimFolder, attributeList);
        }
        return this.updateModelAttribute(model, attributeList, this.getFixAttrGetter());
    }

    public Model saveSPIMModel(Model model, String pimFolder, final List<Attribute> attributeList) throws Exception {
        PIMBase.verifyPIMAtrribute(attributeList);
        if (this.getMo(model.getRDN()) == null) {
            return this.createSModel(model, pimFolder, attributeList);
        }
        return this.updateModelAttribute(model, attributeList, this.getFixAttrGetter());
    }

    public Model saveCPIMModel(Model model, Model basicModel, String pimFolder, final List<Attribute> attributeList) throws Exception {
        PIMBase.verifyPIMAtrribute(attributeList);
        if (this.getMo(model.getRDN()) == null) {
            return this.createCModel(model, basicModel, pimFolder, attributeList);
        }
        return this.updateModelAttribute(model, attributeList, this.getFixAttrGetter());
    }

    public Model saveSCmpModel(Model model, Model basicModel, String pimFolder, final List<Attribute> attributeList) throws Exception {
        PIMBase.verifyPIMAtrribute(attributeList);
        if (this.getMo(model.getRDN()) == null) {
            return this.createSCModel(model, basicModel, pimFolder, attributeList);
        }
        return this.updateModelAttribute(model, attributeList, this.getFixAttrGetter());
    }

    /**
     * Adapter that lets updateModelAttribute ask PIMBase which attributes are fixed.
     */
    public ModelFixAttrGetter getFixAttrGetter() {
        return new ModelFixAttrGetter() {

            @Override
            public Set<String> getFixedAttr() {
                return PIMBase.getFixedAttr();
            }

            @Override
            public boolean isAttrFixed(String attrName) {
                return PIMBase.isAttrFixed(attrName);
            }
        };
    }

    /**
     * Runs the transactional createModel in its own MoTransaction. PIM_CREATED is fired with the
     * new RDN only after commit returns, so a failed commit sends no event. Any exception rolls
     * back and is rethrown, and close always runs.
     */
    public Model createModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
        MoTransaction trans = MoTransaction.newTransaction();
        try {
            Model newModel = this.createModel(trans, model, pimFolder, attributeList);
            trans.commit();
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_CREATED, new Object[]{newModel.getRDN()});
            return newModel;
        } catch (Exception exp) {
            trans.rollback();
            throw exp;
        } finally {
            trans.close();
        }
    }

    /**
     * Same wrapper pattern as createModel, for SPIM models.
     */
    public Model createSModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
        MoTransaction trans = MoTransaction.newTransaction();
        try {
            Model newModel = this.createSModel(trans, model, pimFolder, attributeList);
            trans.commit();
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_CREATED, new Object[]{newModel.getRDN()});
            return newModel;
        } catch (Exception exp) {
            trans.rollback();
            throw exp;
        } finally {
            trans.close();
        }
    }

    /**
     * Same wrapper pattern as createModel, for component models built on basicModel.
     */
    public Model createCModel(Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
        MoTransaction trans = MoTransaction.newTransaction();
        try {
            Model newModel = this.createCModel(trans, model, basicModel, pimFolder, attributeList);
            trans.commit();
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_CREATED, new Object[]{newModel.getRDN()});
            return newModel;
        } catch (Exception exp) {
            trans.rollback();
            throw exp;
        } finally {
            trans.close();
        }
    }

    /**
     * Same wrapper pattern as createModel, for SCmp models built on basicModel.
     */
    public Model createSCModel(Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
        MoTransaction trans = MoTransaction.newTransaction();
        try {
            Model newModel = this.createSCModel(trans, model, basicModel, pimFolder, attributeList);
            trans.commit();
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_CREATED, new Object[]{newModel.getRDN()});
            return newModel;
        } catch (Exception exp) {
            trans.rollback();
            throw exp;
        } finally {
            trans.close();
        }
    }

    public Model createCModel(MoTransaction trans, Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
        // Checked before any write, with the current number of PIMs; if it throws, nothing has
        // been created.
        LcMgrEx.checkCDRCount(this.getAllPIMs().size());

        // A null base falls back to the CPIM base model.
        if (basicModel == null) {
            basicModel = this.getCPIMBaseModel();
        }
        List<Attribute> attrs = this.getModelAttrList(basicModel.getRDN());
        // Copies guid, env and userIcon from the base into the caller's attributeList, which is
        // modified. Each copy gets ID -1, as new objects do elsewhere in this class, and an empty
        // PDN. Each copy is inserted at index 0, so the copies end up in reverse of the base
        // order: base order guid, env, userIcon becomes userIcon, env, guid at the front.
        for (Attribute attr : attrs) {
            if ((ToolUtilities.compareString(attr.getName(), "guid") == 0) || (ToolUtilities.compareString(attr.getName(), "env") == 0)
                    || ToolUtilities.isStringEqual(attr.getName(), "userIcon")) {
                Attribute attrNew = (Attribute) attr.clone();
                attrNew.setID(-1);
                attrNew.setPDN("");
                attributeList.add(0, attrNew);
            }
        }
        // The model RDN of the created model is read back through trans, so the returned model
        // comes from the same transaction.
        Model modelRet = (Model) trans.getMo(trans.getModelMgr().createModel(model, attributeList).getModelRDN());
        // Inheritance relationship from the new model to its base; isCPIM and the other is* checks
        // test exactly this kind of link through isInheritedFrom.
        Relationship s2d_comp = (Relationship) MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), model, basicModel, RootMD.getInstance().getRDN());
        s2d_comp = (Relationship) trans.createMo(s2d_comp);

        // An empty folder leaves the model unfiled, so it shows at the top level in
        // getPIMTreeChild.
        if (!ToolUtilities.isStringEmpty(pimFolder)) {
            createPIMLink(trans.getMoMgr(), modelRet, pimFolder);
        }
        // Only models built directly on the CPIM base are composed under the PIM root model; with
        // any other base this link is not created.
        if (basicModel.equals(this.getCPIMBaseModel())) {
            Model modelPimRoot = this.getPIMRootModel();
            Relationship s2d_comp1 = (Relationship) MDUtil.createRelationship(RelationShipType.getCompositionRDN(), modelPimRoot.getRDN(), model.getRDN(),
                    RootMD.getInstance().getRDN());
            s2d_comp1 = (Relationship) trans.createMo(s2d_comp1);
        }
        return modelRet;
    }

    /**
     * Same steps as the transactional createCModel, but it falls back to, and compares with, the
     * SCmp base model.
     */
    public Model createSCModel(MoTransaction trans, Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
        LcMgrEx.checkCDRCount(this.getAllPIMs().size());

        if (basicModel == null) {
            basicModel = this.getSCmpBaseModel();
        }
        List<Attribute> attrs = this.getModelAttrList(basicModel.getRDN());
        for (Attribute attr : attrs) {
            if ((ToolUtilities.compareString(attr.getName(), "guid") == 0) || (ToolUtilities.compareString(attr.getName(), "env") == 0)
                    || ToolUtilities.isStringEqual(attr.getName(), "userIcon")) {
                Attribute attrNew = (Attribute) attr.clone();
                attrNew.setID(-1);
                attrNew.setPDN("");
                attributeList.add(0, attrNew);
            }
        }
        Model modelRet = (Model) trans.getMo(trans.getModelMgr().createModel(model, attributeList).getModelRDN());
        Relationship s2d_comp = (Relationship) MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), model, basicModel, RootMD.getInstance().getRDN());
        s2d_comp = (Relationship) trans.createMo(s2d_comp);

        if (!ToolUtilities.isStringEmpty(pimFolder)) {
            createPIMLink(trans.getMoMgr(), modelRet, pimFolder);
        }
        if (basicModel.equals(this.getSCmpBaseModel())) {
            Model modelPimRoot = this.getPIMRootModel();
            Relationship s2d_comp1 = (Relationship) MDUtil.createRelationship(RelationShipType.getCompositionRDN(), modelPimRoot.getRDN(), model.getRDN(),
                    RootMD.getInstance().getRDN());
            s2d_comp1 = (Relationship) trans.createMo(s2d_comp1);
        }
        return modelRet;
    }

    /**
     * Plain PIM creation: always based on the PIM base model and always composed under the PIM
     * root model. Only guid and env are copied from the base, not userIcon.
     */
    public Model createModel(MoTransaction trans, Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
        LcMgrEx.checkCDRCount(this.getAllPIMs().size());

        Model baseModel = this.getPIMBaseModel();
        List<Attribute> attrs = this.getModelAttrList(baseModel.getRDN());
        for (Attribute attr : attrs) {
            if ((ToolUtilities.compareString(attr.getName(), "guid") == 0) || (ToolUtilities.compareString(attr.getName(), "env") == 0)) {
                Attribute attrNew = (Attribute) attr.clone();
                attrNew.setID(-1);
                attrNew.setPDN("");
                attributeList.add(0, attrNew);
            }
        }
        Model modelRet = (Model) trans.getMo(trans.getModelMgr().createModel(model, attributeList).getModelRDN());
        Relationship s2d_comp = (Relationship) MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), model, this.getPIMBaseModel(), RootMD.getInstance().getRDN());
        s2d_comp = (Relationship) trans.createMo(s2d_comp);

        if (!ToolUtilities.isStringEmpty(pimFolder)) {
            createPIMLink(trans.getMoMgr(), modelRet, pimFolder);
        }

        Model modelPimRoot = this.getPIMRootModel();
        Relationship s2d_comp1 = (Relationship) MDUtil.createRelationship(RelationShipType.getCompositionRDN(), modelPimRoot.getRDN(), model.getRDN(),
                RootMD.getInstance().getRDN());
        s2d_comp1 = (Relationship) trans.createMo(s2d_comp1);

        return modelRet;
    }

    /**
     * SPIM creation is createSubPIMBasicModel with the SPIM base.
     */
    public Model createSModel(MoTransaction trans, Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
        return createSubPIMBasicModel(trans, model, this.getSPIMBaseModel(), pimFolder, attributeList);
    }

    /**
     * Like createModel, but with a base chosen by the caller. basicModel must not be null, because
     * its RDN is read right away. The root composition link is added whatever the base.
     */
    public Model createSubPIMBasicModel(MoTransaction trans, Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
        LcMgrEx.checkCDRCount(this.getAllPIMs().size());

        List<Attribute> attrs = this.getModelAttrList(basicModel.getRDN());
        for (Attribute attr : attrs) {
            if ((ToolUtilities.compareString(attr.getName(), "guid") == 0) || (ToolUtilities.compareString(attr.getName(), "env") == 0)) {
                Attribute attrNew = (Attribute) attr.clone();
                attrNew.setID(-1);
                attrNew.setPDN("");
                attributeList.add(0, attrNew);
            }
        }
        Model modelRet = (Model) trans.getMo(trans.getModelMgr().createModel(model, attributeList).getModelRDN());
        Relationship s2d_comp = (Relationship) MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), model, basicModel, RootMD.getInstance().getRDN());
        s2d_comp = (Relationship) trans.createMo(s2d_comp);

        if (!ToolUtilities.isStringEmpty(pimFolder)) {
            createPIMLink(trans.getMoMgr(), modelRet, pimFolder);
        }

        Model modelPimRoot = this.getPIMRootModel();
        Relationship s2d_comp1 = (Relationship) MDUtil.createRelationship(RelationShipType.getCompositionRDN(), modelPimRoot.getRDN(), model.getRDN(),
                RootMD.getInstance().getRDN());
        s2d_comp1 = (Relationship) trans.createMo(s2d_comp1);

        return modelRet;
    }

    /**
     * True when the model inherits from the SPIM base; borrows its own connection.
     */
    public boolean isSPIM(String modelRDN) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            return this.isSPIM(moMgr, modelRDN);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Inheritance test through ModelMgr.isInheritedFrom against the SPIM base model's RDN.
     */
    public boolean isSPIM(MDMgrConn momgr, String modelRDN) throws McException {
        return momgr.getModelMgr().isInheritedFrom(modelRDN, this.getSPIMBaseModel().getRDN());
    }

    /**
     * Inheritance test against the CPIM base model.
     */
    public boolean isCPIM(MDMgrConn momgr, String modelRDN) throws McException {
        return momgr.getModelMgr().isInheritedFrom(modelRDN, this.getCPIMBaseModel().getRDN());
    }

    /**
     * Connection-borrowing form of isCPIM.
     */
    public boolean isCPIM(String modelRDN) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            return this.isCPIM(moMgr, modelRDN);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Connection-borrowing form of isSCmp.
     */
    public boolean isSCmp(String modelRDN) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            return this.isSCmp(moMgr, modelRDN);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Inheritance test against the SCmp base model.
     */
    public boolean isSCmp(MDMgrConn momgr, String modelRDN) throws McException {
        return momgr.getModelMgr().isInheritedFrom(modelRDN, this.getSCmpBaseModel().getRDN());
    }

    /**
     * Inheritance test against the DFP model, so models derived from it also match.
     */
    public boolean isDfpattern(MDMgrConn momgr, String modelRDN) throws McException {
        return momgr.getModelMgr().isInheritedFrom(modelRDN, this.getDfpatternModel().getRDN());
    }

    /**
     * Same inheritance test as isCPIM, against the CPIM base model.
     */
    public boolean isComponent(MDMgrConn momgr, String modelRDN) throws McException {
        return momgr.getModelMgr().isInheritedFrom(modelRDN, this.getCPIMBaseModel().getRDN());
    }

    /**
     * RDN of the direct parent model by inheritance.
     */
    public String getBasicModel(String modelRdn) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            return moMgr.getModelMgr().getParentModelRDN(modelRdn);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * All inherited ancestor model RDNs, as reported by getParentInheritModels.
     */
    public Set<String> getAllBasicModel(String modelRdn) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            return moMgr.getModelMgr().getParentInheritModels(modelRdn);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Files a PIM into a folder by creating a PIMLink whose PDN is the folder and whose dependPIM
     * is the model RDN. An empty folder returns null and writes nothing. The link is created on
     * the caller's connection, so it commits or rolls back with the caller's work.
     */
    public PIMLink createPIMLink(MDMgrConn conn, Model pim, String targetFolder) throws Exception {
        if (ToolUtilities.isStringEmpty(targetFolder)) {
            return null;
        }
        PIMLink link = this.newMoByClass(PIMLink.class);
        link.setPDN(targetFolder);
        link.setDependPIM(pim.getRDN());
        return (PIMLink) conn.createMO(link);
    }

    /**
     * Counts the objects of the model's full class name that match nvQuery.
     */
    public int countMO(Model model, NameValuePair nvQuery) throws McException {
        return countMO(this.getFullClassNameByModel(model), nvQuery);
    }

    //count mo list by its sclassName
    public int countMO(String sClassName, NameValuePair nvQuery) throws McException {
        // A blank instance of the class only tells getManagedObjectNum which class to count.
        MDMgrConn moMgr = this.getMoMgr();
        try {
            ManagedData md = MDMgr.getInstance().newMOInstanceByClassName(sClassName);
            return moMgr.getManagedObjectNum(md, nvQuery);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Counts the children of pdn of the given class that match nvQuer, through getChildCount.
     */
    public int countChildMO(String pdn, String className, NameValuePair nvQuer, boolean distinct) throws McException {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            return moMgr.getChildCount(pdn, className, nvQuer, false, null, null);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Sets isNeedByteArray to true.
     */
    public MultiPageResult getMoDataByModel(Model model, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize) throws Exception {
        return this.getMoDataByModel(model, true, nvQuery, orderBy, iStartPos, PageSize);
    }

    /**
     * Resolves the model's full class name, then pages by class name.
     */
    public MultiPageResult getMoDataByModel(Model model, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
            throws Exception {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            String sClassName = moMgr.getModelMgr().getClassName(model);
            return getMoDataByModel(sClassName, isNeedByteArray, nvQuery, orderBy, iStartPos, PageSize);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Sets isNeedByteArray to true.
     */
    public MultiPageResult getMoDataByModel(String sClassName, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize) throws Exception {
        return this.getMoDataByModel(sClassName, true, nvQuery, orderBy, iStartPos, PageSize);
    }

    //get mos by its className,from iStartPos to iStartPos+PageSize
    public MultiPageResult getMoDataByModel(String sClassName, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
            throws Exception {
        // Pages by loading the full ordered DN list and then fetching only the page's objects.
        // With 10 matches, iStartPos 3 and PageSize 5 returns items 3 to 7 with start 3; iStartPos
        // 12 returns no list and start 10; a negative start returns no list and start 0. The total
        // count is always the full match count.
        MDMgrConn momgr = this.getMoMgr();
        MultiPageResult result = new MultiPageResult();
        try {
            List<String> lstDNs = momgr.getDNList(sClassName, nvQuery, orderBy);
            int iCnt = lstDNs.size();
            result.setTotalCount(iCnt);
            // Start reported for out-of-range requests: the count when past the end, otherwise 0.
            // The next branch replaces it with iStartPos when the start is valid.
            result.setStartPos(iStartPos >= iCnt ? iCnt : 0);
            if ((iCnt > iStartPos) && (iStartPos >= 0)) {
                result.setStartPos(iStartPos);
                List lstData = new ArrayList<>();
                for (int i = iStartPos; (i < iStartPos + PageSize) && (i < iCnt); i++) {
                    String sRdn = lstDNs.get(i);
                    ManagedData mo = momgr.getMO(sRdn);
                    // Each object is replaced by getSimpleMoData's copy; isNeedByteArray decides
                    // whether byte arrays are kept.
                    mo = getSimpleMoData(mo, isNeedByteArray, true);//remove byte array
                    lstData.add(mo);
                }
                result.setListData(lstData);
            }
            // Clears the DN list, which can be large, once the page is built.
            lstDNs.clear();
            return result;
        } catch (Exception exp) {
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Pages across several models as one list. DN lists are joined in the iteration order of
     * sModelRdns, and once more than iStartPos+PageSize DNs are collected, the remaining models
     * are only counted. Example: start 0, page 10, models with 8, 5 and 20 objects: the first two
     * lists give 13 DNs, the third is only counted, and the total is 33. Each page item is a brief
     * PSM.
     */
    public MultiPageResult getBriefPsmByModelRdns(Collection<String> sModelRdns, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
            throws Exception {
        MDMgrConn momgr = this.getMoMgr();
        try {
            MultiPageResult result = new MultiPageResult();
            List<String> allDNs = new ArrayList<>();
            String sClassName;
            int iCnt = 0;
            for (String rdn : sModelRdns) {
                sClassName = momgr.getModelMgr().getClassName(rdn);
                // Strict greater-than: with exactly iStartPos+PageSize DNs collected, the next
                // model is still listed.
                if (allDNs.size() > iStartPos + PageSize) {
                    //only calculate count;
                    iCnt = iCnt + momgr.getMOListCount(sClassName, nvQuery, false, null, null);
                    continue;
                }
                List<String> lstDNs = momgr.getDNList(sClassName, nvQuery, orderBy);
                allDNs.addAll(lstDNs);
                iCnt = iCnt + lstDNs.size();
            }
            result.setTotalCount(iCnt);
            // Same start rules as getMoDataByModel, applied to the joined list.
            result.setStartPos(iStartPos >= iCnt ? iCnt : 0);
            if ((iCnt > iStartPos) && (iStartPos >= 0)) {
                result.setStartPos(iStartPos);
                List lstData = new ArrayList<>();
                for (int i = iStartPos; (i < iStartPos + PageSize) && (i < iCnt); i++) {
                    String sRdn = allDNs.get(i);
                    ManagedData mo = momgr.getMO(sRdn);
                    mo = getBriefPsm(momgr, mo);//remove byte array
                    lstData.add(mo);
                }
                result.setListData(lstData);
            }
            allDNs.clear();
            return result;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Resolves the model's full class name and pages its brief PSMs with caching on.
     */
    public MultiPageResult getBriefPsmByModelRdn(String modelRdn, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize) throws Exception {
        return this.getBriefPsmByModel(this.getFullClassNameByModel(modelRdn), nvQuery, orderBy, iStartPos, PageSize);
    }

    public MultiPageResult getBriefPsmByModel(String sClassName, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize) throws Exception {
        // Sets useMoCache to true.
        return this.getBriefPsmByModel(sClassName, nvQuery, orderBy, iStartPos, PageSize, true);
    }

    public MultiPageResult getBriefPsmByModel(String sClassName, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize, boolean useMoCache)
            throws Exception {
        // With useMoCache false, the table cache is invalidated before each object is fetched, so
        // the page reflects the store. Objects deleted between listing and fetching
        // (McNotFoundException) are skipped, so a page can hold fewer than PageSize items while
        // the total count still includes them.
        MDMgrConn momgr = this.getMoMgr();
        MultiPageResult result = new MultiPageResult();
        try {
            List<String> lstDNs = momgr.getDNList(sClassName, nvQuery, orderBy);
            int iCnt = lstDNs.size();
            result.setTotalCount(iCnt);
            result.setStartPos(iStartPos >= iCnt ? iCnt : 0);
            if ((iCnt > iStartPos) && (iStartPos >= 0)) {
                result.setStartPos(iStartPos);
                List lstData = new ArrayList<>();
                for (int i = iStartPos; (i < iStartPos + PageSize) && (i < iCnt); i++) {
                    String sRdn = lstDNs.get(i);
                    if (!useMoCache) {
                        momgr.invalidMOTableCache(DNParser.getTableName(sRdn));
                    }
                    ManagedData mo = null;
                    try {
                        mo = momgr.getMO(sRdn);
                    } catch (McNotFoundException noExist) {
                        continue;
                    }
                    mo = getBriefPsm(momgr, mo);//remove byte array
                    lstData.add(mo);
                }
                result.setListData(lstData);
            }
            lstDNs.clear();
            return result;
        } catch (Exception exp) {
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Loads the object with its references and returns its brief form.
     */
    public ManagedData getBriefPsm(String rdn) throws McValidationException, McException {
        MDMgrConn momgr = this.getMoMgr();
        try {
            return getBriefPsm(momgr, momgr.getMOWithRef(rdn));
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Builds a display copy of a PSM. The object is cloned so the input's own attributes stay as
     * they are, and heavy or internal attributes are reduced. A null input, or one without
     * attribute types, is returned as is without cloning. Attribute definitions are indexed by
     * name first, so enum attributes can find their MDEnum.
     */
    public ManagedData getBriefPsm(MDMgrConn momgr, ManagedData mo) throws McValidationException, McException {
        if (mo == null) {
            return mo;
        }
        List<Attribute> attrs = momgr.getModelMgr().getModelAttrList(momgr, ((MDBase) mo).getModelRDN());
        Map<String, Attribute> mapAttr = new TreeMap<>();
        for (Attribute attr : attrs) {
            mapAttr.put(attr.getName(), attr);
        }

        Map<String, AttributeType> attrTypes = mo.getAttributeNameTypes();
        if (attrTypes == null || attrTypes.isEmpty()) {
            return mo;
        }
        mo = (ManagedData) mo.clone();
        for (Map.Entry<String, AttributeType> entry : attrTypes.entrySet()) {
            String attrName = entry.getKey();
            AttributeType attrType = entry.getValue();
            try {
                // Names are checked first: AllPeriodicFlowDef and StartCondition are always
                // cleared, whatever their type.
                if (attrName.equals("AllPeriodicFlowDef") || attrName.equals("StartCondition")) {
                    mo.setAttribute(attrName, (Object) null);
                } else if (attrType.getClassType().equals("ByteArray")) {
                    ByteArray btry = (ByteArray) mo.getAttribute(attrName).getValue();
                    String sSize = (btry == null ? 0 : btry.length()) + "";
                    mo.setAttribute(attrName, sSize.getBytes());
                } else if (attrType.getClassType().equals("AttachObject")) {
                    // Attachments are wrapped in BriefAttachObject and marked unchanged.
                    BriefAttachObject btry = new BriefAttachObject((AttachObject) mo.getAttribute(attrName).getValue());
                    btry.setChanged(false);
                    mo.setAttribute(attrName, btry);
                } else if (attrType.isCustomerExtension()) {
                    if (PIMBase.isEntity(attrType.getCustomerExtension())) {
                        try {
                            MdaEntity enti = EntityClassMgr.getInstance().getEntityFromPsm(mo, attrName);
                            if (enti != null) {
                                mo.setAttribute(attrName, enti.toString());
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    } else if (PIMBase.isActionOrVeirfy(attrType.getCustomerExtension())) {
                        mo.setAttribute(attrName, (Object) null);
                    }
                } else if (attrType.getClassType().equals("SingleEnum") && (mo.getAttribute(attrName).isValid())) {
                    String sDisplay = null;
                    Attribute attrDef = mapAttr.get(attrName);
                    MDEnum mdEnum = BaseMgr.getInstance().getEnumByRDN(attrDef.getEnum());
                    SingleEnum enum1 = mo.getAttribute(attrName).toSingleEnum();
                    if (mdEnum != null) {
                        EnumItem item = mdEnum.getItemSet().getByValue(enum1.getValue());
                        sDisplay = enum1.getValue() + " (" + (item == null ? SrvRes.getString("Unknown") : item.getNameText()) + ")";
                        enum1.setValueDisyPlay(sDisplay);
                    }
                } else if (attrType.getClassType().equals("MultiEnum") && (mo.getAttribute(attrName).isValid())) {
                    String sDisplay = null;
                    Attribute attrDef = mapAttr.get(attrName);
                    MDEnum mdEnum = BaseMgr.getInstance().getEnumByRDN(attrDef.getEnum());
                    MultiEnum enum1 = mo.getAttribute(attrName).toMultiEnum();
                    if (mdEnum != null) {
                        String sVEnum = "";
                        Set<Integer> ivs = enum1.getValues();
                        for (int iv : ivs) {
                            if (!ToolUtilities.isStringEmpty(sVEnum)) {
                                sVEnum += ", ";
                            }
                            EnumItem item = mdEnum.getItemSet().getByValue(iv);
                            sVEnum += (iv + " (" + (item == null ? SrvRes.getString("Unknown") : item.getNameText()) + ")");
                        }
                        sDisplay = sVEnum;
                        enum1.setValueDisyPlay(sDisplay);
                    }
                }
                else if(attrType.getClassType().equals("String")) {
                    String s = mo.getAttribute(attrName).toString();
                    if(s != null) {
                        if(s.length() > 64) {
                            mo.setAttribute(attrName, s.substring(0,64) + " . . . ");
                        }
                    }
                }
            } catch (Exception exp) {
                // Any other failure on an attribute aborts the whole conversion as a
                // RuntimeException.
                throw new RuntimeException(exp);
            }
        }
        return mo;
    }

    //get all mos' ids by its className,from iStartPos to iStartPos+PageSize as array
    public MultiPageResult<String> getMoRDNsByClass(String sClassName, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize) throws Exception {
        // Same paging as getMoDataByModel, but returns only DNs and fetches no objects.
        return this.getMoRDNsByClass(sClassName, true, nvQuery, orderBy, iStartPos, PageSize);
    }

    public MultiPageResult<String> getMoRDNsByClass(String sClassName, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos,
            int PageSize) throws Exception {
        MDMgrConn momgr = this.getMoMgr();
        MultiPageResult<String> result = new MultiPageResult<>();
        try {
            // Same start and offset rules as getMoDataByModel: 10 DNs with start 8 and page 5
            // return DNs 8 and 9.
            List<String> lstDNs = momgr.getDNList(sClassName, nvQuery, orderBy);
            int iCnt = lstDNs.size();
            result.setTotalCount(iCnt);
            result.setStartPos(iStartPos >= iCnt ? iCnt : 0);
            if ((iCnt > iStartPos) && (iStartPos >= 0)) {
                result.setStartPos(iStartPos);
                List<String> lstData = new ArrayList<>();
                for (int i = iStartPos; (i < iStartPos + PageSize) && (i < iCnt); i++) {
                    lstData.add(lstDNs.get(i));
                }
                result.setListData(lstData);
            }
            lstDNs.clear();

            return result;
        } catch (Exception exp) {
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Lists the selectable extension types as key and label pairs. There are 13 fixed keys,
     * starting with the empty key, each labelled through PIMBase.getExtTypeDesc and SrvRes. They
     * are followed by one entry per entity class, keyed by PIMBase.getDBEntityType of the class
     * name. Failures while reading entity classes become a RuntimeException.
     */
    public Collection<KeyValuePair> getAllFactorType() {
        List<KeyValuePair> ret = new ArrayList<>();

        ret.add(new KeyValuePair("", SrvRes.getString(PIMBase.getExtTypeDesc(""))));
        ret.add(new KeyValuePair("action", SrvRes.getString(PIMBase.getExtTypeDesc("action"))));
        ret.add(new KeyValuePair("etable", SrvRes.getString(PIMBase.getExtTypeDesc("etable"))));
        ret.add(new KeyValuePair("gtable", SrvRes.getString(PIMBase.getExtTypeDesc("gtable"))));
        ret.add(new KeyValuePair("dataStreams", SrvRes.getString(PIMBase.getExtTypeDesc("dataStreams"))));
        ret.add(new KeyValuePair("javaCode", SrvRes.getString(PIMBase.getExtTypeDesc("javaCode"))));
        ret.add(new KeyValuePair("BasicFileEntity", SrvRes.getString(PIMBase.getExtTypeDesc("BasicFileEntity"))));
        ret.add(new KeyValuePair("ds", SrvRes.getString(PIMBase.getExtTypeDesc("ds"))));
        ret.add(new KeyValuePair("fbom", SrvRes.getString(PIMBase.getExtTypeDesc("fbom"))));
        ret.add(new KeyValuePair("server", SrvRes.getString(PIMBase.getExtTypeDesc("server"))));
        ret.add(new KeyValuePair("dependPsm", SrvRes.getString(PIMBase.getExtTypeDesc("dependPsm"))));
        ret.add(new KeyValuePair("selectPdcEnum", SrvRes.getString(PIMBase.getExtTypeDesc("selectPdcEnum"))));
        ret.add(new KeyValuePair("selectPdcTable", SrvRes.getString(PIMBase.getExtTypeDesc("selectPdcTable"))));

        try {
            Set<KeyValuePair> setEntityClass = EntityClassMgr.getInstance().getAllEntityClassName(true);
            for (KeyValuePair pair : setEntityClass) {
                String sEntClass = (String) pair.getKey();//real class name
                String sEntLabel = (String) pair.getValue();//entity label
                ret.add(new KeyValuePair(PIMBase.getDBEntityType(sEntClass), sEntLabel));
            }
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }

        return ret;
    }

    /**
     * Paging that lets the store count and slice, through getMOListCount and getMOList with start
     * and size, instead of listing every DN. The start reported for a past-the-end request is the
     * count, otherwise iStartPos, and such a result has no list data.
     */
    public MultiPageResult getMoDataByModel_XXX(String sClassName, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos,
            int PageSize) throws Exception {
        MDMgrConn momgr = this.getMoMgr();
        MultiPageResult result = new MultiPageResult();
        try {
            int iCnt = momgr.getMOListCount(sClassName, nvQuery, false, null, null);
            List<ManagedData> lstMOs = momgr.getMOList(sClassName, nvQuery, orderBy, false, iStartPos, PageSize, null, null);
            result.setTotalCount(iCnt);
            result.setStartPos(iStartPos >= iCnt ? iCnt : iStartPos);
            if (iStartPos >= iCnt) {
                return result;
            }
            List lstData = new ArrayList<>();
            for (ManagedData mo : lstMOs) {
                mo = getSimpleMoData(mo, isNeedByteArray, true);
                lstData.add(mo);
            }
            result.setListData(lstData);
            return result;
        } catch (Exception exp) {
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Throws if the directed pipe graph has a cycle. Each pipe is a KeyValuePair from a source key
     * to a destination value, and a depth-first search starts from every pipe's source. Null or
     * empty lists pass.
     */
    public static void analysCycle(List<KeyValuePair> allPipes) throws Exception {
        if ((allPipes == null) || allPipes.isEmpty()) {
            return;
        }
        Iterator<KeyValuePair> it = allPipes.iterator();
        while (it.hasNext()) {
            KeyValuePair sFirst = it.next();
            analysCycle((String) sFirst.getKey(), (String) sFirst.getKey(), allPipes);
        }
    }

    /**
     * Starts a search from src with a fresh visited set; sFirst is the node that a cycle must lead
     * back to.
     */
    protected static void analysCycle(String sFirst, String src, List<KeyValuePair> allPipes) throws Exception {
        analysCycle(sFirst, src, allPipes, new HashSet<String>());
    }

    /**
     * Depth-first walk. A node already visited in this search is not expanded again, which stops
     * endless recursion on cycles that don't contain sFirst; such cycles are caught when the outer
     * loop starts from one of their own nodes. Example: pipes A to B, B to C and C to A; starting
     * at A reaches B, then C, whose pipe leads back to A and throws. A self-pipe from A to A
     * throws at once.
     */
    private static void analysCycle(String sFirst, String src, List<KeyValuePair> allPipes, Set<String> visited) throws Exception {
        if (!visited.add(src)) {
            return;
        }
        Iterator<KeyValuePair> it = allPipes.iterator();
        while (it.hasNext()) {
            KeyValuePair src2dst = it.next();
            if (ToolUtilities.compareString(src, (String) src2dst.getKey()) == 0) {
                String dst = (String) src2dst.getValue();
                if (ToolUtilities.compareString(dst, sFirst) == 0) {
                    throw new Exception("Found closed cycle");
                }
                analysCycle(sFirst, dst, allPipes, visited);
            }
        }
    }

    // Save PSM Data Flow ----------------------------------------------------------------------------------------------------
    StringLock _lockSavedPSMFlow = new StringLock();

    /**
     * Serialises saves of the same flow and main PSM node. The lock key is the core root RDN, then
     * --, then mainNodeRDN, so saves for different flows or different main nodes run in parallel.
     * The null checks happen before locking, and the lock is released even when the save throws.
     */
    public DCoreCacheNode saveOnePSMFlow(DCoreRoot coreRoot, String mainNodeRDN, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes)
            throws Exception {
        if (ToolUtilities.isStringEmpty(mainNodeRDN)) {
            throw new RuntimeException("Can't save null PSM");
        }
        if (coreRoot == null) {
            throw new RuntimeException("Can't save null flow");
        }

        String lockString = coreRoot.getRDN() + "--" + mainNodeRDN;
        this._lockSavedPSMFlow.lockDN(lockString);
        try {
            return this._saveOnePSMFlow(coreRoot, mainNodeRDN, allNodes, allPipes);
        } finally {
            this._lockSavedPSMFlow.unlockIfExist(lockString);
        }
    }

    /**
     * Brings one flow's cache in line with an edited graph. Steps in order: reject cycles; drop
     * the main node when it isn't in allNodes; cut the main node's existing incoming links; map
     * each submitted node to an existing or new core pool; then recreate the pipes between the
     * mapped RDNs. Pipes can only be linked once every node has its stored RDN, which is why nodes
     * and pipes use separate loops.
     */
    public DCoreCacheNode _saveOnePSMFlow(DCoreRoot coreRoot, String mainPsmRDN, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes)
            throws Exception {
        // Runs first, so a cyclic graph is rejected before any cache change.
        analysCycle(allPipes);

        DCoreCache cache = FlowMgr.getInstance().getJobCache_WithException(coreRoot);
        if (ToolUtilities.isStringEmpty(mainPsmRDN)) {
            throw new RuntimeException("Can't save null PSM");
        }

        Map<String, String> rdnOld2New = new TreeMap<>();
        Map<String, DCoreCacheNode> newAllNodes = new TreeMap<>();

        DCoreCacheNode existMainNode = cache.getCacheNode(mainPsmRDN);
        // A main node missing from the submitted nodes means it was removed: its core object is
        // deleted and null is returned.
        if (!allNodes.containsKey(mainPsmRDN)) {
            cache.deleteDCoreMo(mainPsmRDN);
            return null;
        }

        // The main node's incoming links are removed, so the pipes below set its sources afresh;
        // links among the other nodes are kept and only added to.
        if ((existMainNode != null) && cache.hasSources(existMainNode.getRDN())) {
            List<DCoreCacheNode> existSources = cache.getSourceNodes(existMainNode.getRDN());
            Iterator<DCoreCacheNode> it = existSources.iterator();
            while (it.hasNext()) {
                DCoreCacheNode oldSrc = it.next();
                cache.deleteDCoreRelation(oldSrc.getRDN(), existMainNode.getRDN());
            }
        }

        Iterator<DCoreCacheNode> itNode = allNodes.values().iterator();
        while (itNode.hasNext()) {
            DCoreCacheNode oneNode = itNode.next();

            // Each node's job must exist in its PSM, checked through isJobExist; otherwise the
            // whole save fails with a localised message naming the node and the job. Nodes handled
            // earlier may already have been created in the cache by then.
            if (!this.isJobExist(oneNode.getDependJob(), oneNode.getDependenceRDN())) {
                throw new Exception(String.format(SrvRes.getString("error_found_job_in_psm"), oneNode.getName(), oneNode.getDependJob()));
            }

            String sDepPSM = oneNode.getDependenceRDN();
            DCoreCacheNode existCoreNode = this.getCoreOfPsm(coreRoot, oneNode.getDependJob(), sDepPSM);
            String sNewRDN = null;
            // getCoreOfPsm finds the pool for this PSM and job in the flow. A missing pool is
            // created from the node with ID -1 and the flow's period, with its run status and
            // other info reset; an existing pool is reused.
            if (existCoreNode == null) {
                DCoreBase newMo = oneNode.createMo();
                newMo.setID(-1);
                newMo.setPeriod(coreRoot.getPeriodic().getPeriodic());
                newMo.resetRunStatus();
                newMo.resetOtherInfo();
                newMo = (DCoreBase) cache.createDCoreMO(newMo);
                existCoreNode = cache.getCacheNode(newMo.getRDN());
                sNewRDN = newMo.getRDN();
            } else {
                sNewRDN = existCoreNode.getRDN();
                DCorePool oldMo = (DCorePool) cache.getCachedMoClone(existCoreNode.getRDN());
                // Existing pools are rewritten only when their job differs or they are the main
                // node; a node switched from job A to job B gets its PSM, job and period updated.
                if ((!ToolUtilities.isStringEqual(existCoreNode.getDependJob(), oneNode.getDependJob())) || existCoreNode.getRDN().equals(mainPsmRDN)) {//job changed or main job changed
                    ManagedData psm = mdaMgr.getInstance().getMo(oneNode.getDependenceRDN());
                    oldMo.setPeriod(coreRoot.getPeriodic().getPeriodic());
                    oldMo.setDependPSM(psm, oneNode.getDependJob());
                    oldMo = (DCorePool) cache.updateDCoreMo(oldMo, false);
                }
            }
            // Maps the RDN the caller used for the node to the stored RDN, so pipes can be
            // translated.
            rdnOld2New.put(oneNode.getRDN(), sNewRDN);
            newAllNodes.put(sNewRDN, existCoreNode);// add to list

        }

        Iterator<KeyValuePair> itLink = allPipes.iterator();
        while (itLink.hasNext()) {
            KeyValuePair link = itLink.next();

            // Pipe endpoints are translated through rdnOld2New. Links that already exist are
            // skipped, so saving the same graph twice adds no duplicates.
            String srcRDN = rdnOld2New.get(link.getKey());
            String dstRDN = rdnOld2New.get(link.getValue());
            Set<String> oldTargets = cache.getTarget(srcRDN);
            if (oldTargets != null && oldTargets.contains(dstRDN)) {
                continue;
            }

            cache.createDCoreRelation(srcRDN, dstRDN);
        }

        // The returned node is the cache node for the stored RDN of the main node.
        String sNewMainRDN = rdnOld2New.get(mainPsmRDN);

        return cache.getCacheNode(sNewMainRDN);
    }

    /**
     * Sets ignoreVersion to false.
     */
    public DCorePool createCorePoolOfPsm(DCoreRoot coreRoot, String sJobName, ManagedData psm) throws Exception {
        return this.createCorePoolOfPsm(coreRoot, sJobName, psm, false);
    }

    /**
     * Makes sure a pool exists for the PSM and job in this flow, and returns it updated. A missing
     * pool is created first. In both cases a clone of the cached pool gets the PSM, job and flow
     * period and is written with updateDCoreMo, so a new pool is written twice.
     */
    public DCorePool createCorePoolOfPsm(DCoreRoot coreRoot, String sJobName, ManagedData psm, boolean ignoreVersion) throws Exception {
        DCoreCache cache = FlowMgr.getInstance().getJobCache_WithException(coreRoot);
        DCoreCacheNode coreNode = this.getCoreOfPsm(coreRoot, sJobName, psm.getRDN());
        if (coreNode == null) {
            DCorePool newPool = new DCorePool();
            newPool.setDependPSM(psm, sJobName);
            newPool.setPeriod(coreRoot.getPeriodic().getPeriodic());
            newPool = (DCorePool) cache.createDCoreMO(newPool, ignoreVersion);
            coreNode = cache.getCacheNode(newPool.getRDN());
        }

        DCorePool pool = (DCorePool) cache.getCachedMoClone(coreNode.getRDN());
        pool.setDependPSM(psm, sJobName);
        pool.setPeriod(coreRoot.getPeriodic().getPeriodic());
        return (DCorePool) cache.updateDCoreMo(pool, ignoreVersion);
    }

    /**
     * This function is used validate & save PSM imported from outside
     *
     */
    public ManagedData importPSMFrmOutside(final ManagedData psm, final boolean ignoreVersion) throws Exception {
        // Imported PSMs carry GUIDs where local objects hold RDNs; the steps below swap each
        // reference for the local RDN before the PSM is created or updated. The psm argument is
        // modified in place.
        try {
            // A parent DFP is kept only if its GUID resolves to a DFP object; otherwise it is
            // cleared.
            String sParentDFP = PIMBase.getParentDFP(psm);
            if (!ToolUtilities.isStringEmpty(sParentDFP)) {
                ManagedData dfpMo = this.getPSMByGUID(sParentDFP);
                if ((dfpMo != null) && (dfpMo instanceof DFP)) {
                    PIMBase.setParentDFP(psm, dfpMo.getRDN());
                } else {
                    PIMBase.setParentDFP(psm, null);
                }
            }

            // A copy-from reference is resolved by GUID, or cleared when the GUID is unknown.
            if (!ToolUtilities.isStringEmpty(PIMBase.getCopyFromPSM(psm))) {
                String pPsm = PIMBase.getCopyFromPSM(psm);
                ManagedData pMo = this.getPSMByGUID(pPsm);
                if (pMo != null) {
                    PIMBase.setCopyFromPSM(psm, pMo.getRDN());
                } else {
                    PIMBase.setCopyFromPSM(psm, null);
                }
            }

            // The copy-in-flow reference is always cleared on import.
            if (!ToolUtilities.isStringEmpty(PIMBase.getCopyInFlow(psm))) {
                PIMBase.setCopyInFlow(psm, null);
            }

            // A mirror source must exist locally; a missing source fails the import.
            if (psm instanceof PsmMirror) {
                PsmMirror mirr = (PsmMirror) psm;
                if (!ToolUtilities.isStringEmpty(mirr.getMirrorSource())) {
                    ManagedData pMo = this.getPSMByGUID(mirr.getMirrorSource());
                    if (pMo == null)//throw error
                    {
                        throw new Exception(SrvRes.getString("Dependent mirror source dosen't exist") + " : " + mirr.getMirrorSource());
                    }
                    mirr.setMirrorSource(pMo.getRDN());
                }
            }

            // FBom-typed attributes hold FBom names. Each valid one is replaced by the local
            // FBom's RDN, and an unknown name fails the import.
            for (Map.Entry<String, AttributeType> entry : psm.getAttributeNameTypes().entrySet()) {
                String name = entry.getKey();
                AttributeType attType = entry.getValue();
                if (!PIMBase.isFBom(attType.getCustomerExtension())) {
                    continue;
                }
                MOFMOAttribute att = psm.getAttribute(name);
                if ((att == null) || !att.isValid()) {
                    continue;
                }
                FBom bom = this.getFBomByName(att.toString());
                if (bom == null) {
                    throw new Exception(SrvRes.getString("Dependent FBom dosen't exist") + " : " + att.toString());
                }
                psm.setAttribute(name, bom.getRDN());
            }

            // Depend-PSM attributes hold GUIDs and are replaced by the local PSM's RDN; a missing
            // PSM fails the import.
            for (Map.Entry<String, AttributeType> entry : psm.getAttributeNameTypes().entrySet()) {
                String name = entry.getKey();
                AttributeType attType = entry.getValue();
                if (!PIMBase.isDependPsm(attType.getCustomerExtension())) {
                    continue;
                }
                MOFMOAttribute att = psm.getAttribute(name);
                if ((att == null) || !att.isValid()) {
                    continue;
                }
                ManagedData depPsm = this.getPSMByGUID(att.toString());
                if (depPsm == null) {
                    throw new Exception(SrvRes.getString("Dependent PSM dosen't exist") + " : " + att.toString());
                }
                psm.setAttribute(name, depPsm.getRDN());
            }

            // Insert or update by GUID. When no local PSM has the GUID, the PSM is created with ID
            // -1 and without entity verification, under the PIM root unless it is a mirror.
            String sGuid = PIMBase.getGUID(psm);
            ManagedData existPSM = this.getPSMByGUID(sGuid);
            if (existPSM == null) {
                if (!(psm instanceof PsmMirror)) {
                    psm.setPDN(this.getPIMRoot().getRDN());
                }
                psm.setID(-1);
                return this.createPSM(psm, false, ignoreVersion);
            }
            // An existing PSM is overwritten only when both use the same model, and the import
            // takes over its ID and PDN; a different model with the same GUID is a conflict.
            Model model2 = this.getModelByMO(existPSM);//old
            Model model1 = this.getModelByMO(psm);//new
            final boolean b = model1.equals(model2);
            if (b) {
                psm.setID(existPSM.getID());
                psm.setPDN(existPSM.getPDN());
                return this.updatePSM(psm, false, ignoreVersion);
            }
            throw new Exception(SrvRes.getString("Found different PIM use conflict GUID") + " : " + sGuid);
        } catch (Throwable err) {
            // Every failure, including the conflicts above, is wrapped with the PSM's toString as
            // context.
            throw new Exception("Failed to import PSM : " + psm, err);
        }
    }

    /**
     * Lock for mapName2Long, which remembers, for each temp-table key, the last temporary ID
     * handed out.
     */
    static ReentrantLock _lockMapName = new ReentrantLock();
    static Map<String, Long> mapName2Long = new TreeMap<>();

    /**
     * Hands out descending negative IDs per table. The first call for a key reads the minimum
     * RDNID of stored version rows for the table name, clamps a positive minimum to 0 and
     * subtracts one; later calls continue from the remembered value. A stored minimum of 7 gives
     * -1, then -2 and -3; a stored minimum of -5 gives -6. The method is both synchronized and
     * guarded by _lockMapName.
     */
    public static synchronized long getTempID(MDMgrConn transaction, VersionDataMO mo) throws McException {
        _lockMapName.lock();
        try {
            String tableName = mo.getDBAccessTable();
            String tempTable = "$N$" + tableName;
            Long retID = mapName2Long.get(tempTable);
            if (retID == null) {
                NameValuePair<String> nv = new NameValuePair("TableName", mo.getTableName());
                retID = transaction.getMinValue(mo.getClassName(), "RDNID", nv);
            }

            long retID2 = retID;
            if (retID2 > 0) {
                retID2 = 0;
            }
            retID2--;
            mapName2Long.put(tempTable, retID2);
            return retID2;
        } finally {
            _lockMapName.unlock();
        }
    }

    /**
     * Stores a version record from outside on a fresh connection with versioning off. For a modify
     * type other than 3, the distinguishing name is resolved to a local RDN, which supplies RDNID
     * and table. For type 3, the table comes from parsing the stored XML (unknown if that fails),
     * and RDNID is a temporary negative ID from getTempID. A row with the same TableName, RDNID
     * and UpdatePDN is updated; otherwise a new one is created. Then the connection commits.
     */
    public VersionDataMO importVersionMOFrmOutside(VersionDataMO versionMO) throws Exception {
        MDMgrConn moMgr = null;
        try {
            moMgr = new MDMgrConn(false);
            moMgr.setVersionEnable(false);
            if (versionMO.getModifyType() != 3) {
                String aDistingualishName = versionMO.getDistingualishName();
                String RDN = moMgr.queryDNForDistingualishString(aDistingualishName);
                versionMO.setRDNID(DNParser.getID(RDN));
                versionMO.setTableName(DNParser.getTableName(RDN));
            } else {
                String finalXML = versionMO.getOrginalMOXML();
                try {
                    ManagedData mo = MOConvertor.parseXML(moMgr, finalXML);
                    versionMO.setTableName(mo.getDBAccessTable());
                } catch (Exception e) {
                    //no table name
                    versionMO.setTableName("unknown");
                }
                versionMO.setRDNID(getTempID(moMgr, versionMO));
            }
            // The PDN is cleared before matching and saving.
            versionMO.setPDN(null);

            List<NameValuePair> nvs = new ArrayList<NameValuePair>();
            nvs.add(new NameValuePair("TableName", versionMO.getTableName()));
            nvs.add(new NameValuePair("RDNID", Long.valueOf(versionMO.getRDNID())));
            nvs.add(new NameValuePair("UpdatePDN", Boolean.valueOf(versionMO.isUpdatePDN())));
            NameValuePair nv = new AndOPNameValue(nvs);

            // Fetches at most one matching row (start 0, size 1).
            List<ManagedData> lstData = moMgr.getMOList("VersionDataMO", nv, null, true, 0, 1, null, null);
            if ((lstData != null) && !lstData.isEmpty()) {
                ManagedData mo0 = lstData.get(0);
                versionMO.setID(mo0.getID());
                moMgr.updateMO(versionMO);
            } else {
                versionMO.setID(-1);
                versionMO = (VersionDataMO) moMgr.createMO(versionMO);
            }
            moMgr.commit();
            return versionMO;
        } finally {
            this.releaseMoMgr(moMgr);
        }

    }

    // - delete unnecessary dependence -----------------------------------------------------
    public Set<String> deleteUnnecessaryDependence(String sGuid, DCoreRoot coreRoot, String sJobName, boolean ignoreVersion) throws Exception {
        // Returns null when no PSM has the GUID. Otherwise the flow cache removes the dependencies
        // it finds unnecessary for that PSM and job and returns its result.
        ManagedData existPSM = this.getPSMByGUID(sGuid);
        if (existPSM == null) {
            return null;
        }
        DCoreCache cache = FlowMgr.getInstance().getJobCache(coreRoot.getRDN());
        return cache.deleteUnnecessaryDependence(new PsmAndJob(existPSM.getRDN(), sJobName), ignoreVersion);
    }

    /**
     * query PSM's data by GUID
     */
    public ManagedData getPSMByGUID(String sGUID) throws McException, IOException {
        // GUID lookup through queryUniqMo on the guid attribute; the import and update paths treat
        // null as not found.
        return queryUniqMo("guid", sGUID);
    }

    /**
     * Same GUID lookup, returning only the RDN.
     */
    public String getPSMRdnByGUID(String sGUID) throws McException, IOException {
        return queryUniqMoRDN("guid", sGUID);
    }

    // save relatioship between PSM and AmsTask
    public AmsTaskPsmRelation createRelationPSM2Task(String psmRDN, AmsTask relTask) throws Exception {
        // Links a PSM to an AMS task under the AMS relation root, copying the task's ID and name;
        // a null task creates nothing and returns null.
        if (relTask == null) {
            return null;
        }
        AmsTaskPsmRelation taskRel = new AmsTaskPsmRelation();

        taskRel.setPDN(this.getAmsTaskRelationRoot().getRDN());
        taskRel.setAmsTaskID(relTask.getID());
        taskRel.setAmsTaskName(relTask.getName());
        taskRel.setRelatedPSM(psmRDN);

        return (AmsTaskPsmRelation) this.createMo(taskRel);
    }

    /**
     * create PSM object base on existing object
     */
    public ManagedData createPSM(ManagedData mo, boolean blVerifyEntity, boolean ignoreVersion) throws Exception {
        // Creates the PSM on a connection whose versioning is on unless ignoreVersion is set,
        // commits, and returns a copy without byte arrays; a failure rolls back and rethrows.
        MDMgrConn momgr = getMoMgr();
        momgr.setVersionEnable(!ignoreVersion);
        try {
            ManagedData newMo = createPSM(momgr, mo, blVerifyEntity);
            momgr.commit();
            return getSimpleMoData(newMo, false, false); // do not copy byte[]
        } catch (Exception exp) {
            momgr.rollback();
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * create PSM object base on existing object
     */
    public ManagedData createPSM(MDMgrConn moMgr, ManagedData mo, boolean blVerifyEntity) throws Exception {
        // The GUID checks run before any write; entity verification runs only when requested.
        PIMBase.verifyGUID(mo);
        verifyDuplicateGUID(mo);
        if (blVerifyEntity) {
            PIMBase.verifyEntity(mo);
        }
        // A PSM without a valid SM domain takes its model's domain when that one is valid.
        if (!MDUtil.isValidID(mo.getSMDomainID())) {
            Model model = this.getModelByMO(mo);
            if (model != null) {
                if (MDUtil.isValidID(model.getSMDomainID())) {
                    mo.setSMDomainID(model.getSMDomainID());
                }
            }
        }
        // After creation the object is written once more and reloaded with its references, so the
        // caller gets the stored state.
        mo = moMgr.createMO(mo);
        moMgr.updateMO(mo);
        return moMgr.getMOWithRef(mo.getRDN());
    }

    /**
     * Copies values from byteFiles only into attributes of mo that exist and are of ByteArray
     * type; other names are ignored, and an empty map returns mo unchanged.
     */
    public ManagedData replaceByteFiles(ManagedData mo, Map<String, MOFMOAttribute> byteFiles) throws McValidationException {
        if (ToolUtilities.isMapEmpty(byteFiles)) {
            return mo;
        }
        for (Map.Entry<String, MOFMOAttribute> entry : byteFiles.entrySet()) {
            String attr = entry.getKey();
            MOFMOAttribute attrValue = entry.getValue();
            if (mo.getAttributeType(attr) != null) {
                if (mo.getAttributeType(attr).getClassType().equals("ByteArray")) {
                    mo.setAttribute(attr, (Object) attrValue.getValue());
                }
            }

        }
        return mo;
    }

    /**
     * update PSM Object
     */
    public ManagedData updatePSM(ManagedData mo, boolean blVerifyEntity) throws Exception {
        // Update with versioning on.
        return updatePSM(mo, blVerifyEntity, false);
    }

    /**
     * Updates the PSM, then adjusts its core pools on the same connection and commits. Only after
     * the commit is CViewMgr told about the updated PSM. Returns a copy without byte arrays.
     */
    protected ManagedData updatePSM(ManagedData mo, boolean blVerifyEntity, boolean ignoreVersion) throws Exception {
        MDMgrConn momgr = getMoMgr();
        momgr.setVersionEnable(!ignoreVersion);
        try {
            ManagedData newMo = (ManagedData) updateSinglePSM(momgr, mo, blVerifyEntity).clone();
            updateCoreNameByPsm(momgr, newMo);
            momgr.commit();
            try {
                // notify all c-view to check dependency.
                CViewMgr.getInstance().OnPsmUpdated(newMo);
            } catch (Exception exp) {
                throw exp;
            }
            return getSimpleMoData(newMo, false, false);// remove byte[]
        } catch (Exception exp) {
            momgr.rollback();
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Resets an instance PSM to its template values and saves it, keeping its PDN, GUID and
     * template ID; template roots are refused. Works on a clone of the fetched object.
     */
    public void resetPsmInstance(String srdn) throws Exception {
        ManagedData mo = getMo(srdn);
        if (mo.isTemplateRoot()) {
            throw new Exception(SrvRes.getString("This is not an instance. Couldn't be reseted."));
        }
        mo = (ManagedData) mo.clone();

        String tmpMo = PIMBase.getTmpltID(mo);
        String orgGUID = PIMBase.getGUID(mo);
        String sPDN = mo.getPDN();

        PIMBase.resetPsmInstance(mo);
        mo.setPDN(sPDN);
        PIMBase.setGUID(mo, orgGUID);
        PIMBase.setTmpltID(mo, tmpMo);
        updatePSM(mo, false);
    }

    /**
     * Clears each named attribute on a clone of the PSM, then saves it without entity
     * verification.
     */
    public void resetPsmAttribute(String srdn, Set<String> setAttr) throws Exception {
        ManagedData mo = getMo(srdn);
        mo = (ManagedData) mo.clone();

        for (String att : setAttr) {
            mo.setAttribute(att, (Object) null);
        }
        updatePSM(mo, false);
    }

    /**
     * check whether another PSM already uses mo's GUID
     */
    public void verifyDuplicateGUID(ManagedData mo) throws Exception {
        ManagedData exitPsm = this.getPSMByGUID(PIMBase.getGUID(mo));
        if ((exitPsm != null) && !ToolUtilities.isStringEqual(exitPsm.getRDN(), mo.getRDN())) {
        }
    }

    /**
     * Shared update step used by updatePSM and the job rename: GUID checks, optional entity
     * verification, write, then reload with references, all on the caller's connection and without
     * committing.
     */
    protected ManagedData updateSinglePSM(MDMgrConn momgr, ManagedData mo, boolean blVerifyEntity) throws Exception {
        // update process for common objects
        PIMBase.verifyGUID(mo);
        verifyDuplicateGUID(mo);
        if (blVerifyEntity) {
            PIMBase.verifyEntity(mo);
        }
        // update MO
        momgr.updateMO(mo);
        // return new MO with all ref infos
        return momgr.getMOWithRef(mo.getRDN());
    }

    /**
     * Exposes the update step to callers that manage their own connection; no pool renaming or
     * notification happens here.
     */
    public ManagedData updatePSM_WithoutGuidChangeNotify(MDMgrConn moMgr, ManagedData mo, boolean blVerifyEntity) throws Exception {
        return this.updateSinglePSM(moMgr, mo, blVerifyEntity);
    }

    /**
     * Rewrites action, verify and dynamic-type extension attributes. Each valid XML value is
     * loaded as a data processor and written out again with its ETL name and source key refreshed
     * for this PSM and attribute. The PSM is modified in place and returned; attributes that are
     * not extensions are skipped.
     */
    public ManagedData updatePSMSourceKey(final ManagedData mo) throws Exception {
        try {
            for (String sAttrName : mo.getAttributeMap().keySet()) {
                AttributeType attType = mo.getAttributeType(sAttrName);
                if (!attType.isCustomerExtension()) {
                    continue;
                }
                if (!PIMBase.isActionOrVeirfy(attType.getCustomerExtension()) && !PIMBase.isDynamicType(attType.getCustomerExtension())) {
                    continue;
                }
                MOFMOAttribute attr = mo.getAttribute(sAttrName);
                if (!attr.isValid()) {
                    continue;
                }
                String sXml = attr.toString();
                PureXmlDPILoader loader = new PureXmlDPILoader();
                DataProcessorIntf dpi = loader.loadOneConfig(sXml);

                String sNewXml = PIMBase.updateEtlNameAndSourceKey(mo, null, sAttrName, dpi);
                mo.setAttribute(sAttrName, sNewXml);
            }
            return mo;
        } catch (Exception exp) {
            throw exp;
        }
    }

    //update core name according to PSM&job combination's name change
    public void updateCoreNameByPsm(MDMgrConn trans, ManagedData psm) {
        // Keeps core pools in step with the PSM. Every pool that depends on the PSM must still
        // find its job's flow XML; otherwise an McValidationException, wrapped as
        // RuntimeException, stops the update. Pools whose name, job and start-condition flag
        // already match are skipped, and the rest are updated on trans. Flow caches are told only
        // after all pool writes, with the new and original pool, and only caches that are loaded.
        List<Pair<DCorePool, DCorePool>> pairOrgNew = new ArrayList<>();
        try {
            List<DCoreCacheNode> coreNodes = mdaMgr.getInstance().getCoreOfPsm(psm.getRDN());
            // No pools depend on the PSM, so there is nothing to adjust.
            if (coreNodes == null) {
                return;
            }
            psm.getAttribute("guid").toString();
            for (DCoreCacheNode core : coreNodes) {
                String sOldJobName = core.getDependJob();
                String sFlowXml = PIMBase.getFlowXml(psm, sOldJobName);
                if (ToolUtilities.isStringEmpty(sFlowXml)) {
                    throw new McValidationException(SrvRes.getStringWithParam("Can not remove job because is already added in core data flow", new Object[]{sOldJobName}));
                }
                //keep nodename uses job name.
                if ((ToolUtilities.compareString(core.getName(), PIMBase.getPoolName(psm, sOldJobName)) == 0)
                        && (ToolUtilities.compareString(core.getDependJob(), sOldJobName) == 0)
                        && (PIMBase.hasStartCondition(psm, sOldJobName) == core.hasStartCondition())) {
                    continue;
                }
                DCorePool orgPool = (DCorePool) trans.getMO(core.getRDN());
                DCorePool newPool = (DCorePool) orgPool.clone();
                newPool.setDependPSM(psm, sOldJobName);
                trans.updateMO(newPool);
                newPool = (DCorePool) trans.getMO(newPool.getRDN());
                pairOrgNew.add(new Pair<DCorePool, DCorePool>(orgPool, newPool));
            }
            for (Pair<DCorePool, DCorePool> pair : pairOrgNew) {
                DCorePool orgPool = pair.left;
                DCorePool newPool = pair.right;

                String jobRoot = FlowMgr.getInstance().getFlowRdnByPool(orgPool.getRDN());
                DCoreCache coreCache = FlowMgr.getInstance().getJobCacheIfExist(jobRoot);
                if (coreCache != null) {
                    coreCache.OnUpdateCoreMos(newPool, orgPool);
                }

            }
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    /**
     * Applies several attribute values to a clone of the PSM found by GUID, naming the first
     * attribute that can't be set, then saves with entity verification. An unknown GUID fails.
     */
    public ManagedData updatePsmValues(String psmGUID, Map<String, Object> attrs) throws Exception {
        ManagedData orgPsm = getPSMByGUID(psmGUID);
        if (orgPsm == null) {
            throw new Exception("PSM doesn't exist : " + psmGUID);
        }
        ManagedData newPsm = (ManagedData) orgPsm.clone();
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            try {
                newPsm.setAttribute(entry.getKey(), entry.getValue());
            } catch (Throwable exp) {
                throw new Exception(SrvRes.getString("Failed to update PSM attribute") + " : " + entry.getKey(), exp);
            }
        }
        return updatePSM(newPsm, true);
    }

    /**
     * Single-attribute form of updatePsmValues.
     */
    public ManagedData updatePsmValue(String psmGUID, String attrName, Object value) throws Exception {
        Map<String, Object> map = new TreeMap<>();
        map.put(attrName, value);
        return updatePsmValues(psmGUID, map);
    }

    /**
     * Renames a job on its own connection; MainJob may be neither the old nor the new name.
     * Commits on success and rolls back on failure.
     */
    public void updatePsm2RenameJob(String psmRdn, String orgJob, String newJob) throws Exception {
        if (PIMBase.isMainJob(orgJob) || PIMBase.isMainJob(newJob)) {
            throw new Exception("'MainJob' " + SrvRes.getString("is system reserved name"));
        }

        MDMgrConn momgr = getMoMgr();
        try {
            this.updatePsm2RenameJob(momgr, psmRdn, orgJob, newJob);
            momgr.commit();
        } catch (Exception exp) {
            momgr.rollback();
            throw exp;
        } finally {
            this.releaseMoMgr(momgr);
        }
    }

    /**
     * Renames orgJob to newJob in the PSM, saves it, and points every pool that depended on orgJob
     * at the new job; equal names do nothing. Cache notifications follow the pool writes, and each
     * notified pair is recorded. A failure undoes those notifications by sending them with the
     * pools swapped, while undoing the store changes is left to the caller's rollback.
     */
    public void updatePsm2RenameJob(MDMgrConn trans, String psmRdn, String orgJob, String newJob) throws Exception {
        if (ToolUtilities.isStringEqual(orgJob, newJob)) {
            return;
        }
        List<Pair<DCorePool, DCorePool>> pairOrgNew = new ArrayList<>();
        List<Pair<DCorePool, DCorePool>> pairOrg2New_rollback = new ArrayList<>();//for rollback
        try {
            ManagedData orgPsm = (ManagedData) trans.getMO(psmRdn);
            ManagedData newPsm = PIMBase.renameJob(orgPsm, orgJob, newJob);
            newPsm = this.updateSinglePSM(trans, newPsm, true);

            List<DCoreCacheNode> coreNodes = mdaMgr.getInstance().getCoreOfPsm(psmRdn);
            // With no dependent pools, the PSM update is the only change.
            if (coreNodes == null) {
                return;
            }
            for (DCoreCacheNode core : coreNodes) {
                if (!ToolUtilities.isStringEqual(core.getDependJob(), orgJob)) {
                    continue;
                }
                DCorePool orgPool = (DCorePool) trans.getMO(core.getRDN());
                DCorePool newPool = (DCorePool) orgPool.clone();
                newPool.setDependPSM(newPsm, newJob);
                trans.updateMO(newPool);
                newPool = (DCorePool) trans.getMO(newPool.getRDN());
                pairOrgNew.add(new Pair<DCorePool, DCorePool>(orgPool, newPool));
            }
            for (Pair<DCorePool, DCorePool> pair : pairOrgNew) {
                DCorePool orgPool = pair.left;
                DCorePool newPool = pair.right;

                String jobRoot = FlowMgr.getInstance().getFlowRdnByPool(orgPool.getRDN());
                DCoreCache coreCache = FlowMgr.getInstance().getJobCacheIfExist(jobRoot);
                if (coreCache != null) {
                    coreCache.OnUpdateCoreMos(newPool, orgPool);
                    pairOrg2New_rollback.add(new Pair<DCorePool, DCorePool>(orgPool, newPool));
                }
            }
        } catch (Exception exp) {
            // Reverse notification, with the original pool passed as the new one, to restore the
            // cache's view. A failure here is logged as fatal and the loop goes on.
            for (Pair<DCorePool, DCorePool> pair : pairOrg2New_rollback) {
                DCorePool orgPool = pair.left;
                DCorePool newPool = pair.right;

                String jobRoot = FlowMgr.getInstance().getFlowRdnByPool(orgPool.getRDN());
                DCoreCache coreCache = FlowMgr.getInstance().getJobCacheIfExist(jobRoot);
                if (coreCache != null) {
                    try {
                        coreCache.OnUpdateCoreMos(orgPool, newPool);
                    } catch (Throwable err) {
                        ToolUtilities.fatal(LOG, "Failed to rollback core pool when rename job failed");
                    }
                }
            }
            throw exp;
        }
    }

    /**
     * Checks the renames against the edited PSM, saves it with entity verification, runs each
     * rename on its own connection, and returns a fresh simplified copy. The PSM update and each
     * rename are separate commits, so a failing rename leaves the PSM update and the earlier
     * renames stored.
     */
    public ManagedData updatePSM_WithRenameJob(final ManagedData mo, final Map<String, String> renameJobs) throws Exception {
        PIMBase.verifyRenameJob(mo, renameJobs);
        final ManagedData psm = updatePSM(mo, true);
        if (!ToolUtilities.isObjectEmpty(renameJobs)) {
            for (Map.Entry<String, String> entry : renameJobs.entrySet()) {
                this.updatePsm2RenameJob(psm.getRDN(), entry.getKey(), entry.getValue());
            }
        }
        return getSimpleMoData(getMo(psm.getRDN()), false, false);
    }

    /**
     * Finds the Java script component that a source key points at. The key gives the PSM RDN, job
     * name, attribute name and an optional sub-component name. If the attribute exists on the PSM,
     * its XML is loaded; otherwise the name is looked up as a component inside that job. A script
     * is returned directly; if the first component is a job, its named sub-component is returned
     * when that is a script. A blank RDN or attribute, a missing job, and any other mismatch give
     * null.
     */
    public T_LJavaScript getT_LJavaBySourceKey(String sourceKey) throws Exception {
        String sRDN = SourceKeyUtil.getMoRDN(sourceKey);
        String sJobName = SourceKeyUtil.getJobName(sourceKey);
        String sAttrName = SourceKeyUtil.getAttrName(sourceKey);
        if (ToolUtilities.isStringEmpty(sRDN) || ToolUtilities.isStringEmpty(sAttrName)) {
            return null;
        }

        DataProcessorIntf firstDpi = null;
        ManagedData psm = getMo(sRDN);
        if (psm == null) {
            throw new Exception(SrvRes.getString("Can not find source code by invalid ID. Please save code again to update source key."));
        }

        // check in job
        if (psm.getAttributeType(sAttrName) == null) {
            TJob job = this.getJobOfPsm(sJobName, psm.getRDN());
            if (job == null) {
                return null;
            }
            firstDpi = job.getDpiByName(sAttrName);
        } else {
            String sXml = psm.getAttribute(sAttrName).toString();
            PureXmlDPILoader loader = new PureXmlDPILoader();
            firstDpi = loader.loadOneConfig(sXml);
        }

        if (firstDpi == null) {
            return null;
        }

        // got Java field
        if (firstDpi instanceof T_LJavaScript) {
            return (T_LJavaScript) firstDpi;
        }

        // in event;
        String subDpi = SourceKeyUtil.getSubDpiName(sourceKey);
        if ((firstDpi instanceof TJob) && !ToolUtilities.isStringEmpty(subDpi)) {
            DataProcessorIntf lastDpi = ((TJob) firstDpi).getDpiByName(subDpi);
            if ((lastDpi == null) || !(lastDpi instanceof T_LJavaScript)) {
                return null;
            }
            return (T_LJavaScript) lastDpi;
        }
        return null;
    }

    /**
     * True when the PSM's flow XML for the job is not blank; XML made only of whitespace and any
     * lookup error count as missing.
     */
    public boolean isJobExist(String sJobName, String sPsmRDN) {
        try {
            String jobXml = getJobXmlOfPsm(sJobName, sPsmRDN);
            if (ToolUtilities.isStringEmpty(jobXml) || ToolUtilities.isStringEmpty(jobXml.trim())) {
                return false;
            }
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Raw flow XML of the named job in the PSM.
     */
    public String getJobXmlOfPsm(String sJobName, String sPsmRDN) throws Exception {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            ManagedData psm = moMgr.getMO(sPsmRDN);
            return PIMBase.getFlowXml(psm, sJobName);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Loads the job flow; an SVPSM is first replaced by the PSM it depends on, one level only.
     */
    public TJob_Flow getJobOfPsm(String sJobName, String sPsmRDN) throws Exception {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            ManagedData psm = moMgr.getMOWithRef(sPsmRDN);
            if (psm instanceof SVPSM) {
                sPsmRDN = SVPSM.getDependPSM((SVPSM) psm);
                psm = moMgr.getMOWithRef(sPsmRDN);
            }
            return PIMBase.getJobFlow(psm, sJobName);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Job flow of the pool's PSM, tagged with the pool's DN and name.
     */
    public TJob_Flow getJobOfPool(DCorePool pool) throws Exception {
        TJob_Flow psmJob = this.getJobOfPsm(pool.getDependJob(), pool.getDependPSM());
        PIMBase.setJobPoolRDN(psmJob, pool.getDN(), pool.getName());
        return psmJob;
    }

    /**
     * Groups the PSM's pools by the flow root each one belongs to. TreeMap keys need DCoreRoot to
     * be orderable. Returns an empty map when no pool depends on the PSM.
     */
    public Map<DCoreRoot, List<DCoreCacheNode>> getCoreNodeofPsm(String sPsmRDN) throws Exception {
        Map<DCoreRoot, List<DCoreCacheNode>> mapReturn = new TreeMap<>();
        List<DCoreCacheNode> pools = this.getCoreOfPsm(sPsmRDN);
        if (pools == null) {
            return mapReturn;
        }
        Iterator<DCoreCacheNode> itPool = pools.iterator();
        while (itPool.hasNext()) {
            DCoreCacheNode pool = itPool.next();
            DCoreRoot coreRoot = FlowMgr.getInstance().getJobFlowByPool(pool.getRDN());
            List<DCoreCacheNode> lstCoreNodes = mapReturn.get(coreRoot);
            if (lstCoreNodes == null) {
                lstCoreNodes = new ArrayList<>();
                mapReturn.put(coreRoot, lstCoreNodes);
            }
            lstCoreNodes.add(pool);
        }

        return mapReturn;
    }

    /**
     * All job flows defined in the PSM, keyed as PIMBase returns them.
     */
    public Map<String, TJob_Flow> getAllJobofPsm(String sPsmRDN) throws Exception {
        ManagedData psmMo = this.getMo(sPsmRDN);
        return PIMBase.getAllJobFlows(psmMo);
    }

    /**
     * A blank job or PSM RDN gives null without a lookup.
     */
    public DCoreCacheNode getCoreOfPsm(DCoreRoot coreRoot, String sJobName, String psmRDN) throws McValidationException, McException {
        if (ToolUtilities.isStringEmpty(sJobName) || ToolUtilities.isStringEmpty(psmRDN)) {
            return null;
        }
        ManagedData psmMO = this.getMo(psmRDN);
        return getCoreOfPsm(coreRoot, sJobName, psmMO);
    }

    public DCoreCacheNode getCoreOfPsm(DCoreRoot coreRoot, String sJobName, ManagedData psmMO) throws McValidationException, McException {
        return getCoreOfPsm(coreRoot.getRDN(), sJobName, psmMO);
    }

    /**
     * Finds the pool for a job within one flow. It walks the PSM's dependency relations, keeps
     * those whose full DN has flowRdn as parent RDN, and returns the first cached node with the
     * same job. Errors are logged and give null, as do a missing flow cache or an absence of
     * relations.
     */
    public DCoreCacheNode getCoreOfPsm(String flowRdn, String sJobName, ManagedData psmMO) throws McValidationException, McException {
        if (ToolUtilities.isStringEmpty(sJobName) || (psmMO == null)) {
            return null;
        }
        // Turns a full DN into its RDN, so the parent comparison below matches.
        flowRdn = DNParser.getRDN(flowRdn);
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            List<String> lst = moMgr.getRelatedByDNList((MDBase) psmMO, true, RelationShipType.getDependency());
            if ((lst == null) || lst.isEmpty()) {
                return null;
            }

            FlowCacheIntf cacheIntf = FlowMgr.getInstance().getFlowCacheIntf(flowRdn);
            if (cacheIntf == null) {
                return null;
            }

            for (int i = 0; i < lst.size(); i++) {
                String sCoreRdn = lst.get(i);
                String sFullNodeRdn = moMgr.getDN(sCoreRdn);
                // The pool's DN parent must be this flow; a pool stored under another flow is
                // skipped.
                if (ToolUtilities.isStringEqual(DNParser.getRDN(DNParser.getPDN(sFullNodeRdn)), flowRdn)) {
                    DCoreCacheNode coreNode = cacheIntf.getDCoreCacheNode(sCoreRdn);
                    if ((coreNode == null) || !sJobName.equals(coreNode.getDependJob())) {
                        continue;
                    }
                    return coreNode;
                }
            }

            return null;
        } catch (Throwable err) {
            ToolUtilities.error(LOG, err);
            return null;
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Objects reached from the source PSM by dependency relation that are mirrors; a missing
     * source gives an empty set. TreeSet needs PsmMirror to be orderable.
     */
    public Set<PsmMirror> getMirrorPsm(String srcPsm) throws McValidationException, McException {
        Set<PsmMirror> setRet = new TreeSet<>();
        MDBase mo = (MDBase) getMo(srcPsm);
        if (mo == null) {
            return setRet;
        }
        MDMgrConn moMgr = getMoMgr();
        try {
            List<String> lst = moMgr.getRelatedByDNList(mo, true, RelationShipType.getDependency());
            if ((lst == null) || lst.isEmpty()) {
                return setRet;
            }
            for (String mirrorPsm : lst) {
                ManagedData mirrorMo = moMgr.getMO(mirrorPsm);
                if (mirrorMo instanceof PsmMirror) {
                    setRet.add((PsmMirror) mirrorMo);
                }
            }
        } finally {
            this.releaseMoMgr(moMgr);
        }

        return setRet;
    }

    /**
     * Two hops: from the source PSM to its mirrors, then to each mirror's dependent DCorePool
     * RDNs.
     */
    public Set<String> getMirrorFlowNode(String srcPsm) throws McValidationException, McException {
        Set<String> setRet = new TreeSet<>();
        Set<PsmMirror> setPsm = getMirrorPsm(srcPsm);
        MDMgrConn moMgr = getMoMgr();
        try {
            for (PsmMirror mirrorPsm : setPsm) {
                List<String> lst = moMgr.getRelatedByDNList(mirrorPsm, true, RelationShipType.getDependency());
                if ((lst == null) || lst.isEmpty()) {
                    continue;
                }
                for (String coreRdn : lst) {
                    ManagedData coreMo = moMgr.getMO(coreRdn);
                    if (coreMo instanceof DCorePool) {
                        setRet.add(coreMo.getRDN());
                    }
                }
            }
            return setRet;
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * All pools that depend on the PSM. Nodes come from FlowMgr's cache; a pool missing from it is
     * wrapped from the stored object if that is a DCoreBase. Returns null, not an empty list, when
     * the RDN is blank, the object is missing, there are no relations, or an unexpected error
     * occurs; store exceptions are rethrown.
     */
    public List<DCoreCacheNode> getCoreOfPsm(String sRDN) throws McValidationException, McException {
        if (ToolUtilities.isStringEmpty(sRDN)) {
            return null;
        }
        MDBase mo = (MDBase) this.getMo(sRDN);
        if (mo == null) {
            return null;
        }
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            List<String> lst = moMgr.getRelatedByDNList(mo, true, RelationShipType.getDependency());
            if ((lst == null) || lst.isEmpty()) {
                return null;
            }

            List<DCoreCacheNode> lstCoreNode = new ArrayList<>();
            for (int i = 0; i < lst.size(); i++) {
                String sCoreRdn = lst.get(i);

                DCoreCacheNode coreNode = FlowMgr.getInstance().getCachedNode(sCoreRdn);
                if (coreNode == null) {
                    ManagedData dirtyPool = moMgr.getMO(sCoreRdn);
                    if (dirtyPool instanceof DCoreBase) {
                        lstCoreNode.add(new DCoreCacheNode((DCoreBase) dirtyPool));
                    }
                } else {
                    lstCoreNode.add(coreNode);
                }

            }
            return lstCoreNode;
        } catch (McValidationException e1) {
            throw e1;
        } catch (McException e2) {
            throw e2;
        } catch (Throwable err) {
            err.printStackTrace();
            return null;
        } finally {
            this.releaseMoMgr(moMgr);
        }

    }

    /**
     * One blank instance for each model reachable by composition from the given model, built from
     * each target model's table name.
     */
    public Set<MDBase> getTargetModel(String sModelRDN) throws McValidationException, McException {
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            ModelMgr modelMgr = moMgr.getModelMgr();
            List<RelationShipType> lst = new ArrayList<RelationShipType>();
            lst.add(RelationShipType.getComposition());
            Set<MDBase> sampleMos = new TreeSet<>();
            Set<String> set = modelMgr.getTargetModels(sModelRDN, lst, true, true, true);
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                Model model = (Model) moMgr.getMO(it.next());
                MDBase md = (MDBase) modelMgr.newMOInstanceByTableName(model.getTableName());
                sampleMos.add(md);
            }
            return sampleMos;
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * This function is used for export objects based on their rdns
     */
    public String dumpRDNsToFtpCach(String sFileName, List<String> rdns, String encoding, boolean indent) throws McException, UnsupportedEncodingException, IOException {
        // Encoding defaults to UTF-8. Dumps the objects named in rdns into an XML file in the dump
        // directory and returns its path.
        if (ToolUtilities.isStringEmpty(encoding)) {
            encoding = "UTF-8";
        }

        // resolveDumpFile throws before anything is written if the name leads outside the dump
        // directory.
        String sFullFileName = resolveDumpFile(sFileName);
        // A temp.tmp file is created in the dump directory before each dump.
        ToolUtilities.createFile(FTP_DUMP_MODEL_PATH + "/temp.tmp", "");

        MDMgrConn moMgr = null;

        try {
            moMgr = this.getMoMgr();

            BackupUtil.dumpRDNDatasToFile(moMgr, sFullFileName, rdns, encoding, indent);

        } finally {
            this.releaseMoMgr(moMgr);
        }

        return sFullFileName;
    }

    /**
     * Same as dumpRDNsToFtpCach, but dumps the given objects instead of looking them up by RDN.
     */
    public String dumpDatasToFtpCach(String sFileName, List<ManagedData> mos, String encoding, boolean indent) throws McException, UnsupportedEncodingException,
            IOException {
        if (ToolUtilities.isStringEmpty(encoding)) {
            encoding = "UTF-8";
        }

        String sFullFileName = resolveDumpFile(sFileName);
        ToolUtilities.createFile(FTP_DUMP_MODEL_PATH + "/temp.tmp", "");

        MDMgrConn moMgr = null;

        try {
            moMgr = this.getMoMgr();

            BackupUtil.dumpDatasToFile(moMgr, sFullFileName, mos, encoding, indent);

        } finally {
            this.releaseMoMgr(moMgr);
        }

        return sFullFileName;
    }

    public String dumpDatasToString(List<ManagedData> mos, String encoding, boolean indent) throws Exception {

        // Dumps the objects to a temp file named from the list's hash and nanoTime, so separate
        // calls get separate files. The file is read back as text in the given encoding and
        // deleted in finally. The stream is opened on the empty file before the dump writes to it.
        String sTmpFile = ToolUtilities.getCurrentDirectory() + "/temp/temp_dump_mo_datas_" + mos.hashCode() + "_" + System.nanoTime();
        ToolUtilities.createFile(sTmpFile, "");
        File tmpFile = new File(sTmpFile);
        FileInputStream fileIn = new FileInputStream(tmpFile);
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            BackupUtil.dumpDatasToFile(moMgr, sTmpFile, mos, encoding, indent);

            // The buffer is sized from the file length after the dump and filled with one read
            // call.
            byte[] fileContent = new byte[(int) tmpFile.length()];
            fileIn.read(fileContent);

            return new String(fileContent, encoding);
        } finally {
            this.releaseMoMgr(moMgr);
            fileIn.close();
            tmpFile.delete();
        }
    }

    /**
     * This function is used for export objects based on their model
     */
    public String dumpModelToFtpCach(Model model, String encoding, boolean indent, boolean includeMDData) throws McException, UnsupportedEncodingException,
            IOException {
        // Writes the model's dump to PIM (name).xml in the dump directory and returns that path;
        // includeMDData is passed on to BackupUtil.
        if (ToolUtilities.isStringEmpty(encoding)) {
            encoding = "UTF-8";
        }

        String sMDName = "PIM (" + model.getName() + ")";
        String sFileName = resolveDumpFile(sMDName);
        ToolUtilities.createFile(FTP_DUMP_MODEL_PATH + "/temp.tmp", "");

        this.dumpModeToFile(sFileName, model, encoding, indent, includeMDData);

        return sFileName;
    }

    /**
     * Returns FTP_DUMP_MODEL_PATH/name.xml after checking that the canonical target lies inside
     * the canonical dump directory. The name report gives dump_model/report.xml, while ../x
     * resolves outside the base and throws IOException. Path.startsWith compares whole path
     * elements, so a sibling such as dump_model2 doesn't count as inside.
     */
    private static String resolveDumpFile(String name) throws IOException {
        File base = new File(FTP_DUMP_MODEL_PATH).getCanonicalFile();
        File target = new File(base, name + ".xml").getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name : " + name);
        }
        return FTP_DUMP_MODEL_PATH + "/" + name + ".xml";
    }

    /**
     * Dumps the model to the same file as dumpModelToFtpCach, returns its bytes, and deletes the
     * file even when reading fails.
     */
    public byte[] dumpModelToByte(Model model, String encoding, boolean indent, boolean includeMDData) throws McException, UnsupportedEncodingException,
            IOException {
        if (ToolUtilities.isStringEmpty(encoding)) {
            encoding = "UTF-8";
        }

        String sMDName = "PIM (" + model.getName() + ")";
        String sFileName = resolveDumpFile(sMDName);
        ToolUtilities.createFile(FTP_DUMP_MODEL_PATH + "/temp.tmp", "");

        this.dumpModeToFile(sFileName, model, encoding, indent, includeMDData);

        try {
            return ToolUtilities.readFile(sFileName);
        } finally {
            ToolUtilities.deleteFileFolder(new File(sFileName));
        }
    }

    /**
     * Model dump helper: BackupUtil.dumpModeToString is given fileName as its target.
     */
    public void dumpModeToFile(String fileName, Model model, String encoding, boolean indent, boolean includeMDData) throws McException {
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            BackupUtil.dumpModeToString(moMgr, fileName, model, encoding, indent, includeMDData);
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    public String dumpModelToString(Model model, String encoding, boolean indent) throws Exception {

        // Temp-file round trip like dumpDatasToString, without MD data; the file name uses the
        // model's hash and the current milliseconds.
        String sTmpFile = ToolUtilities.getCurrentDirectory() + "/temp/temp_dump_model_" + model.hashCode() + "_" + System.currentTimeMillis();
        ToolUtilities.createFile(sTmpFile, "");
        File tmpFile = new File(sTmpFile);
        FileInputStream fileIn = new FileInputStream(tmpFile);
        try {
            this.dumpModeToFile(tmpFile.getAbsolutePath(), model, encoding, indent, false);

            byte[] fileContent = new byte[(int) tmpFile.length()];
            fileIn.read(fileContent);

            return new String(fileContent, encoding);
        } finally {
            fileIn.close();
            tmpFile.delete();
        }
    }

    /**
     * This function is used to restore a PIM from a dumped file
     */
    public void restoreModeFromFile(String fileName, boolean includeMDData, boolean ignoreError) throws McException {
        // Restores a model from a dump file and fires PIM_MODIFIED with the restored model's RDN.
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            String modelRDN = BackupUtil.restoreModeFromString(moMgr, fileName, includeMDData, ignoreError);
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_MODIFIED, new Object[]{DNParser.getRDN(modelRDN)});
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Restores from dump bytes. Versioning is switched off only when ignoreVersion is set;
     * autoCommit and the PIM_MODIFIED event follow.
     */
    public void restoreModeFromString(byte[] fileContent, boolean includeMDData, boolean ignoreError, boolean ignoreVersion) throws McException, IOException {
        MDMgrConn moMgr = null;
        try {
            moMgr = this.getMoMgr();
            if (ignoreVersion) {
                moMgr.setVersionEnable(!ignoreVersion);
            }
            String modelRDN = BackupUtil.restoreModeFromString(moMgr, fileContent, includeMDData, ignoreError);
            this.autoCommit(moMgr);
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_MODIFIED, new Object[]{DNParser.getRDN(modelRDN)});
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }
//folder operation ----------------------------------------------------------------------------

    public void deletePIMLink(MDMgrConn conn, String sPIMModelRDN) throws McException {
        // Deletes every PIMLink that points at the model, on the caller's connection, which
        // unfiles it from any folder.
        List<ManagedData> listPIMLinks = conn.getMOList(MDUtil.getClassNameForMo(PIMLink.class), new NameValuePair("dependPIM", sPIMModelRDN), false);
        if (ToolUtilities.isObjectEmpty(listPIMLinks)) {
            return;
        }
        for (ManagedData pimLink : listPIMLinks) {
            conn.deleteMO(pimLink.getRDN());
        }
    }

    /**
     * Moves a PIM by dropping all its links and, unless targetFolder is empty, adding one link to
     * the new folder, all in one commit. An empty target leaves the PIM at the top level.
     */
    public void movePIM2Folder(String pimRDN, String targetFolder, boolean ignoreVersion) throws Exception {
        MDMgrConn conn = this.getMoMgr();
        try {
            conn.setVersionEnable(!ignoreVersion);
            deletePIMLink(conn, pimRDN);
            if (!ToolUtilities.isStringEmpty(targetFolder)) {
                Model pim = (Model) conn.getMO(pimRDN);
                createPIMLink(conn, pim, targetFolder);
            }
            conn.commit();
        } finally {
            this.releaseMoMgr(conn);
        }
    }

    /**
     * Same as saveFBomFolder, but for PIMFolder.
     */
    public PIMFolder savePIMFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        PIMFolder folder = (PIMFolder) newMoByClassName(MDUtil.getClassNameForMo(PIMFolder.class));
        folder.setName(folderName);
        folder.setPDN(pdn);
        return (PIMFolder) saveNamedMo(folder, ignoreVersion);
    }

    public PIMLink getPIMFolderLink(String sPIMModelRDN) throws Exception {
        // First link found for the model, or null; movePIM2Folder keeps each PIM to at most one
        // link.
        List<ManagedData> listPIMLinks = this.getMOList(MDUtil.getClassNameForMo(PIMLink.class), new NameValuePair("dependPIM", sPIMModelRDN), null, 0, 1);
        if (ToolUtilities.isObjectEmpty(listPIMLinks)) {
            return null;
        }
        return (PIMLink) listPIMLinks.get(0);
    }

    public String getFolderOfPIM(String pimRdn) throws Exception {
        // Folder RDN holding the PIM, or null when it is unfiled.
        PIMLink link = getPIMFolderLink(pimRdn);
        if (link == null) {
            return null;
        }
        return link.getPDN();
    }

    /**
     * Set of the model RDNs referenced by any PIMLink.
     */
    public Set<String> getFoldedPIM() throws RemoteException, McException {
        Set<String> pims = new TreeSet<>();
        List<ManagedData> lstLinks = this.getMOList(MDUtil.getClassNameForMo(PIMLink.class), null, null, 0, Integer.MAX_VALUE);
        if (!ToolUtilities.isObjectEmpty(lstLinks)) {
            for (ManagedData link : lstLinks) {
                pims.add(((PIMLink) link).getDependPIM());
            }
        }
        return pims;
    }

    /**
     * Children for a tree view. An empty parent lists the top-level PIMFolders plus the PIM models
     * that have no link. Otherwise it lists the folders stored under the parent and the models
     * behind each PIMLink there. Other child types are left out.
     */
    public List<ManagedData> getPIMTreeChild(String parentRDN) throws Exception {
        List<ManagedData> lstRet = new ArrayList<>();
        if (ToolUtilities.isStringEmpty(parentRDN)) {
            List<ManagedData> folders = getChildMos(parentRDN, MDUtil.getClassNameForMo(PIMFolder.class), null, null, 0, Integer.MAX_VALUE);
            if (folders != null) {
                lstRet.addAll(folders);
            }
            Map<String, Model> allModels = this.getAllModelsOfPackage("com.telrito.dfc.mda", this.getPIMRootModel().getRDN());
            if (allModels != null) {
                Set<String> foldedPIMs = getFoldedPIM();
                for (Model model : allModels.values()) {
                    if (!foldedPIMs.contains(model.getRDN())) {
                        lstRet.add(model);
                    }
                }
            }

        } else {
            List lstPIMLinks = getChildMos(parentRDN);
            if (!ToolUtilities.isObjectEmpty(lstPIMLinks)) {
                for (Object childObj : lstPIMLinks) {
                    if (childObj instanceof PIMFolder) {
                        lstRet.add((ManagedData) childObj);
                    } else if (childObj instanceof PIMLink) {
                        lstRet.add(this.getMo(((PIMLink) childObj).getDependPIM()));
                    }
                }
            }
        }
        return lstRet;
    }
}
