/*
 * Manages Java projects on the server. A singleton keeps one JavaPJBuilder for each open project
 * in a lock-guarded map keyed by project RDN, and most public calls find the project RDN from a
 * code, folder or file and pass the work to that builder. Projects, folders, code, jars, resource
 * files and dependency relations are stored through BaseMgr's managed-data methods. Two static
 * in-memory projects, a read-only one built from the openSource directory and a temporary one, are
 * handled as special cases throughout. Open, close, delete and update take a per-project string
 * lock and then add, replace or drop the cached builder. Export and debug methods gather jars,
 * dependency output and class paths into temp folders or debug packages.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDConstants;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshMasterMgr;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public class JavaProjectMgr extends BaseMgr
{
    /**
     * Tag passed to ToolUtilities.error for every error this class logs.
     */
    public static final String LOG = "Java Project Mgr";
    protected static JavaProjectMgr _instance = null;

    /**
     * Lazy, synchronized creation: the first caller pays for the constructor's reload, which reads
     * every project from the store and builds each open one before any caller gets the instance.
     */
    public static synchronized JavaProjectMgr getInstance() {
        if (_instance == null) {
            _instance = new JavaProjectMgr();
        }
        return _instance;
    }

    /**
     * Instance field initializers (_pjLock, _cachelock, _cache) run before this body, so reload
     * can use them. The static block has already run, so the temporary project exists when reload
     * appends it.
     */
    protected JavaProjectMgr() {
        reload();
    }

    /**
     * Per-project lock keyed by RDN string; delete, update, close, open and
     * updateProjectDependPlatform hold it so that lifecycle changes to one project are serialized
     * while other projects proceed.
     */
    StringLock _pjLock = new StringLock(2000);
    /**
     * Guards _cache. It is reentrant because reload holds it while calling addCache, which locks
     * it again.
     */
    ReentrantLock _cachelock = new ReentrantLock();
    /**
     * Maps project RDN to its builder. Only open projects are present, so a missing entry means
     * closed, deleted or never loaded, which getBuilder_Force reports to callers.
     */
    Map<String, JavaPJBuilder> _cache = new TreeMap<String, JavaPJBuilder>();

    /**
     * Keys by the builder's own project RDN, so adding a builder for a project already cached
     * replaces the old entry.
     */
    protected void addCache(JavaPJBuilder builder) {
        _cachelock.lock();
        try {
            _cache.put(builder.getProject().getRDN(), builder);
        } finally {
            _cachelock.unlock();
        }
    }

    /**
     * Runs cleanBuild on the builder before dropping it. Any failure there, including
     * getBuilder_Force throwing because no builder is cached, is only logged, so the map entry is
     * still removed.
     */
    protected void removeCache(String pjRDN) {
        try {
            this.getBuilder_Force(pjRDN).cleanBuild();
        } catch (Throwable err) {
            ToolUtilities.error(LOG, err);
        }
        _cachelock.lock();
        try {
            _cache.remove(pjRDN);
        } finally {
            _cachelock.unlock();
        }
    }

    /**
     * Returns null when the project has no builder; callers that need one use getBuilder_Force
     * instead.
     */
    protected JavaPJBuilder getBuilder(String pjRDN) {
        _cachelock.lock();
        try {
            return _cache.get(pjRDN);
        } finally {
            _cachelock.unlock();
        }
    }

    /**
     * Rebuilds the whole cache under _cachelock, so concurrent lookups wait until every open
     * project is loaded. A builder whose reloadCache fails is logged and still cached, keeping the
     * project reachable.
     */
    protected void reload() {
        _cachelock.lock();
        try {
            _cache.clear();
            List<JavaProjectMo> lstMos = this.getAllProjects();
            // getAllProjects already includes the system project at index 0; the temporary project
            // is added here because it is never stored.
            lstMos.add(this.getTempProject());
            for (JavaProjectMo pjMo : lstMos) {
                if (pjMo.isClosed()) continue;
                JavaPJBuilder builder = new JavaPJBuilder(pjMo);
                try {
                    builder.reloadCache();
                } catch (Exception exp) {
                    ToolUtilities.error(LOG, exp);
                }
                this.addCache(builder);
            }
        } finally {
            _cachelock.unlock();
        }
    }

    /**
     * Directory read by getAllCodeMos for the system project, resolved against the process working
     * directory.
     */
    public static final String _OPEN_SOURCE_PATH = "openSource";
    /**
     * Model and DB access table names of the in-memory system objects; isSystemCode searches code
     * RDNs for _sysCodeModel.
     */
    public static final String _sysProjectModel = "SystemProjectModel";
    public static final String _sysFolderModel = "SystemFolderModel";
    public static final String _sysCodeModel = "SystemCodeModel";
    public static JavaProjectMo _systemOpensource = null;
    public static JavaFolderMo _systemSrcFolder = null;

    public static JavaProjectMo _tmpProject = null;
    public static final int TEMP_PROJECT_ID = -777777;
    public static final String _tmpProjectModel = "TempProjectModel";
    static {
        try {
            _systemOpensource = BaseMgr.getInstance().newMoByClass(JavaProjectMo.class);
            _systemOpensource.setDBAccessTable(_sysProjectModel);
            _systemOpensource.setModel(_sysProjectModel);
            _systemOpensource.setID(-999999);
            _systemOpensource.setName(SrvRes.getString("DSP Open Source"));
            _systemOpensource.setReadOnly();

            _systemSrcFolder = BaseMgr.getInstance().newMoByClass(JavaFolderMo.class);
            _systemSrcFolder.setDBAccessTable(_sysFolderModel);
            _systemSrcFolder.setModel(_sysFolderModel);
            _systemSrcFolder.setID(8888);
            // Parents the src folder under the system project so that folder lookups resolve back
            // to the system project's builder.
            _systemSrcFolder.setPDN(_systemOpensource.getRDN());
            _systemSrcFolder.setName("src");
            _systemSrcFolder.setReadOnly(true);
        } catch (McException exp) {
            ToolUtilities.error(LOG, exp);
        }

        try {
            _tmpProject = BaseMgr.getInstance().newMoByClass(JavaProjectMo.class);
            _tmpProject.setDBAccessTable(_tmpProjectModel);
            _tmpProject.setModel(_tmpProjectModel);
            _tmpProject.setID(TEMP_PROJECT_ID);
            // The temporary project is always marked as depending on the platform and read-only;
            // it has no folders, files or stored code.
            _tmpProject.setDependPlatform(true);
            _tmpProject.setName(SrvRes.getString("Temporary Java Project"));
            _tmpProject.setReadOnly();
        } catch (McException exp) {
            ToolUtilities.error(LOG, exp);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<JavaCodeMo> getAllCodeMos(JavaProjectMo project) throws Exception {
        if (project.equals(_systemOpensource)) {
            List<JavaCodeMo> lstRet = new ArrayList<JavaCodeMo>();
            File rootFile = new File(_OPEN_SOURCE_PATH);
            // Canonical paths are compared below, so symlinks or ".." segments that resolve
            // outside the root are skipped.
            String realRootPath = rootFile.getCanonicalPath();
            List<String> lstFiles = ToolUtilities.getAllChildFile(rootFile);
            for (String file : lstFiles) {
                File f = new File(file);
                if (!f.isFile()) continue;
                if (!f.canRead()) continue;
                if (!f.getName().toLowerCase().endsWith(".java")) continue;
                file = f.getCanonicalPath();
                if (file.startsWith(realRootPath) == false) continue;
                // Strips the canonical root prefix to leave a path relative to openSource, from
                // which LvJavac derives the full class name; files whose derived name fails
                // isValidClassName are skipped.
                String relatePath = ToolUtilities.replaceAll(file, realRootPath, "");
                String sFullClass = LvJavac.getMainClassFromFileName(relatePath);
                if (!ToolBasic.isValidClassName(sFullClass)) continue;
                String sCode = new String(ToolUtilities.readFile(file), "UTF-8");
                JavaCodeMo newMo = new JavaCodeMo();
                newMo.setDBAccessTable(_sysCodeModel);
                newMo.setModel(_sysCodeModel);
                // Scanned code gets a random ID each time, so the same file yields different RDNs
                // on separate calls.
                newMo.setID(ToolUtilities.allocRandomID());
                newMo.setFolder(_systemSrcFolder.getRDN());
                newMo.setPDN(project.getRDN());
                newMo.setCode(sCode);
                newMo.setMainClass(LvJavac.getClassNameFromFull(sFullClass));
                newMo.setPackage(LvJavac.getPackageFromFullClass(sFullClass));
                newMo.setReadOnly(true);
                lstRet.add(newMo);
            }
            return lstRet;
        } else if (isTempProject(project.getRDN())) {
            return new ArrayList<JavaCodeMo>();
        } else {
            List<JavaCodeMo> lstRet = (List<JavaCodeMo>) (List) BaseMgr.getInstance()
                    .getChildMos(project.getRDN(), MDUtil.getClassNameForMo(JavaCodeMo.class), null, null, 0, Integer.MAX_VALUE);
            return lstRet;
        }
    }

    public static JavaProjectMo getTempProject() {
        return _tmpProject;
    }

    /**
     * Inserts the system project at index 0 of the stored list; the temporary project is not
     * included.
     */
    public List<JavaProjectMo> getAllProjects() {
        List lstMos = this.getMOList(MDUtil.getClassNameForMo(JavaProjectMo.class), null, null, 0, Integer.MAX_VALUE);
        lstMos.add(0, _systemOpensource);
        return lstMos;
    }

    /**
     * Linear scan by display name; the first match wins, so with duplicate names the order of
     * getAllProjects decides, with the system project checked first.
     */
    public JavaProjectMo getProjectByName(String projectName) {
        List<JavaProjectMo> lstPjs = this.getAllProjects();
        if (lstPjs == null) return null;
        for (JavaProjectMo pj : lstPjs) {
            if (ToolUtilities.isStringEqual(pj.getName(), projectName)) {
                return pj;
            }
        }
        return null;
    }

    /**
     * The new builder is cached without reloadCache, unlike openProject and reload. This method
     * does not take _pjLock.
     */
    public JavaProjectMo createProject(JavaProjectMo pj) throws Exception {
        pj = (JavaProjectMo) this.createMo(pj);
        JavaPJBuilder builder = new JavaPJBuilder(pj);
        addCache(builder);
        return pj;
    }

    /**
     * Deletes the stored project first; if deleteMo throws, the builder stays cached.
     */
    public void deleteProject(String pjRdn) throws Exception {
        StringLock.LockObject lock = _pjLock.lockDN(pjRdn);
        try {
            this.deleteMo(pjRdn);
            removeCache(pjRdn);
        } finally {
            lock.unlock();
        }
    }

    /**
     * After storing, the cached builder (if any) receives the returned object so builder and store
     * agree; a closed project has no builder and only the store is updated.
     */
    public JavaProjectMo updateProject(JavaProjectMo pj) throws Exception {
        StringLock.LockObject lock = _pjLock.lockDN(pj.getRDN());
        try {
            pj = (JavaProjectMo) this.updateMo(pj);
            JavaPJBuilder builder = this.getBuilder(pj.getRDN());
            if (builder != null) {
                builder.updateProjectMo(pj);
            }
            return pj;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Distinguishes two failures for callers: no stored project ("Can't find project") versus a
     * stored project without a cached builder, i.e. closed, which asks the user to reopen.
     * Exceptions from getMo are rethrown via ToolUtilities.throwRuntimeException.
     */
    public JavaPJBuilder getBuilder_Force(String pjRDN) {
        JavaPJBuilder builder = getBuilder(pjRDN);
        if (builder == null) {
            JavaProjectMo pjMo = null;
            try {
                pjMo = (JavaProjectMo) this.getMo(pjRDN);
            } catch (Exception exp) {
                ToolUtilities.throwRuntimeException(exp);
            }
            if (pjMo == null) {
                throw new RuntimeException(
                        SrvRes.getString("Can't find project") + " : " + pjRDN);
            } else {
                throw new RuntimeException(SrvRes.getString("Please reopen project") + " : " + pjMo.getName());
            }
        }
        return builder;
    }

    public List<JavaCode> getAllCode(String pjRDN) {
        return this.getBuilder_Force(pjRDN).getAllCode();
    }

    public JavaCode createJavaCode(JavaCode code) throws Exception {
        // Code objects carry their project as PDN; DNParser.getRDN reduces it to the RDN used as
        // the cache key. The same pattern is used by the other code-level delegations.
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(code.getPDN()));
        return builder.createJavaCode(code, true);
    }

    public boolean removeCode(String pjRDN, String fullClass) throws Exception {
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(pjRDN));
        return builder.deleteCode(fullClass, true);
    }

    public boolean removeCode(String pjRDN, Set<String> fullClass) throws Exception {
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(pjRDN));
        return builder.deleteCode(fullClass);
    }

    public void rebuildPartiallyLater(String pjRDN, Set<String> classNames) {
        this.getBuilder_Force(DNParser.getRDN(pjRDN)).rebuildPartiallyLater(classNames);
    }

    public JavaCode saveJavaCode(JavaCode code) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).saveJavaCode(code, true);
    }

    /**
     * Imports into the system or temporary project are ignored silently rather than reported.
     */
    public void importJavaCode(JavaCode impCode) throws Exception {
        if (this.isSystemProject(impCode.getPDN()) || this.isTempProject(impCode.getPDN())) return;
        this.getBuilder_Force(DNParser.getRDN(impCode.getPDN())).importJavaCode(impCode);
    }

    /**
     * Only the code RDN is known here, so its full DN is looked up and the parent part gives the
     * owning project.
     */
    public JavaCode saveJavaCode(String codeRDN, String code) throws Exception {
        String fullDN = this.getDN(codeRDN);
        String pdn = DNParser.getPDN(fullDN);
        return this.getBuilder_Force(DNParser.getRDN(pdn)).saveJavaCode(codeRDN, code, true);
    }

    /**
     * The system src folder is answered from memory; any other RDN is read from the store and may
     * be null.
     */
    public JavaFolderMo getFolderMo(String folderRDN) throws McValidationException, McException {
        if (this.isSystemSrcFolder(folderRDN)) {
            return _systemSrcFolder;
        }
        return (JavaFolderMo) this.getMo(folderRDN);
    }

    /**
     * Merges packages that hold resource files with packages the builder reports for code. The
     * result is the sorted set from getResPackage, where the default package appears as "".
     */
    public Set<String> getAllPackages(String folderRDN) throws Exception {
        JavaFolderMo folder = getFolderMo(folderRDN);
        if (folder == null) return null;
        Set<String> resPkg = this.getResPackage(folder);
        Set<String> resCode = this.getBuilder_Force(DNParser.getRDN(folder.getPDN())).getAllPackages(folderRDN);
        if (resCode != null) {
            resPkg.addAll(resCode);
        }
        return resPkg;
    }

    /**
     * Returns null when the folder cannot be found; otherwise the builder lists code for the
     * folder and package.
     */
    public List<JavaCodeInfo> getChildCode(String folderRDN, String sPackage) throws Exception {
        JavaFolderMo folder = this.getFolderMo(folderRDN);
        if (folder == null) return null;
        return this.getBuilder_Force(DNParser.getRDN(folder.getPDN())).getChildCode(folder.getRDN(), sPackage);
    }

    public List<ResFileInfo> getChildResFileInfo(String folderRDN, String sPackage) throws Exception {
        JavaFolderMo folder = this.getFolderMo(folderRDN);
        if (folder == null) return null;
        return getChildResFileInfo(folder, sPackage);
    }

    /**
     * Queries ResourceFileMo children of the folder's project filtered by folder and package. An
     * empty package filters on a null javaPackage only, while getResFile also accepts "".
     */
    public List<ResFileInfo> getChildResFileInfo(JavaFolderMo folerd, String sPackage) throws Exception {
        List<ResFileInfo> lstRet = new ArrayList<ResFileInfo>();
        if (this.isSystemSrcFolder(folerd.getRDN())) return lstRet;
        MDMgrConn momgr = getMoMgr();
        try {
            NameValuePair nv = null;
            if (ToolUtilities.isStringEmpty(sPackage)) {
                nv = new NameValuePair("javaPackage", null);
            } else {
                nv = new NameValuePair("javaPackage", sPackage);
            }
            NameValuePair nvFolder = new NameValuePair("folder", folerd.getRDN());
            nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nv, nvFolder});
            List<ManagedData> lstData = momgr.getChildMOList(DNParser.getRDN(folerd.getPDN()), MDUtil.getClassNameForMo(ResourceFileMo.class), nv, null, 0,
                    Integer.MAX_VALUE, null, null);
            if (ToolUtilities.isObjectEmpty(lstData)) return lstRet;
            for (ManagedData mo : lstData) {
                lstRet.add(ResFileInfo.fromMo((ResourceFileMo) mo));
            }
            return lstRet;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Returns the DNs that the project points to through weak-dependency relations: direct
     * dependencies only, never null.
     */
    public List<String> getDependProjects(JavaProjectMo project) throws McException {
        if (project == null) return new ArrayList<String>();
        MDMgrConn momgr = getMoMgr();
        try {
            List<String> lstRet = momgr.getRelateToDNList(project, true, RelationShipType.getWeakDependency());
            if (lstRet == null) {
                lstRet = new ArrayList<String>();
            }
            return lstRet;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public List<JavaProjectMo> getAllDependProjects(JavaProjectMo project) throws McException {
        return getAllDependProjects(project, new TreeSet<String>());
    }

    /**
     * Depth-first walk of the dependency graph. path holds the RDNs on the current chain to stop
     * cycles and is popped on return, so a project reachable by two routes is listed once per
     * route. Each dependency is inserted at the front and its own dependencies in front of it.
     * Example: A depends on [B, C] and B on [D]: B gives [B], then [D, B], then C gives [C, D, B].
     */
    private List<JavaProjectMo> getAllDependProjects(JavaProjectMo project, Set<String> path) throws McException {
        List<JavaProjectMo> lstRet = new ArrayList<JavaProjectMo>();
        if (project == null) return lstRet;
        List<String> lstDep = this.getDependProjects(project);
        if (lstDep == null) return lstRet;
        path.add(DNParser.getRDN(project.getRDN()));
        for (String dep : lstDep) {
            if (path.contains(DNParser.getRDN(dep))) continue; // dependency cycle
            JavaProjectMo depMo = (JavaProjectMo) this.getMo(dep);
            lstRet.add(0, depMo);
            List<JavaProjectMo> lstDepDep = getAllDependProjects(depMo, path);
            if (lstDepDep != null) {
                lstRet.addAll(0, lstDepDep);
            }
        }
        path.remove(DNParser.getRDN(project.getRDN()));
        return lstRet;
    }

    /**
     * Only adds dependencies: the list starts from the existing ones, unknown names are skipped,
     * and setDependProject runs only if at least one new RDN was appended.
     */
    public void importDepend_ByName(JavaProjectMo srcProject, List<String> lstDepName) throws Exception {
        List<String> lstDepRdn = this.getDependProjects(srcProject);
        boolean isChanged = false;
        for (String depPrj : lstDepName) {
            JavaProjectMo prjMo = this.getProjectByName(depPrj);
            if (prjMo == null) continue;
            if (!lstDepRdn.contains(prjMo.getRDN())) {
                lstDepRdn.add(prjMo.getRDN());
                isChanged = true;
            }
        }
        if (isChanged) {
            this.setDependProject(srcProject, lstDepRdn);
        }
    }

    /**
     * Makes the stored weak-dependency relations match parentProject. Self references are skipped,
     * entries already present are removed from exist, and missing ones are created; whatever
     * remains in exist is then deleted. Example: existing [B, C] and requested [C, D] create A→D
     * and delete A→B.
     */
    public void setDependProject(JavaProjectMo srcProject, List<String> parentProject) throws Exception {
        List<String> exist = getDependProjects(srcProject);
        boolean changed = false;
        MDMgrConn momgr = getMoMgr();
        try {
            for (String prjRdn : parentProject) {
                if (ToolUtilities.isStringEqual(prjRdn, srcProject.getRDN())) continue;
                if (exist.contains(prjRdn)) {
                    exist.remove(prjRdn);
                } else {
                    MDRelationShip relMo = MDUtil.createMORelationShip(srcProject.getRDN(), prjRdn, RelationShipType.getWeakDependency().getID());
                    relMo.setPDN(srcProject.getRDN());
                    momgr.createMO(relMo);
                    changed = true;
                }
            }
            for (String del : exist) {
                ManagedData delRel = momgr.getMORelationShip(srcProject.getRDN(), RelationShipType.getWeakDependency().getID(), del);
                if (delRel != null) {
                    momgr.deleteMO(delRel);
                    changed = true;
                }
            }
            // Relations are created and deleted on this connection and persist only through this
            // commit. The rebuild runs after it so that it sees the new dependency set.
            momgr.commit();
            if (changed) {
                rebuildAll(srcProject.getRDN());
            }
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public JavaCode getJavaCode(String pjRDN, String fullClassName) throws Exception {
        // The class name is normalized by LvJavac.getMainClassName before lookup, so callers may
        // pass a name that differs from the stored main class form.
        fullClassName = LvJavac.getMainClassName(fullClassName);
        return this.getBuilder_Force(DNParser.getRDN(pjRDN)).getCode(fullClassName);
    }

    /**
     * Resolution order is the given project, then its direct dependencies in relation order (not
     * transitive ones), then the system project. A null project RDN searches only the system
     * project.
     */
    public JavaCode findJavaCode(String pjRDN, String fullClassName, boolean includeDepend) throws Exception {
        if (pjRDN == null) {
            return this.getJavaCode(getSystemProjectRDN(), fullClassName);
        }
        JavaCode code = this.getJavaCode(pjRDN, fullClassName);
        if (code != null) return code;
        if (includeDepend) {
            JavaProjectMo pj = (JavaProjectMo) this.getMo(pjRDN);
            List<String> lstDep = this.getDependProjects(pj);
            for (String depRdn : lstDep) {
                code = this.getJavaCode(depRdn, fullClassName);
                if (code != null) return code;
            }
        }
        return this.getJavaCode(getSystemProjectRDN(), fullClassName);
    }

    /**
     * Collects every match for a full class name: a system project hit first, converted to a mo,
     * then stored JavaCodeMo records from any project whose package and simple class name match.
     */
    public List<JavaCodeMo> searchJavaCode(String fullClassName) throws Exception {
        List<JavaCodeMo> lstRet = new ArrayList<JavaCodeMo>();
        JavaCode sysCode = this.getJavaCode(this.getSystemProjectRDN(), fullClassName);
        if (sysCode != null) {
            lstRet.add(sysCode.toMo());
        }
        String pkg = LvJavac.getPackageFromFullClass(fullClassName);
        String cls = LvJavac.getSimpleName(fullClassName);
        NameValuePair<String> nvPkg = new NameValuePair("javaPackage", pkg);
        NameValuePair<String> nvCls = new NameValuePair("mainClass", cls);
        MDMgrConn momgr = this.getMoMgr();
        List lst;
        try {
            lst = momgr.getMOList(MDUtil.getClassNameForMo(JavaCodeMo.class),
                    (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nvPkg, nvCls}));
        } finally {
            releaseMoMgr(momgr);
        }
        if (lst != null) {
            lstRet.addAll(lst);
        }
        return lstRet;
    }

    /**
     * System code is served from the system builder by RDN because it has no stored record. Other
     * code is loaded from the store to find its project and class name, then the builder's
     * in-memory copy is returned.
     */
    public JavaCode getJavaCode(String codeRDN) throws Exception {
        if (this.isSystemCode(codeRDN)) {
            return this.getBuilder_Force(_systemOpensource.getRDN()).getCodeByRDN(DNParser.getRDN(codeRDN));
        }
        JavaCodeMo codeMo = (JavaCodeMo) this.getMo(codeRDN);
        if (codeMo == null) return null;
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(codeMo.getPDN()));
        return builder.getCode(LvJavac.getFullClassName(codeMo.getPackage(), codeMo.getMainClass()));
    }

    public void rebuildAll(String pjRDN) throws Exception {
        this.getBuilder_Force(pjRDN).rebuildAll();
    }

    public CompileStastic getStastic(String folderRDN, String sKey) throws Exception {
        JavaFolderMo folder = getFolderMo(folderRDN);
        if (folder == null) return null;
        return this.getBuilder_Force(DNParser.getRDN(folder.getPDN())).getStastic(folder.getRDN(), sKey);
    }

    /**
     * These static checks compare only the RDN part, so a full DN or a bare RDN both match.
     */
    public static boolean isSystemProject(String pjRDN) {
        return ToolUtilities.isStringEqual(DNParser.getRDN(pjRDN), _systemOpensource.getRDN());
    }

    public static boolean isTempProject(String pjRDN) {
        return ToolUtilities.isStringEqual(DNParser.getRDN(pjRDN), _tmpProject.getRDN());
    }

    public static String getSystemProjectRDN() {
        return _systemOpensource.getRDN();
    }

    public static JavaProjectMo getSystemProject() {
        return _systemOpensource;
    }

    /**
     * Substring test: any code RDN containing the system code model name counts as system code.
     */
    public static boolean isSystemCode(String codeRDN) {
        return codeRDN.indexOf(_sysCodeModel) >= 0;
    }

    public static boolean isTempCode(String codeRDN) {
        return codeRDN.indexOf("TempJavaModel") >= 0;
    }

    public static boolean isSystemSrcFolder(String folderRDN) {
        return ToolUtilities.isStringEqual(DNParser.getRDN(folderRDN), _systemSrcFolder.getRDN());
    }

    @SuppressWarnings("unchecked")
    public List<JavaFolderMo> getAllFolders(String pjRDN) throws McException {
        if (this.isSystemProject(pjRDN)) return ToolUtilities.newArrayList(_systemSrcFolder);
        if (isTempProject(pjRDN)) return new ArrayList<JavaFolderMo>();
        List<JavaFolderMo> lstData = (List<JavaFolderMo>) (List) this.getChildMos(pjRDN, MDUtil.getClassNameForMo(JavaFolderMo.class), null, null, 0, Integer.MAX_VALUE);
        return lstData;
    }

    public Map<String, JavaFolderMo> getAllFoldersMap(String pjRDN) throws McException {
        Map<String, JavaFolderMo> map = new TreeMap<String, JavaFolderMo>();
        List<JavaFolderMo> lstData = this.getAllFolders(pjRDN);
        if (lstData == null) return map;
        for (JavaFolderMo folder : lstData) {
            map.put(folder.getRDN(), folder);
        }
        return map;
    }

    /**
     * Matches by folder name, returning the first of any duplicates, or null when none match.
     */
    public JavaFolderMo getJavaFolder(String pjRDN, String sFolder) throws Exception {
        List<JavaFolderMo> lstData = this.getAllFolders(pjRDN);
        if (lstData == null) return null;
        for (JavaFolderMo folder : lstData) {
            if (ToolUtilities.isStringEqual(folder.getName(), sFolder)) return folder;
        }
        return null;
    }

    /**
     * Stores the folder only; no builder is notified.
     */
    public JavaFolderMo createFolder(String pjRDN, String sFolder) throws Exception {
        JavaFolderMo folder = new JavaFolderMo();
        folder.setPDN(pjRDN);
        folder.setName(sFolder);
        return (JavaFolderMo) this.createMo(folder);
    }

    /**
     * Passes the deletion to the project's builder; a folder with no stored record is ignored.
     */
    public void deleteFolder(String folderRDN) throws Exception {
        JavaFolderMo folder = (JavaFolderMo) this.getMo(folderRDN);
        if (folder == null) return;
        this.getBuilder_Force(DNParser.getRDN(folder.getPDN())).deleteFolder(folder.getRDN());
    }

    public CompileStastic getFolderStastic(String folderRDN) throws Exception {
        JavaFolderMo folder = getFolderMo(folderRDN);
        if (folder == null) return null;
        return this.getBuilder_Force(DNParser.getRDN(folder.getPDN())).getFolderStastic(folder.getRDN());
    }

    public JavaFolderMo updateFolder(JavaFolderMo folder) throws Exception {
        return (JavaFolderMo) this.updateMo(folder);
    }

    /**
     * Works on a clone so the object returned by getMo is not changed before updateMo succeeds.
     * Once stored as closed, the builder is cleaned and dropped, and later getBuilder_Force calls
     * ask the user to reopen.
     */
    public JavaProjectMo closeProject(String pjRDN) throws Exception {
        StringLock.LockObject lock = _pjLock.lockDN(pjRDN);
        try {
            JavaProjectMo pjMo = (JavaProjectMo) this.getMo(pjRDN).clone();
            pjMo.setIsClosed(true);
            pjMo = (JavaProjectMo) this.updateMo(pjMo);
            this.removeCache(pjMo.getRDN());
            return pjMo;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns at once if the project is already open, leaving the cache untouched. Otherwise it
     * stores the open flag, builds a fresh builder, loads it and caches it, all under the project
     * lock.
     */
    public JavaProjectMo openProject(String pjRDN) throws Exception {
        StringLock.LockObject lock = _pjLock.lockDN(pjRDN);
        try {
            JavaProjectMo pjMo = (JavaProjectMo) this.getMo(pjRDN).clone();
            if (!pjMo.isClosed()) return pjMo;
            pjMo.setIsClosed(false);
            pjMo = (JavaProjectMo) this.updateMo(pjMo);
            JavaPJBuilder builder = new JavaPJBuilder(pjMo);
            builder.reloadCache();
            this.addCache(builder);
            return pjMo;
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public JavaProjectMo updateProjectDependPlatform(String pjRDN, boolean isDependPlatform) throws Exception {
        JavaPJBuilder builder = this.getBuilder(pjRDN);
        JavaProjectMo pjMo = null;
        StringLock.LockObject lock = _pjLock.lockDN(pjRDN);
        try {
            pjMo = (JavaProjectMo) this.getMo(pjRDN).clone();
            if (pjMo.isDependPlatform() == isDependPlatform) return pjMo;
            pjMo.setDependPlatform(isDependPlatform);
            pjMo = (JavaProjectMo) this.updateMo(pjMo);
            if (builder != null) {
                builder.updateProjectMo(pjMo);
            }
        } finally {
            lock.unlock();
        }
        if (builder != null) {
            builder.rebuildAll();
        }
        return pjMo;
    }

    /**
     * Collects distinct packages of the folder's resource files in sorted order; null or empty
     * packages become "" so the default package appears once.
     */
    public Set<String> getResPackage(JavaFolderMo folderMo) throws McException {
        TreeSet<String> set = new TreeSet<String>();
        if (this.isSystemSrcFolder(folderMo.getRDN())) {
            return set;
        }
        MDMgrConn momgr = getMoMgr();
        try {
            NameValuePair nvFolder = new NameValuePair("folder", folderMo.getRDN());
            List<ManagedData> lstData = momgr.getChildMOList(DNParser.getRDN(folderMo.getPDN()), MDUtil.getClassNameForMo(ResourceFileMo.class), nvFolder, null, 0,
                    Integer.MAX_VALUE, null, null);
            if (ToolUtilities.isObjectEmpty(lstData)) return set;
            for (ManagedData mo : lstData) {
                String s = ((ResourceFileMo) mo).getPackage();
                if (ToolUtilities.isStringEmpty(s)) {
                    set.add("");
                } else {
                    set.add(s);
                }
            }
            return set;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    @SuppressWarnings("unchecked")
    public ResourceFileMo getResFile(String sPDN, String sPackage, String name) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            NameValuePair nv = new NameValuePair("name", name);
            if (!ToolUtilities.isStringEmpty(sPackage)) {
                NameValuePair nv2 = new NameValuePair("javaPackage", sPackage);
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nv, nv2});
            } else {
                NameValuePair nv21 = new NameValuePair("javaPackage", "");
                NameValuePair nv22 = new NameValuePair("javaPackage", null);
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nv,
                        (NameValuePair) MDUtil.newOrNv(new NameValuePair[]{nv21, nv22})});
            }
            if (!ToolUtilities.isStringEmpty(sPDN)) {
                sPDN = momgr.getDN(sPDN);
                NameValuePair nvPDN = new NameValuePair("PDN", sPDN);
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nv, nvPDN});
            }
            List<ManagedData> lstData = momgr.getMOList(MDUtil.getClassNameForMo(ResourceFileMo.class), nv);
            if (ToolUtilities.isObjectEmpty(lstData)) return null;
            return (ResourceFileMo) lstData.get(0);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    @SuppressWarnings("unchecked")
    public List<ResourceFileMo> getAllResFiles(String sPDN) throws McException {
        if (this.isSystemProject(sPDN) || isTempProject(sPDN)) return new ArrayList<ResourceFileMo>();
        return (List<ResourceFileMo>) (List) BaseMgr.getInstance().getChildMos(DNParser.getRDN(sPDN), MDUtil.getClassNameForMo(ResourceFileMo.class), null, null, 0, Integer.MAX_VALUE);
    }

    /**
     * Replaces rather than duplicates: any existing file with the same parent, package and name is
     * removed (store and builder) before the new one is added.
     */
    public void importResFile(ResourceFileMo resMo) throws Exception {
        if (this.isSystemProject(resMo.getPDN()) || isTempProject(resMo.getPDN())) return;
        ResourceFileMo existFile = this.getResFile(resMo.getPDN(), resMo.getPackage(), resMo.getName());
        if (existFile != null) {
            this.removeResFile(existFile.getRDN());
        }
        this.addResFile(resMo);
    }

    /**
     * The update time is stamped before storing. The builder is told only when the project is
     * cached and open, so jars added to a closed project reach it when openProject reloads the
     * cache.
     */
    public void addJarFile(JarFileMo jarMo) throws Exception {
        jarMo.setUpdateTime(System.currentTimeMillis());
        jarMo = (JarFileMo) this.createMo(jarMo);
        JavaPJBuilder builder = this.getBuilder(DNParser.getRDN(jarMo.getPDN()));
        if (builder == null) return;
        if (builder.getProject().isClosed()) return;
        builder.saveJarFile(jarMo);
    }

    @SuppressWarnings("unchecked")
    public JarFileMo getJarFile(String pjRDN, String fileName) throws McException {
        if (this.isSystemProject(pjRDN) || isTempProject(pjRDN)) return null;
        NameValuePair nv = new NameValuePair("name", fileName);
        List lst = this.getChildMos(pjRDN, MDUtil.getClassNameForMo(JarFileMo.class), nv, null, 0, Integer.MAX_VALUE);
        if (ToolUtilities.isObjectEmpty(lst)) return null;
        return (JarFileMo) lst.get(0);
    }

    /**
     * The builder drops its copy before the stored record is deleted; a missing record is ignored.
     */
    public void removeJarFile(String fileRDN) throws Exception {
        JarFileMo jarMo = (JarFileMo) this.getMo(fileRDN);
        if (jarMo == null) return;
        JavaPJBuilder builder = this.getBuilder(DNParser.getRDN(jarMo.getPDN()));
        if (builder != null) {
            builder.deleteJarFile(jarMo);
        }
        this.deleteMo(fileRDN);
    }

    /**
     * Counts JarFileMo records whose PDN equals the project's full DN, so the RDN is expanded
     * first.
     */
    public boolean hasJarFiles(String pjRDN) throws McException {
        if (this.isSystemProject(pjRDN) || isTempProject(pjRDN)) return false;
        String sFullDN = this.getDN(pjRDN);
        int iCnt = this.getMOListCount(MDUtil.getClassNameForMo(JarFileMo.class), new NameValuePair("PDN", sFullDN), true);
        return iCnt > 0;
    }

    /**
     * Same order as addJarFile: store first, then update the builder only for a cached, open
     * project.
     */
    public void addResFile(ResourceFileMo resMo) throws Exception {
        resMo = (ResourceFileMo) this.createMo(resMo);
        JavaPJBuilder builder = this.getBuilder(DNParser.getRDN(resMo.getPDN()));
        if (builder == null) return;
        if (builder.getProject().isClosed()) return;
        builder.saveResFile(resMo);
    }

    public void removeResFile(String fileRDN) throws Exception {
        ResourceFileMo jarMo = (ResourceFileMo) this.getMo(fileRDN);
        if (jarMo == null) return;
        JavaPJBuilder builder = this.getBuilder(DNParser.getRDN(jarMo.getPDN()));
        if (builder != null) {
            builder.deleteResFile(jarMo);
        }
        this.deleteMo(fileRDN);
    }

    /**
     * Rewrites the stored file under the new name with the same bytes, reading the content through
     * a managed-data connection held only for the update. The builder then drops its copy and, if
     * the project is open, saves the renamed one.
     */
    public void renameResFile(String fileRDN, String newName) throws Exception {
        ResourceFileMo jarMo = (ResourceFileMo) this.getMo(fileRDN);
        if (jarMo == null) return;
        MDMgrConn mgr = this.getMoMgr();
        try {
            jarMo = (ResourceFileMo) jarMo.clone();
            ByteArray fileContent = jarMo.getFile(mgr);
            jarMo.setFile(newName, fileContent == null ? null : fileContent.getBytes());
            this.updateMo(jarMo);
        } finally {
            this.releaseMoMgr(mgr);
        }
        JavaPJBuilder builder = this.getBuilder(DNParser.getRDN(jarMo.getPDN()));
        if (builder != null) {
            builder.deleteResFile(jarMo);
            if (!builder.getProject().isClosed()) {
                builder.saveResFile(jarMo);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public List<JarFileMo> getJarFiles(String pjRDN) throws McException {
        if (this.isSystemProject(pjRDN) || isTempProject(pjRDN)) return new ArrayList<JarFileMo>();
        return (List<JarFileMo>) (List) this.getChildMos(pjRDN, MDUtil.getClassNameForMo(JarFileMo.class), null, null, 0, Integer.MAX_VALUE);
    }

    public List<LvProblem> compileSingleCode(JavaCode code, boolean useCache) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).compileSingleCode(code, useCache);
    }

    public List<CodeDeclareInfo> querySyntaxTree(JavaCode code) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).querySyntaxTree(code);
    }

    public Map<String, Object> searchClassInCode(JavaCode code, String sPrefix, int iCurrentPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).searchClass(code, sPrefix, iCurrentPos);
    }

    public CodeDeclareInfo searchDeclaration(JavaCode code, String selString, int currPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).searchDeclaration(code, selString, currPos);
    }

    public CodeDeclareInfo getSyntaxBindingType(JavaCode code, int currPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).getSyntaxBindingType(code, currPos);
    }

    public CodeDeclareInfo getSyntaxMeaning(JavaCode code, int currPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).getSyntaxMeaning(code, currPos);
    }

    public SrvProgressIntf<List<CodeDeclareInfo>> searchSyntaxReference(JavaCode code, String selString, int currPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).searchSyntaxReference(code, selString, currPos);
    }

    /**
     * The remaining editor queries (compile, syntax, search, hierarchy, problems) resolve the
     * project from the code's PDN or the given RDN and pass straight to its builder;
     * getBuilder_Force raises an error for closed projects.
     */
    public SrvProgressIntf<List<CodeDeclareInfo>> searchTextInCode(String pjRDN, String text) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(pjRDN)).searchText(text);
    }

    public SrvProgressIntf<CodeDeclareInfo> searchCallHierarchy(String projectRDN, String currCodeFullClass, CodeDeclareInfo methDec) throws RemoteException {
        return this.getBuilder_Force(DNParser.getRDN(projectRDN)).searchCallHierarchy(currCodeFullClass, methDec);
    }

    public CodeDeclareInfo getCurrentMethodDec(JavaCode currCode, int currPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(currCode.getPDN())).getCurrentMethodDec(currCode, currPos);
    }

    public Map<String, Object> searchMethodField(JavaCode code, String sTotalPreword, int iCurrentPos) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(code.getPDN())).searchMethodField(code, sTotalPreword, iCurrentPos);
    }

    public List<LvProblem> getProblems(String pjRDN, String fullClass) throws Exception {
        return this.getBuilder_Force(DNParser.getRDN(pjRDN)).getProblems(fullClass);
    }

    /**
     * Builds the project jar in a unique temp folder and reads its bytes; the folder is deleted
     * even if export fails. A plugin is then created with the jar named after the project, and
     * with includeSubJars each project jar is copied in under its own name.
     */
    public JPluginMo exportProject2Plugin(String pjRDN, JPluginMo dstPluginMo, boolean includeSubJars) throws Exception {
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(pjRDN));
        byte[] bt = null;
        String tmpDstFolder = "temp/" + ToolUtilities.allockUUIDWithUnderline() + "_plugin";
        String tmpDstFile = tmpDstFolder + "/plugin_main.jar";
        try {
            builder.exportJar(tmpDstFile);
            bt = ToolUtilities.readFile(tmpDstFile);
        } finally {
            ToolUtilities.deleteFileFolder(tmpDstFolder);
        }
        dstPluginMo = JPluginMgr.getInstance().createPlugin(dstPluginMo);
        JarFileMo mainJar = new JarFileMo();
        mainJar.setPDN(dstPluginMo.getRDN());
        mainJar.setJarFile(builder.getProject().getName() + ".jar", bt);
        JPluginMgr.getInstance().addJarFile(mainJar);
        if (includeSubJars) {
            MDMgrConn moMgr = this.getMoMgr();
            try {
                List<JarFileMo> lstJar = this.getJarFiles(pjRDN);
                if (lstJar != null) {
                    for (JarFileMo jar : lstJar) {
                        ByteArray btArray = jar.getJarFile(moMgr);
                        JarFileMo subJar = new JarFileMo();
                        subJar.setPDN(dstPluginMo.getRDN());
                        subJar.setJarFile(jar.getName(), btArray.getBytes());
                        JPluginMgr.getInstance().addJarFile(subJar);
                    }
                }
            } finally {
                this.releaseMoMgr(moMgr);
            }
        }
        return dstPluginMo;
    }

    /**
     * Stages files in a unique temp folder, zips it and returns the zip bytes; the finally deletes
     * the folder on success or failure.
     */
    public byte[] exportProject2BinZip(String pjRDN, boolean includeSubJars, boolean includeDependProject) throws Exception {
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(pjRDN));
        String uuid = ToolUtilities.allockUUIDWithUnderline();
        String tmpDstFolder = "temp/" + uuid + "_plugin";
        String tmpDstFileName = tmpDstFolder + File.separator + uuid + ".zip";
        String tmpDstFile = tmpDstFolder + "/" + builder.getProject().getName() + ".jar";
        try {
            builder.exportJar(tmpDstFile);
            if (includeSubJars) {
                MDMgrConn moMgr = this.getMoMgr();
                try {
                    List<JarFileMo> lstJar = this.getJarFiles(pjRDN);
                    if (lstJar != null) {
                        for (JarFileMo jar : lstJar) {
                            ByteArray btArray = jar.getJarFile(moMgr);
                            ToolUtilities.saveFile(tmpDstFolder + File.separator + jar.getName(), btArray.getBytes(), false);
                        }
                    }
                } finally {
                    this.releaseMoMgr(moMgr);
                }
            }
            if (includeDependProject) {
                List<JavaProjectMo> lstAllDep = getAllDependProjects(builder.getProject());
                if (lstAllDep != null) {
                    for (JavaProjectMo depPJ : lstAllDep) {
                        JavaPJBuilder depBuilder = this.getBuilder_Force(depPJ.getRDN());
                        // Dependency jars get a fresh UUID in their name so that several
                        // dependency projects never overwrite each other; their library jars keep
                        // their file names behind a DEPEND_LIB_ prefix.
                        depBuilder.exportJar(tmpDstFolder + File.separator + "DEPEND_" + ToolUtilities.allockUUIDWithUnderline() + ".jar");
                        List<File> libJars = depBuilder.getAllJarPaths(false);
                        if (libJars != null) {
                            for (File libJar : libJars) {
                                ToolUtilities.saveFile(tmpDstFolder + File.separator + "DEPEND_LIB_" + libJar.getName(), ToolUtilities.readFile(libJar.getAbsolutePath()), false);
                            }
                        }
                    }
                }
            }
            ZipUtils.zip(tmpDstFolder, tmpDstFileName, "UTF-8");
            return ToolUtilities.readFile(tmpDstFileName);
        } finally {
            ToolUtilities.deleteFileFolder(tmpDstFolder);
        }
    }

    /**
     * Merges results across cached projects so that each project's first hit comes first, followed
     * by the rest in project order, then trims to countLimit. Example: P1 gives [a1, a2] and P2
     * gives [b1, b2], producing [a1, b1, a2, b2]; with countLimit 3 this becomes [a1, b1, a2]. A
     * countLimit of zero or less returns an empty list.
     */
    public List<ClassNameInfoExt> searchCode(String sKey, boolean searchInJar, int countLimit) {
        List<ClassNameInfoExt> lstRet1 = new ArrayList<ClassNameInfoExt>();
        List<ClassNameInfoExt> lstRet = new ArrayList<ClassNameInfoExt>();
        List<JavaProjectMo> lstPjs = this.getAllProjects();
        for (JavaProjectMo pj : lstPjs) {
            JavaPJBuilder builder = this.getBuilder(pj.getRDN());
            if (builder == null) continue;
            List<ClassNameInfoExt> lstOne = builder.searchCode(sKey, searchInJar, countLimit);
            if (ToolUtilities.isObjectEmpty(lstOne)) continue;
            lstRet1.add(lstOne.get(0));
            lstOne.remove(0);
            lstRet.addAll(lstOne);
        }
        lstRet.addAll(0, lstRet1);
        while (lstRet.size() > countLimit) { // 只保留前 countLimit 个
            lstRet.remove(lstRet.size() - 1);
        }
        return lstRet;
    }

    /**
     * Compiles the given code and adds every produced class file, including nested classes from
     * each compilation result, to the debug package. Each class is written via
     * LvJavac.saveClassFile with the code's RDN and keyed by its dotted name, e.g. compound name
     * {"com","a","B"} becomes "com.a.B".
     */
    public void prepareExtendCode(JavaDebugPkg pkg, JavaCode code) throws Exception {
        JavaPJBuilder builder = this.getBuilder_Force(DNParser.getRDN(code.getPDN()));
        LvJavac.LvCompileResult cRs = builder.compileExtendCode(code);
        Map<String, CompilationResult> rss = cRs.getResults();
        for (Map.Entry<String, CompilationResult> entry : rss.entrySet()) {
            String fileName = entry.getKey();
            CompilationResult rs = entry.getValue();
            ClassFile[] clsFiles = rs.getClassFiles();
            for (ClassFile clsFile : clsFiles) {
                byte[] clsByte = LvJavac.saveClassFile(clsFile, code.getRDN());
                String absClass = LvJavac.compoundChar2String(clsFile.getCompoundName(), ".");
                pkg.addExtClasses(absClass, clsByte);
            }
        }
    }

    /**
     * Builds a class path for debugging in the same process or on this host. The order is the
     * project's jars, then for each transitive dependency its output directory and library jars,
     * then the paths from prepareDstPath(true).
     */
    public JavaDebugPkg prepareLocalDebugPkg(JavaCode code, boolean usePlugin) throws Exception {
        String pjRdn = DNParser.getRDN(code.getPDN());
        JavaPJBuilder builder = this.getBuilder_Force(pjRdn);
        JavaDebugPkg pkg = new JavaDebugPkg();
        pkg.setProjectMo(builder.getProject());
        pkg.setCode(code);
        pkg.setUsePlugin(usePlugin);
        // A non-valid ID marks code not yet saved; its classes exist only in memory and so are
        // compiled into the package.
        if (isTempProject(pjRdn) || !DNParser.isIDValid(code.getID())) { // 临时项目或新建文件对ID进行判断，还未保存到DB
            this.prepareExtendCode(pkg, code); // 临时项目运行调试，需要将新代码识别进入运行包
        }
        File[] myJars = builder.getAllJarPaths();
        if (myJars != null) {
            for (File myJar : myJars) {
                pkg.addClassPath(myJar.getCanonicalPath());
            }
        }
        List<JavaProjectMo> lstAllDep = getAllDependProjects(builder.getProject());
        if (lstAllDep != null) {
            for (JavaProjectMo depPJ : lstAllDep) {
                JavaPJBuilder depBuilder = this.getBuilder_Force(depPJ.getRDN());
                pkg.addClassPath(ToolUtilities.getCanonicalPath(depBuilder.getDstPath()));
                List<File> libJars = depBuilder.getAllJarPaths(false);
                if (libJars != null) {
                    for (File libJar : libJars) {
                        pkg.addClassPath(libJar.getCanonicalPath());
                    }
                }
            }
        }
        List<File> lstPaths = builder.prepareDstPath(true);
        for (File f : lstPaths) {
            pkg.addClassPath(f.getCanonicalPath());
        }
        return pkg;
    }

    /**
     * For a remote agent, local paths are useless, so the whole project, with its jars and
     * dependency projects, is shipped as zip bytes instead of a class path.
     */
    public JavaDebugPkg prepareRemoteDebugPkg(JavaCode code, boolean usePlugin) throws Exception {
        String pjRdn = DNParser.getRDN(code.getPDN());
        JavaPJBuilder builder = this.getBuilder_Force(pjRdn);
        JavaDebugPkg pkg = new JavaDebugPkg();
        pkg.setProjectMo(builder.getProject());
        pkg.setCode(code);
        pkg.setUsePlugin(usePlugin);
        if (isTempProject(pjRdn) || !DNParser.isIDValid(code.getID())) {
            this.prepareExtendCode(pkg, code); // 临时项目运行调试，需要将新代码识别进入运行包
        }
        byte[] jarBin = this.exportProject2BinZip(builder.getProject().getRDN(), true, true);
        pkg.setExtJarBin(jarBin);
        return pkg;
    }

    public RmtLaunchPollerIntf startDebugInServer(JavaCode code, boolean usePlugin) throws Exception {
        return JavaDebugRmtImpl.startDebug_LocalMode(this.prepareLocalDebugPkg(code, usePlugin));
    }

    /**
     * Chooses the debug target. Server-internal agents debug in this process. Agents on the local
     * host get the path-based package because the files are on the same machine. Any other agent
     * gets the zip-based package. The agent call returns a poller, which is given the agent's
     * system info.
     */
    public RmtLaunchPollerIntf startDebug(JavaCode code, String agentInfo, boolean usePlugin) throws Exception {
        if (AgentRuntimeInfo.isServerInternalProcess(agentInfo)) {
            return this.startDebugInServer(code, usePlugin);
        }
        SshAgentCache.SshAgentPair agtPair = SshMasterMgr.getInstance().allocAgent(agentInfo);
        AgentSysInfo agtSys = agtPair.getAgentIntf().getAgentSysInfo();
        JavaDebugPkg pkg = null;
        if (agtPair.getAgent().isLocalHost()) {
            pkg = this.prepareLocalDebugPkg(code, usePlugin);
        } else {
            pkg = this.prepareRemoteDebugPkg(code, usePlugin);
        }
        RmtLaunchPollerIntf dbg = (RmtLaunchPollerIntf) agtPair.getAgentIntf().remoteCallFunction("debugJava_LocalMode", pkg);
        dbg.setRunEnvInfo(agtSys);
        return dbg;
    }
}
