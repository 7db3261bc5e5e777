/*
 * Singleton facade over MDMgrConn for managed-object storage: fetching, creating, updating,
 * deleting, moving and counting objects, plus helpers for models, enums, folders and DTO
 * conversion. Most public methods open their own connection through getMoMgr, do one unit of work,
 * commit or roll back where they write, and release the connection in a finally block. Overloads
 * that take an MDMgrConn leave commit and release to the caller. The getMo family replaces
 * attachment attributes with BriefAttachObject before returning. Tree helpers walk parents upward
 * through getMo(getPDN()) or gather subtrees downward, and several queries widen one class name to
 * its inheriting classes before merging the per-class results.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.GlobalUniqueryIndex;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.model.ModelMgr;
import com.telrito.ms.cmn.MoDto;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.Relation_Folder2Mo;

public class BaseMgr {
    /**
     * Default separator that getFullPath puts between names and getParentPath splits on; it is two
     * characters, and lastIndexOf finds where the last pair starts.
     */
    public static final String PATH_SEPARATOR = "//";

    /**
     * Protected, so outside code obtains the object through getInstance while subclasses can still
     * construct it.
     */
    protected BaseMgr() {
    }



    /**
     * Lazily created shared instance, read and set by getInstance; protected, so subclasses can
     * also reach it.
     */
    protected static BaseMgr _instance = null;

    /**
     * Synchronized, so concurrent first calls create only one BaseMgr; later calls return the
     * cached instance.
     */
    public static synchronized BaseMgr getInstance() {
        if (_instance == null)
            _instance = new BaseMgr();
        return _instance;
    }




    /**
     * Calls LoadingMgr.addLoading before building each connection; callers hand the result back to
     * releaseMoMgr in a finally block.
     */
    public MDMgrConn getMoMgr() throws McValidationException {
        LoadingMgr.addLoading();
        return new MDMgrConn();
    }

    /**
     * Accepts null, so finally blocks can call it even when getMoMgr threw before the variable was
     * assigned.
     */
    public void releaseMoMgr(MDMgrConn moMgr) {
        if (moMgr != null) {
            moMgr.close();
        }
    }

    /**
     * Commits the connection's pending writes and does nothing for null; the write methods call it
     * after their last change.
     */
    public void autoCommit(MDMgrConn moMgr) throws McException {
        if (moMgr != null) {
            moMgr.commit();
        }
    }

    /**
     * Discards the connection's uncommitted writes and does nothing for null; catch blocks call it
     * before rethrowing.
     */
    public void autoRollback(MDMgrConn moMgr) throws McException {
        if (moMgr != null) {
            moMgr.rollback();
        }
    }




    /**
     * Loads the object with getMOWithRef and replaces each AttachObject attribute with a
     * BriefAttachObject marked unchanged. An empty srdn returns null. Any exception during the
     * load, including the one thrown when the object is absent and mo is null, is caught and also
     * gives null, so a null result covers both absence and failure.
     */
    public ManagedData getMo(String srdn) throws McValidationException,
            McException {
        if (ToolUtilities.isStringEmpty(srdn)) {
            return null;
        }


        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            ManagedData mo = moMgr.getMOWithRef(srdn);

            // attachments are replaced by their brief form
            Map<String, AttributeType> attrTypes = mo.getAttributeNameTypes();
            for (Map.Entry<String, AttributeType> entry : attrTypes.entrySet()) {
                String attrName = entry.getKey();
                AttributeType attrType = entry.getValue();
                try {
                    // The type is matched by comparing simple class name strings, so only
                    // attributes declared exactly as AttachObject are converted.
                    if (attrType.getClassType().equals(AttachObject.class.getSimpleName())) {
                        AttachObject btry = (AttachObject) mo.getAttribute(attrName).getValue();
                        btry = new BriefAttachObject(btry);
                        // Cleared, so the substitution itself does not count as an edit of this
                        // attribute when the object is saved later.
                        btry.setChanged(false);
                        mo.setAttribute(attrName, btry);

                    }
                } catch (McValidationException exp) {
                    // A failing attribute is printed and skipped, and the remaining attributes are
                    // still converted.
                    exp.printStackTrace();
                }
            }

            return mo;
        } catch (Exception err) {
            return null;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Same attachment conversion as getMo, but with no catch-all: a load failure reaches the
     * caller instead of becoming null. Only an empty srdn gives null.
     */
    public ManagedData getMo_WithError(String srdn) throws McValidationException,
            McException {
        if (ToolUtilities.isStringEmpty(srdn)) {
            return null;
        }


        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            ManagedData mo = moMgr.getMOWithRef(srdn);

            Map<String, AttributeType> attrTypes = mo.getAttributeNameTypes();
            for (Map.Entry<String, AttributeType> entry : attrTypes.entrySet()) {
                String attrName = entry.getKey();
                AttributeType attrType = entry.getValue();
                try {
                    if (attrType.getClassType().equals(AttachObject.class.getSimpleName())) {
                        AttachObject btry = (AttachObject) mo.getAttribute(attrName).getValue();
                        btry = new BriefAttachObject(btry);
                        btry.setChanged(false);
                        mo.setAttribute(attrName, btry);
                    }
                } catch (McValidationException exp) {
                    exp.printStackTrace();
                }
            }

            return mo;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Like getMo, but loads with getMO instead of getMOWithRef; failures again come back as null.
     */
    public ManagedData getMo_WithoutRef(String srdn) throws McValidationException,
            McException {
        if (ToolUtilities.isStringEmpty(srdn)) {
            return null;
        }


        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            ManagedData mo = moMgr.getMO(srdn);

            Map<String, AttributeType> attrTypes = mo.getAttributeNameTypes();
            for (Map.Entry<String, AttributeType> entry : attrTypes.entrySet()) {
                String attrName = entry.getKey();
                AttributeType attrType = entry.getValue();
                try {
                    if (attrType.getClassType().equals(AttachObject.class.getSimpleName())) {
                        AttachObject btry = (AttachObject) mo.getAttribute(attrName).getValue();
                        btry = new BriefAttachObject(btry);
                        btry.setChanged(false);
                        mo.setAttribute(attrName, btry);
                    }
                } catch (McValidationException exp) {
                    exp.printStackTrace();
                }
            }

            return mo;
        } catch (Exception err) {
            return null;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Builds an MDMgrConn directly instead of using getMoMgr, so LoadingMgr.addLoading is not
     * called here; any failure is rethrown as an unchecked exception.
     */
    public boolean isMoExist(String rdn) {
        MDMgrConn moMgr = null;
        try {
            moMgr = new MDMgrConn();
            return moMgr.isExistsMO(rdn);
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        } finally {
            if (moMgr != null)
                moMgr.close();
        }
    }

    /**
     * Looks the object up first and treats a failed lookup as absent. A Model is removed through
     * the model manager by its RDN; any other object is removed with deleteMO. Returns the deleted
     * object, or null when nothing was found, in which case nothing is committed. A failure during
     * deletion rolls back and is wrapped in McException.
     */
    public ManagedData deleteMo(String srdn) throws McException {
        MDMgrConn trans = getMoMgr();
        try {
            ManagedData mo = null;
            try {
                mo = trans.getMO(srdn);
            } catch (Throwable e) {
            }
            if (mo != null) {
                if (mo instanceof Model) {
                    trans.getModelMgr().deleteModel(mo.getRDN());
                } else {
                    trans.deleteMO(srdn);
                }
                autoCommit(trans);
            }
            return mo;
        } catch (Throwable err) {
            autoRollback(trans);
            throw new McException(err);
        } finally {
            releaseMoMgr(trans);
        }
    }

    /**
     * Runs on the caller's connection: it deletes every object of className matching nv and
     * returns their RDNs, but does not commit. On McException it rolls the whole connection back
     * before rethrowing, which also discards the caller's earlier uncommitted writes.
     */
    public List<String> deleteMos(MDMgrConn conn, String className, NameValuePair nv) throws McException {
        try {
            List<String> RDNs = conn.getDNList(className, nv);
            for (String rdn : RDNs) {
                conn.deleteMO(rdn);
            }
            return RDNs;
        } catch (McException e) {
            conn.rollback();
            throw e;
        }
    }


    /**
     * Expands a short RDN to its full DN; getNamedMo and the getAllChild methods do the same
     * before they build PDN filters.
     */
    public String getDN(String srdn) throws McException {
        MDMgrConn trans = getMoMgr();
        try {
            return trans.getDN(srdn);
        } finally {
            releaseMoMgr(trans);
        }
    }

    /**
     * Updates, commits, then re-reads with references, so the caller gets the stored state. Any
     * failure rolls back and is rethrown with a localized message wrapping the cause.
     */
    public ManagedData updateMo(ManagedData mo) throws Exception {
        MDMgrConn momgr = getMoMgr();
        try {
            momgr.updateMO(mo);
            autoCommit(momgr);
            return momgr.getMOWithRef(mo.getRDN());
        } catch (Exception exp) {
            autoRollback(momgr);
            throw new Exception(SrvRes.getString("Failed to save data, please check name or other property"), exp);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Variant managed by the caller: no commit, rollback or release, so the returned object shows
     * the uncommitted state on conn.
     */
    public ManagedData updateMo(MDMgrConn conn, ManagedData mo) throws Exception {
        conn.updateMO(mo);
        return conn.getMOWithRef(mo.getRDN());
    }

    public ManagedData createMo(ManagedData mo) throws Exception {
        return createMo(mo, false);
    }

    /**
     * ignoreVersion switches versioning off on this connection only. After the commit, the object
     * is re-read by the RDN the store assigned to it.
     */
    public ManagedData createMo(ManagedData mo, boolean ignoreVersion) throws Exception {
        MDMgrConn momgr = getMoMgr();

        if (ignoreVersion) {
            momgr.setVersionEnable(false);
        }
        try {
            ManagedData newMo = momgr.createMO(mo);
            autoCommit(momgr);
            return momgr.getMOWithRef(newMo.getRDN());
        } catch (Exception exp) {
            autoRollback(momgr);
            throw new Exception(SrvRes.getString("Failed to save data, please check name or other property"), exp);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Passes true as createMO's second argument and returns the created object directly, without
     * re-reading it after the commit.
     */
    public ManagedData createSimpleMo_WithoutCheck(ManagedData mo) throws Exception {
        MDMgrConn momgr = getMoMgr();
        try {
            ManagedData newMo = momgr.createMO(mo, true);
            autoCommit(momgr);
            return newMo;
        } catch (Exception exp) {
            autoRollback(momgr);
            throw new Exception(SrvRes.getString("Failed to save data, please check name or other property"), exp);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public boolean isNamedMoExist(String sClassName, String sPDN, String name) throws McException {
        ManagedData exist = getNamedMo(sClassName, sPDN, name);
        if (exist != null) {
            return true;
        }
        return false;
    }

    /**
     * With an empty sPDN, matches by name alone. Otherwise sPDN is first expanded to a full DN and
     * ANDed with the name as an exact PDN match, so only direct children qualify. When several
     * objects match, the first returned is used.
     */
    public ManagedData getNamedMo(String sClassName, String sPDN, String name) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            NameValuePair nv = new NameValuePair("name", name);
            if (!ToolUtilities.isStringEmpty(sPDN)) {
                sPDN = momgr.getDN(sPDN);
                NameValuePair nvPDN = new NameValuePair("PDN", sPDN);
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nv, nvPDN});
            }

            List<ManagedData> lstData = momgr.getMOList(sClassName, nv);
            if (ToolUtilities.isObjectEmpty(lstData)) {
                return null;
            }
            return lstData.get(0);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Insert or update by name under mo's PDN; the child query reads at most one match (start 0,
     * count 1). With no match, mo is created. Otherwise the stored object is cloned, mo takes its
     * ID and model, mo's attributes overwrite the clone's, and the merged clone is updated and
     * re-read. Example: stored {name, desc, owner} and incoming {name, desc2} produce {name,
     * desc2, owner} under the stored ID.
     */
    public NamedMO saveNamedMo(NamedMO mo, boolean ignoreVersion) throws Exception {
        MDMgrConn momgr = getMoMgr();
        try {
            momgr.setVersionEnable(!ignoreVersion);
            NameValuePair nv = new NameValuePair("name", mo
                    .getName());
            List<ManagedData> lstData = momgr.getChildMOList(mo.getPDN(), mo
                    .getClassName(), nv, null, 0, 1, null, null);

            NamedMO newMo = null;
            if (ToolUtilities.isObjectEmpty(lstData)) {
                newMo = (NamedMO) momgr.createMO(mo);
            } else {
                // Cloned, so the merge edits a copy and not the instance the query returned.
                NamedMO oldMo = (NamedMO) lstData.get(0).clone();
                mo.setID(oldMo.getID());
                mo.setModel(oldMo.getModelRDN());
                oldMo.getAttributeMap().putAll(mo.getAttributeMap());
                oldMo.update(mo, 0);
                momgr.updateMO(oldMo);
                newMo = (NamedMO) momgr.getMOWithRef(oldMo.getRDN());
            }
            // One commit covers either branch; on failure the catch rolls back and rethrows the
            // original exception unwrapped.
            autoCommit(momgr);
            return newMo;
        } catch (Exception exp) {
            autoRollback(momgr);
            throw exp;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Counts direct children by listing their DNs; any failure, including one from getMoMgr,
     * reports 0.
     */
    public int getChildCount(String sPDN) {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            List lstChild = momgr.getChildDNList(sPDN, false);
            return lstChild.size();
        } catch (Exception exp) {
            return 0;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Counts children of pdn whose stored class name comes from moClass and that match nvQuer. A
     * failure inside the try gives 0, but a getMoMgr failure propagates because that call sits
     * before the try.
     */
    public int getChildCount(String pdn, Class moClass, NameValuePair nvQuer)
            throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            return momgr.getChildCount(pdn, MDUtil.getClassNameForMo(moClass), nvQuer, false, null, null);
        } catch (Exception exp) {
            return 0;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Here getMoMgr is inside the try, so connection failures also come back as 0.
     */
    public int getMOListCount(String className, NameValuePair<?> nvQuer, boolean distinct)
            throws McException {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            return momgr.getMOListCount(className, nvQuer, distinct);
        } catch (Exception exp) {
            return 0;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Returns null rather than an empty list on failure, so callers need a null check.
     */
    public List<String> getChildDNs(String sPDN) {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            List lstChild = momgr.getChildDNList(sPDN, false);
            return lstChild;
        } catch (Exception exp) {
            return null;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public List<ManagedData> getChildMos(String sPDN) {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            List<ManagedData> lstChild = momgr.getChildMOList(sPDN, false);
            return lstChild;
        } catch (Exception exp) {
            return null;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Paged DN query; start and count go to the connection unchanged.
     */
    public List<String> getDnList(String className
            , NameValuePair nv
            , OrderByPair orderBy
            , int start
            , int count) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            List<String> list = momgr.getDNList(className, nv, orderBy, start, count);
            return list;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public List<ManagedData> getChildMos(String RDN
            , String className
            , NameValuePair nv
            , OrderByPair orderBy
            , int start
            , int count) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            List<ManagedData> list = momgr.getChildMOList(RDN, className, nv, orderBy, start, count, null, null);
            return list;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Paged query that does not include inheriting classes. Failures are rethrown as unchecked
     * exceptions, unlike the count methods above, which return 0.
     */
    public List<ManagedData> getMOList(String className
            , NameValuePair<?> nv
            , OrderByPair orderBy
            , int start
            , int count) {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            List<ManagedData> list = momgr.getMOList(className, nv, orderBy, false, start, count, null, null);
            return list;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        } finally {
            releaseMoMgr(momgr);
        }
    }





    /**
     * Varargs shortcut to the collection overload; it matches descendants at any depth.
     */
    public List<ManagedData> getAllChildMos(String sPDN, String... classes) {
        return getAllChildMos(sPDN, Arrays.asList(classes));
    }

    public String getFullParentPath(ManagedData mo, String sRootName)
            throws McValidationException, McException {
        return getFullParentPath(mo, sRootName, PATH_SEPARATOR);
    }

    public String getFullPath(ManagedData mo, String sRootName)
            throws McValidationException, McException {
        return getFullPath(mo, sRootName, PATH_SEPARATOR);
    }

    /**
     * Drops the last segment only when the full path ends with the object's own name. Example:
     * A//B//C for object C gives A//B. If the walk stopped at sRootName and produced an empty
     * path, that empty result comes back as it is.
     */
    public String getFullParentPath(ManagedData mo, String sRootName, String separator) throws McValidationException, McException {
        String sPath = getFullPath(mo, sRootName, separator);
        if (sPath.endsWith(mo.getName())) {
            return getParentPath(sPath, separator);
        }
        return sPath;
    }

    /**
     * Cuts at the last separator. Example: A//B//C with // gives A//B; a path with no separator
     * gives the empty string.
     */
    public static String getParentPath(String sFullPath, String separator) {
        int iPos = sFullPath.lastIndexOf(separator);
        if (iPos < 0)
            return "";
        return sFullPath.substring(0, iPos);
    }

    /**
     * Builds the path recursively, prepending each ancestor's name fetched through getMo, until it
     * reaches null or RootMD. An object whose name equals sRootName ends the walk and is left out.
     * Example: R > X > Y gives X//Y with sRootName R, and R//X//Y with an empty sRootName. A
     * parent that getMo cannot load ends the walk as if the root had been reached.
     */
    public String getFullPath(ManagedData mo, String sRootName, String separator)
            throws McValidationException, McException {
        if (mo != null && !mo.equals(RootMD.getInstance())) {
            String sPath = ToolUtilities.getString(mo.getName(), "");
            if (!ToolUtilities.isStringEmpty(sRootName) && sRootName.equals(sPath)) {
                return "";
            }
            ManagedData pMo = getMo(mo.getPDN());
            String sPPath = getFullPath(pMo, sRootName, separator);
            if (ToolUtilities.isStringEmpty(sPPath)) {
                return sPath;
            }
            return sPPath + separator + sPath;
        }
        return "";
    }

    /**
     * Walks upward through getMo until it finds an object whose class name equals pClassName; the
     * starting object itself can match. Returns null if RootMD or an unloadable parent comes
     * first.
     */
    public ManagedData getParentMo(ManagedData mo, String pClassName)
            throws McValidationException, McException {
        if (mo != null && !mo.equals(RootMD.getInstance())) {
            if (ToolUtilities.isStringEqual(mo.getClassName(), pClassName)) {
                return mo;
            }
            ManagedData pMo = getMo(mo.getPDN());
            return getParentMo(pMo, pClassName);
        }
        return null;
    }

    /**
     * Typed variant that compares against the stored class name derived from pClass; the cast to T
     * is unchecked.
     */
    public <T> T getParentMo(ManagedData mo, Class<T> pClass) throws McValidationException,
            McException {
        if (mo != null && !mo.equals(RootMD.getInstance())) {
            if (ToolUtilities.isStringEqual(mo.getClassName(), MDUtil.getClassNameForMo(pClass))) {
                return (T) mo;
            }
            ManagedData pMo = getMo(mo.getPDN());
            return getParentMo(pMo, pClass);
        }
        return null;
    }


    /**
     * sPDN is expanded to a full DN, so the getPdnNv filter, which covers all depths, is built on
     * it. Results are appended class by class in the collection's order, and any failure gives
     * null.
     */
    public List<ManagedData> getAllChildMos(String sPDN, Collection<String> sClass) {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            sPDN = momgr.getDN(sPDN);
            List<ManagedData> lstRet = new ArrayList<ManagedData>();
            NameValuePair nvTotal = BaseMgr.getPdnNv(sPDN, true);
            for (String classN : sClass) {
                List<ManagedData> lstOne = momgr.getMOList(classN, nvTotal);
                if (!ToolUtilities.isObjectEmpty(lstOne)) {
                    lstRet.addAll(lstOne);
                }
            }
            return lstRet;
        } catch (Exception exp) {
            return null;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Same traversal as getAllChildMos, but collects DNs instead of objects.
     */
    public List<String> getAllChildDNs(String sPDN, Collection<String> sClass) {
        MDMgrConn momgr = null;
        try {
            momgr = getMoMgr();
            sPDN = momgr.getDN(sPDN);
            List<String> lstRet = new ArrayList<String>();
            NameValuePair nvTotal = BaseMgr.getPdnNv(sPDN, true);
            for (String classN : sClass) {
                List<String> lstOne = momgr.getDNList(classN, nvTotal);
                if (!ToolUtilities.isObjectEmpty(lstOne)) {
                    lstRet.addAll(lstOne);
                }
            }
            return lstRet;
        } catch (Exception exp) {
            return null;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Returns mo itself when it is null, when it has no attribute types, or when byte data is kept
     * and extends are needed; otherwise it edits a clone, so the caller's object is left
     * unchanged. Example: ignoreByteData false with isNeedExtends false still clones and converts
     * attachments to brief form, but keeps byte arrays.
     */
    public static ManagedData getSimpleMoData(ManagedData mo, boolean ignoreByteData, boolean isNeedExtends) {
        if (mo == null) {
            return mo;
        }
        Map<String, AttributeType> attrTypes = mo.getAttributeNameTypes();
        if (attrTypes == null || attrTypes.isEmpty()) {
            return mo;
        }
        if (!ignoreByteData && isNeedExtends) {
            return mo;
        }

        // The loop below uses the type map read from the original object but changes only the
        // clone.
        mo = (ManagedData) mo.clone();
        for (Map.Entry<String, AttributeType> entry : attrTypes.entrySet()) {
            String attrName = entry.getKey();
            AttributeType attrType = entry.getValue();
            try {
                // byte data is replaced by its length as text
                if (ignoreByteData && attrType.getClassType().equals(
                        ByteArray.class.getSimpleName())) {
                    ByteArray btry = (ByteArray) mo.getAttribute(attrName).getValue();
                    // Example: a 2048-byte value becomes the bytes of the text 2048; a null value
                    // becomes the text 0.
                    String sSize = (btry == null ? 0 : btry.length()) + "";
                    mo.setAttribute(attrName, sSize.getBytes());
                }
                if (attrType.getClassType().equals(AttachObject.class.getSimpleName())) {
                    AttachObject btry = (AttachObject) mo.getAttribute(attrName).getValue();
                    btry = new BriefAttachObject(btry);
                    btry.setChanged(false);
                    mo.setAttribute(attrName, btry);
                }
            } catch (McValidationException exp) {
                // Unlike getMo, a failing attribute here stops the whole conversion with an
                // unchecked exception.
                throw new RuntimeException(exp);
            }
        }
        return mo;
    }

    /**
     * Reads through getMo, so attachment values come back in brief form; returns null when the
     * object cannot be loaded.
     */
    public MOFMOAttribute getMoAttrValue(String srdn, String attrName)
            throws McValidationException, McException {
        ManagedData mo = getMo(srdn);
        if (mo == null)
            return null;
        return mo.getAttribute(attrName);
    }

    /**
     * Fetches the attachment from the connection directly rather than in brief form; any failure
     * gives null.
     */
    public AttachObject getMoAttachObject(String srdn, String attrName)
            throws McValidationException, McException {
        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            return moMgr.getAttachObject(srdn, attrName);
        } catch (Exception err) {
            return null;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Returns rootMo when one is given. Otherwise it looks up the stored system objects of clazz
     * and creates one from clazz's no-arg constructor when there are none. Synchronized, so two
     * callers on this instance cannot both see an empty list and each create a root.
     */
    public synchronized ManagedData getOrCreateRoot(ManagedData rootMo, Class clazz) throws McValidationException, McException, InstantiationException, IllegalAccessException {
        if (rootMo == null) {
            MDMgrConn moMgr = getMoMgr();
            try {
                List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(clazz));
                if (lstRoot == null || lstRoot.isEmpty()) {
                    rootMo = (ManagedData) clazz.newInstance();
                    rootMo = moMgr.createMO(rootMo);
                } else {
                    // only one root is kept, surplus ones are deleted
                    while (lstRoot.size() > 1) {
                        // Deletes from the front, so the last element of the list survives.
                        // Example: roots a, b, c lose a and b, and c is returned.
                        ManagedData dirtyRoot = (ManagedData) lstRoot.remove(0);
                        moMgr.deleteMO(dirtyRoot);
                    }
                    rootMo = (ManagedData) lstRoot.get(0);
                }
                autoCommit(moMgr);
            } finally {
                releaseMoMgr(moMgr);
            }
        }
        return rootMo;
    }


    /**
     * With a null cachedModel, loads the models named after modelClass's simple name and takes the
     * first; an empty result throws an index exception. A non-null cachedModel is returned with no
     * lookup.
     */
    public Model getSystemModel(Model cachedModel, Class modelClass) throws
            McException {
        if (cachedModel == null) {
            MDMgrConn moMgr = getMoMgr();
            try {
                List<Model> lstModle = moMgr.getModelMgr().getAllModelsByName(modelClass.getSimpleName(), new TreeSet<String>());
                cachedModel = lstModle.get(0);
            } finally {
                releaseMoMgr(moMgr);
            }
        }
        return cachedModel;
    }

    /**
     * Maps a full class name to its model RDN, then loads that model. An empty RDN or any
     * McException gives null; other throwables propagate.
     */
    public Model getModelByClassName(String sFullClassName) throws McValidationException {
        MDMgrConn momgr = getMoMgr();
        try {
            String sModelID = momgr.getRDNFromClassPath(sFullClassName);
            if (ToolUtilities.isStringEmpty(sModelID)) {
                return null;
            }
            return (Model) momgr.getMO(sModelID);
        } catch (McException exp) {
            return null;
        } catch (Throwable t) {
            throw t;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Returns the list exactly as the model manager provides it; getModelAttrList is the variant
     * that clones each Attribute.
     */
    public List<Attribute> getModelAttrList_NoClone(String sModelRDN) throws McValidationException, McException {
        MDMgrConn momgr = getMoMgr();
        try {
            return momgr.getModelMgr().getModelAttrList(momgr, sModelRDN);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Clones each Attribute after the connection is released, so callers can edit the copies; a
     * null list gives an empty one.
     */
    public List<Attribute> getModelAttrList(String sModelRDN) throws McValidationException, McException {
        List<Attribute> lstRet = new ArrayList<Attribute>();
        List<Attribute> lstAttr = null;
        MDMgrConn momgr = getMoMgr();
        try {
            lstAttr = momgr.getModelMgr().getModelAttrList(momgr, sModelRDN);
        } finally {
            releaseMoMgr(momgr);
        }
        if (lstAttr != null) {
            for (Attribute attr : lstAttr) {
                lstRet.add((Attribute) attr.clone());
            }
        }
        return lstRet;
    }


    /**
     * Resolves clazz to its stored class name and delegates; the cast to T is unchecked.
     */
    public <T> T newMoByClass(Class<T> clazz) throws McException {
        return (T) newMoByClassName(MDUtil.getClassNameForMo(clazz));
    }

    public MDBase newMoByClassName(String sFullClassName) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            return (MDBase) momgr.getModelMgr().newMOInstanceByClassName(sFullClassName);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Opens one connection to load the model; the Model overload then opens a second connection
     * for instantiation.
     */
    public MDBase newMoByModel(String sModelRDN) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            Model model = (Model) momgr.getMO(sModelRDN);
            return newMoByModel(model);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Instantiates by the model's table name rather than by its class name.
     */
    public MDBase newMoByModel(Model model) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            return (MDBase) momgr.getModelMgr().newMOInstanceByTableName(model.getTableName());
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Deletes and commits before firing PIM_DELETED, so listeners hear of the change only after it
     * is stored; a failure rolls back and sends no event.
     */
    public void deleteModel(Model model) throws Exception {
        MDMgrConn momgr = getMoMgr();
        try {
            momgr.getModelMgr().deleteModel(model);
            autoCommit(momgr);
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_DELETED, new Object[]{model.getRDN()});
        } catch (Exception exp) {
            autoRollback(momgr);
            throw exp;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Resubmits the model's current attributes, cloned and in their stored order, with a null
     * delete list, then commits and re-reads the model.
     */
    public Model updateModel(Model model) throws Exception {
        MDMgrConn momgr = getMoMgr();
        try {
            List<Attribute> attributeList = momgr.getModelMgr().getModelAttrList(momgr, model);
            List<Attribute> attributes = new ArrayList<Attribute>();
            List<String> ordreList = new ArrayList<String>(attributeList.size());
            for (Attribute attr : attributeList) {
                ordreList.add(attr.getName());
                attributes.add((Attribute) attr.clone());
            }
            momgr.getModelMgr().updateModelAttribute(model, attributes, null, ordreList);
            autoCommit(momgr);
            Model newModel = (Model) momgr.getMO(model.getRDN());
            return newModel;
        } catch (Exception exp) {
            autoRollback(momgr);
            throw exp;
        } finally {
            releaseMoMgr(momgr);
        }
    }


    /**
     * Transactional wrapper around the four-argument overload: it commits, then fires PIM_MODIFIED
     * with the updated model's RDN; on failure it rolls back without notifying.
     */
    public Model updateModelAttribute(Model model, List<Attribute> attributeList, ModelFixAttrGetter fixAttrGetter) throws Exception {
        MDMgrConn conn = getMoMgr();
        try {
            model = updateModelAttribute(conn, model, attributeList, fixAttrGetter);

            autoCommit(conn);
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_MODIFIED, new Object[]{model.getRDN()});
            return model;
        } catch (Exception exp) {
            autoRollback(conn);
            throw exp;
        } finally {
            releaseMoMgr(conn);
        }

    }

    /**
     * Lets callers protect attributes from deletion; updateModelAttribute calls isAttrFixed with
     * the name of each stored attribute missing from the new list.
     */
    public static interface ModelFixAttrGetter {
        boolean isAttrFixed(String attrName);

        Set<String> getFixedAttr();
    }

    /**
     * Reads the stored attributes through getModelAttrList, which uses its own connection, and
     * compares them with attributeList by RDN to build the delete list. It then passes the new
     * list, the deletions and the order by name to the model manager on the caller's connection
     * without committing. Example: stored a, b, c and new a, c mark b for deletion unless b is
     * system core or fixed; the order becomes a, c.
     */
    public Model updateModelAttribute(MDMgrConn trans, Model model, List<Attribute> attributeList, ModelFixAttrGetter fixAttrGetter) throws Exception {
        List<String> delAttrs = new LinkedList<String>();
        List<Attribute> oldAttrs = this.getModelAttrList(model.getRDN());
        Iterator<Attribute> itOld = oldAttrs.iterator();
        // old attributes missing from the new list are deleted unless system core or fixed
        while (itOld.hasNext()) {
            Attribute oldAttr = itOld.next();
            boolean blFound = false;
            Iterator<Attribute> itNew = attributeList.iterator();
            // Labelled, so the break leaves only the inner scan. Matching is by RDN, so an
            // attribute whose name changed but whose RDN is the same is kept.
            il:
            while (itNew.hasNext()) {
                Attribute newAttr = itNew.next();
                if (ToolUtilities.compareString(newAttr.getRDN(),
                        oldAttr.getRDN()) == 0) {
                    blFound = true;
                    break il;
                }
            }
            if (!blFound && !oldAttr.isSystemCore() && !(fixAttrGetter != null && fixAttrGetter.isAttrFixed(oldAttr.getName()))) {
                delAttrs.add(oldAttr.getRDN());
            }
        }
        List<String> ordreList = new ArrayList<String>(attributeList.size());
        for (Attribute attr : attributeList) {
            ordreList.add(attr.getName());
        }
        trans.getModelMgr().updateModelAttribute(model, attributeList, delAttrs, ordreList);
        Model newModel = (Model) trans.getMO(model.getRDN());
        return newModel;

    }

    /**
     * Two-step lookup: the unique index gives the source RDN, then getMo loads that object in
     * brief form.
     */
    public ManagedData queryUniqMo(String sAttr, String value) throws McException, IOException {
        String sRDN = queryUniqMoRDN(sAttr, value);
        if (ToolUtilities.isStringEmpty(sRDN)) {
            return null;
        }
        return getMo(sRDN);
    }

    /**
     * Searches the GlobalUniqueryIndex objects under the root where queryType equals sAttr AND
     * value equals value, reads at most one hit, and returns the RDN it points to, or null when
     * nothing matches.
     */
    public String queryUniqMoRDN(MDMgrConn moMgr, String sAttr, String value) throws McException, IOException {
        String className = new GlobalUniqueryIndex().getClassName();
        List<NameValuePair> nvs = new ArrayList<NameValuePair>();
        nvs.add(new NameValuePair("queryType", sAttr));
        nvs.add(new NameValuePair("value", value));
        AndOPNameValue nv = new AndOPNameValue(nvs);

        List<ManagedData> lstData = moMgr.getChildMOList(RootMD.getInstance().getDN(), className, nv, null, 0, 1, null, null);
        if (ToolUtilities.isCollectionEmpty(lstData)) {
            return null;
        }
        GlobalUniqueryIndex gIndex = (GlobalUniqueryIndex) lstData.get(0);
        return gIndex.getSourceRDN();
    }

    public String queryUniqMoRDN(String sAttr, String value) throws McException, IOException {
        MDMgrConn moMgr = getMoMgr();
        try {
            return queryUniqMoRDN(moMgr, sAttr, value);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public List<MDEnum> getAllEnum() throws McException {
        MDMgrConn moMgr = getMoMgr();
        try {
            return moMgr.getModelMgr().getAllEnums();
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public MDEnum getEnumByName(String sEnumName) throws McException {
        MDMgrConn moMgr = getMoMgr();
        try {
            return moMgr.getModelMgr().getEnumByName(sEnumName);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Loads through getMo, so an unknown RDN gives null rather than an exception.
     */
    public MDEnum getEnumByRDN(String sEnumID) throws McException {
        return (MDEnum) getMo(sEnumID);
    }

    /**
     * Insert or update by enum name. A new name gets ID -1, is created and committed, and then
     * ENUM_CREATE fires. For an existing name, the stored ID and system-core flag are copied onto
     * enum1 before the update, so the caller cannot change either; the update is re-read,
     * committed, and announced with ENUM_UPDATE.
     */
    public MDEnum saveEnum(MDEnum enum1, boolean ignoreVersion) throws McException {
        MDMgrConn moMgr = getMoMgr();
        moMgr.setVersionEnable(!ignoreVersion);
        try {
            MDEnum oldEnum = moMgr.getModelMgr().getEnumByName(enum1.getName());
            if (oldEnum == null) {
                enum1.setID(-1L);
                enum1 = (MDEnum) moMgr.createMO(enum1);
                autoCommit(moMgr);
                EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENUM_CREATE, new Object[]{enum1});
            } else {
                // Example: stored ID 5 with incoming ID 7 throws the duplicate-name error;
                // incoming ID -1 or 5 goes ahead as an update of record 5.
                if (enum1.getID() != -1L && oldEnum.getID() != enum1.getID()) {
                    throw new McException(SrvRes.getString("Duplicate name with other enum"));
                }
                enum1.setID(oldEnum.getID());
                enum1.setSystemCore(oldEnum.isSystemCore());
                moMgr.updateMO(enum1);
                enum1 = (MDEnum) moMgr.getMO(enum1.getRDN());
                autoCommit(moMgr);
                // collect the models whose attributes use this enum
                Collection<Attribute> attrs = moMgr.getModelMgr().getAllAttrs();
                Set<String> modelRDNs = new TreeSet<String>();
                for (Attribute attr : attrs) {
                    if (attr.isEnum() && attr.getEnum().equals(enum1.getRDN())) {
                        // The RDN taken from each matching attribute's PDN is collected as an
                        // affected model; the TreeSet removes duplicates and sorts the entries.
                        modelRDNs.add(DNParser.getRDN(attr.getPDN()));
                    }
                }
                // The event payload carries the re-read enum and the sorted set of affected model
                // RDNs.
                EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENUM_UPDATE, new Object[]{enum1, modelRDNs});
            }
            return enum1;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * System-core enums are refused before any connection is opened. The affected models are
     * gathered and ENUM_DELETE fires before the delete runs. deleteMo then works on its own
     * connection and commit, separate from moMgr.
     */
    public void deleteEnum(MDEnum enum1, boolean ignoreVersion) throws Exception {
        if (enum1.isSystemCore()) {
            throw new Exception(SrvRes.getString("Denied to delete system enum"));
        }
        MDMgrConn moMgr = getMoMgr();
        moMgr.setVersionEnable(!ignoreVersion);
        try {
            Collection<Attribute> attrs = moMgr.getModelMgr().getAllAttrs();
            Set<String> modelRDNs = new TreeSet<String>();
            for (Attribute attr : attrs) {
                if (attr.isEnum() && attr.getEnum().equals(enum1.getRDN())) {
                    modelRDNs.add(DNParser.getRDN(attr.getPDN()));
                }
            }
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENUM_DELETE, new Object[]{enum1, modelRDNs});
            this.deleteMo(enum1.getRDN());
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public Model getModelByMO(ManagedData mo) throws McException {
        if (mo == null) {
            return null;
        }
        return getModelByMO(mo.getRDN());
    }

    /**
     * Resolves the model RDN, then loads the model through getMo; gives null for an empty RDN or a
     * failed load.
     */
    public Model getModelByMO(String sMoRDN) throws McException {
        String modelRDN = getModelRDNByMO(sMoRDN);
        if (ToolUtilities.isStringEmpty(modelRDN)) {
            return null;
        } else {
            return (Model) getMo(modelRDN);
        }
    }

    public String getModelRDNByMO(ManagedData mo) throws McValidationException {
        if (mo == null) {
            return null;
        }
        return getModelRDNByMO(mo.getRDN());
    }

    /**
     * An McException from the lookup becomes null, so callers cannot tell an unknown object from a
     * failed query.
     */
    public String getModelRDNByMO(String sMoRDN) throws McValidationException {
        MDMgrConn momgr = getMoMgr();
        try {
            return momgr.getModelMgr().getModelIDByDataID(sMoRDN);
        } catch (McException exp) {
            return null;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Chains two lookups, model RDN and then class name, each on its own connection.
     */
    public String getFullClassNameByMoData(ManagedData mo) throws McValidationException, McException {
        return getFullClassNameByModel(getModelRDNByMO(mo));
    }

    public String getModelRDNByClassName(String sFullClassName) throws McValidationException {
        MDMgrConn momgr = getMoMgr();
        try {
            return momgr.getRDNFromClassPath(sFullClassName);
        } catch (McException exp) {
            return null;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public String getFullClassNameByModel(Model model) throws McException {

        MDMgrConn momgr = getMoMgr();
        try {
            return momgr.getModelMgr().getClassName(model);
        } finally {
            releaseMoMgr(momgr);
        }

    }

    public String getFullClassNameByModel(String sModelRDN) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            return momgr.getModelMgr().getClassName(sModelRDN);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public boolean isInheritedFrom(MDBase mo, String parentModelRDN) throws Exception {
        return isInheritedFrom(mo.getModelRDN(), parentModelRDN);
    }

    /**
     * Equal RDNs count as inherited without opening a connection; otherwise the model manager
     * decides.
     */
    public boolean isInheritedFrom(String childModelRDN, String parentModelRDN) throws Exception {
        if (ToolUtilities.isStringEqual(childModelRDN, parentModelRDN)) {
            return true;
        }
        MDMgrConn moMgr = getMoMgr();
        try {
            return moMgr.getModelMgr().isInheritedFrom(childModelRDN, parentModelRDN);
        } finally {
            releaseMoMgr(moMgr);
        }
    }


    /**
     * Resolves the parent class to its model RDN first; if that lookup gives null, null is passed
     * on as the parent.
     */
    public boolean isInheritedFromClass(String childModelRDN, String parentClassName) throws Exception {
        String pModelRDN = getModelRDNByClassName(parentClassName);
        return isInheritedFrom(childModelRDN, pModelRDN);
    }

    public String getMoName(String srdn) throws McValidationException,
            McException {
        ManagedData mo = getMo(srdn);
        if (mo == null) {
            return null;
        }
        return mo.getName();
    }






    /**
     * Tree node holding one object and its child nodes; getAllChildLayer builds it and moveLayerMo
     * replays it. As a non-static inner class, each node keeps a reference to the enclosing
     * BaseMgr.
     */
    class LayerMo {
        ManagedData mo = null;
        List<LayerMo> childMo = new ArrayList<LayerMo>();

        public LayerMo(ManagedData mo) {
            this.mo = mo;
        }
    }

    // deletes the subtree and recreates it under the new parent
    public ManagedData moveMo(ManagedData orgMo
            , String sNewPDN)
            throws McException {
        MDMgrConn trans = getMoMgr();
        try {
            // The whole subtree is read into memory before the delete, so its objects are still
            // available to recreate.
            LayerMo layer = getAllChildLayer(trans, orgMo);
            trans.deleteMO(orgMo.getRDN());
            ManagedData newRootMo = moveLayerMo(trans, layer, sNewPDN);
            // One commit covers both the delete and every create in the subtree.
            trans.commit();
            return newRootMo;
        } finally {
            releaseMoMgr(trans);
        }
    }

    /**
     * Depth-first: each child's subtree is built recursively from direct-child queries, all on the
     * same connection.
     */
    protected LayerMo getAllChildLayer(MDMgrConn trans, ManagedData orgMo) throws McException {
        LayerMo thisMo = new LayerMo(orgMo);

        List<ManagedData> lstChild = trans.getChildMOList(orgMo.getRDN(), false);
        if (!ToolUtilities.isObjectEmpty(lstChild)) {
            for (ManagedData child : lstChild) {
                thisMo.childMo.add(getAllChildLayer(trans, child));
            }
        }

        return thisMo;
    }

    /**
     * Clones the stored object, resets its ID to -1 so createMO makes a new record, sets the new
     * parent, and recurses with the created object's RDN as the PDN for its children. Example: A
     * with children B and C moved under P creates A' under P, then B' and C' under A'.
     */
    protected ManagedData moveLayerMo(MDMgrConn trans
            , LayerMo mo
            , String sNewPDN) throws McException {
        ManagedData newMo = (ManagedData) mo.mo.clone();
        newMo.setID(-1);
        newMo.setPDN(sNewPDN);
        newMo = trans.createMO(newMo);

        if (!mo.childMo.isEmpty()) {
            for (LayerMo childLayer : mo.childMo) {
                moveLayerMo(trans, childLayer, newMo.getRDN());
            }
        }

        return newMo;
    }

    /**
     * Builds an unsaved copy with ID -1 on a connection it opens and releases itself. Attachments
     * are fetched in full by the source RDN and marked changed, so saving the copy writes their
     * content. Other non-null attribute entries are set on the clone as they are; null entries are
     * skipped.
     */
    public static ManagedData copyFullMo(MDBase mo) throws McException {
        MDMgrConn moMgr = BaseMgr.getInstance().getMoMgr();
        try {
            ManagedData newMo = (ManagedData) mo.clone();
            newMo.setID(-1);

            Map<String, MOFMOAttribute> attrs = mo.getAttributeMap();
            for (Map.Entry<String, MOFMOAttribute> attr : attrs.entrySet()) {
                if (attr.getValue() == null) {
                    continue;
                }
                if (mo.getAttributeType(attr.getKey()).getClassType().equals(AttachObject.class.getSimpleName())) {
                    AttachObject att = moMgr.getAttachObject(mo.getRDN(), attr.getKey());
                    att.setChanged(true);
                    newMo.setAttribute(attr.getKey(), att);
                } else {
                    newMo.setAttribute(attr.getKey(), attr.getValue());
                }
            }
            return newMo;
        } finally {
            BaseMgr.getInstance().releaseMoMgr(moMgr);
        }
    }

    /**
     * Static query on the caller's connection. When parent is given, its PDN filter (direct
     * children, or all descendants with includeChildOfChild) is ANDed with nv. With isInherit, the
     * class set also takes the class name of each inheriting model. Results are appended class by
     * class in the TreeSet's sorted order, so they are not ordered as one list.
     */
    public static List<ManagedData> getChildMos(MDMgrConn moMgr
            , String parent
            , String className
            , NameValuePair nv
            , boolean isInherit
            , boolean includeChildOfChild)
            throws McException {
        if (!ToolUtilities.isStringEmpty(parent)) {
            String fullPDN = moMgr.getDN(parent);
            NameValuePair nvPDN = getPdnNv(fullPDN, includeChildOfChild);
            if (nv == null) {
                nv = nvPDN;
            } else {
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nvPDN, nv});
            }
        }

        Set<String> classNameList = new TreeSet<String>();
        classNameList.add(className);

        if (isInherit) {
            ModelMgr modelMgr = moMgr.getModelMgr();
            for (String modeRDN : modelMgr.getChildInheritModels(modelMgr.getMOIDByClassName(className), -1)
                    ) {
                classNameList.add(modelMgr.getClassName(modeRDN));
            }
        }

        List<ManagedData> lst = new ArrayList<ManagedData>();
        for (String sClass : classNameList) {
            List<ManagedData> lstSub = moMgr.getMOList(sClass, nv, false);
            if (lstSub != null) {
                lst.addAll(lstSub);
            }
        }
        return lst;
    }

    /**
     * Shortcut with no extra filter, no ordering and direct children only.
     */
    public List<ManagedData> getChildMos_LimitAttribute(MDMgrConn moMgr
            , String parent
            , String className
            , Set<String> attributes
            , boolean isInherit)
            throws McValidationException, McException {
        return getChildMos_LimitAttribute(moMgr, parent, className, null, null, attributes, false, isInherit);
    }

    // matches direct children, and with includeGrandson also all deeper descendants
    public static NameValuePair getPdnNv(String fullPdn, boolean includeGrandson) {
        NameValuePair nvPDN = new NameValuePair("PDN", fullPdn);
        if (includeGrandson) {
            // The semicolon after fullPdn stops sibling prefixes from matching. Example: with
            // fullPdn X;Y, a PDN of X;Y;Z matches but X;YZ does not.
            NameValuePair nvPp = new LikeNameValuePair("PDN", fullPdn + ";" + "%");
            nvPDN = (NameValuePair) MDUtil.newOrNv(new NameValuePair[]{nvPDN, nvPp});
        }
        return nvPDN;
    }

    /**
     * Like the static getChildMos, but loads only the named attributes, applies order within each
     * class, and reads every row (0 to Integer.MAX_VALUE).
     */
    public List<ManagedData> getChildMos_LimitAttribute(MDMgrConn moMgr
            , String parent
            , String className
            , NameValuePair nv, OrderByPair order
            , Set<String> attributes
            , boolean includeChildOfChild
            , boolean isInherit)
            throws McValidationException, McException {
        if (!ToolUtilities.isStringEmpty(parent)) {
            String fullPDN = moMgr.getDN(parent);
            NameValuePair nvPDN = getPdnNv(fullPDN, includeChildOfChild);
            if (nv == null) {
                nv = nvPDN;
            } else {
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nvPDN, nv});
            }
        }

        Set<String> classNameList = new TreeSet<String>();
        classNameList.add(className);

        if (isInherit) {
            ModelMgr modelMgr = moMgr.getModelMgr();
            for (String modeRDN : modelMgr.getChildInheritModels(modelMgr.getMOIDByClassName(className), -1)
                    ) {
                classNameList.add(modelMgr.getClassName(modeRDN));
            }
        }

        List<ManagedData> lst = new ArrayList<ManagedData>();
        for (String sClass : classNameList) {
            List<ManagedData> lstSub = moMgr.getMOListWithNames(sClass, nv, order, false, 0, Integer.MAX_VALUE, null, null, attributes);
            if (lstSub != null) {
                lst.addAll(lstSub);
            }
        }
        return lst;
    }

    /**
     * Paged variant: startPos and count apply to each class query separately, so with isInherit
     * the result can hold up to count objects per class. Example: count 10 over two classes can
     * return 20.
     */
    public List<ManagedData> getChildMos_LimitAttribute(MDMgrConn moMgr
            , String parent
            , String className
            , NameValuePair nv, OrderByPair order
            , Set<String> attributes
            , boolean includeChildOfChild
            , boolean isInherit
            , int startPos
            , int count)
            throws McValidationException, McException {
        if (!ToolUtilities.isStringEmpty(parent)) {
            String fullPDN = moMgr.getDN(parent);
            NameValuePair nvPDN = getPdnNv(fullPDN, includeChildOfChild);
            if (nv == null) {
                nv = nvPDN;
            } else {
                nv = (NameValuePair) MDUtil.newAndNv(new NameValuePair[]{nvPDN, nv});
            }
        }

        Set<String> classNameList = new TreeSet<String>();
        classNameList.add(className);

        if (isInherit) {
            ModelMgr modelMgr = moMgr.getModelMgr();
            for (String modeRDN : modelMgr.getChildInheritModels(modelMgr.getMOIDByClassName(className), -1)
                    ) {
                classNameList.add(modelMgr.getClassName(modeRDN));
            }
        }

        List<ManagedData> lst = new ArrayList<ManagedData>();
        for (String sClass : classNameList) {
            List<ManagedData> lstSub = moMgr.getMOListWithNames(sClass, nv, order, false, startPos, count, null, null, attributes);
            if (lstSub != null) {
                lst.addAll(lstSub);
            }
        }
        return lst;
    }

    /**
     * Unpaged query over className and, with isInherit, its inheriting classes. Failures inside
     * are rethrown as unchecked exceptions, and the connection is released either way.
     */
    public List<ManagedData> getMOList(String className, NameValuePair<?> nv, OrderByPair orderBy, boolean isInherit)
            throws McValidationException {
        MDMgrConn momgr = getMoMgr();
        try {
            try {
                Set<String> classNameList = new TreeSet<String>();
                classNameList.add(className);
                if (isInherit) {
                    ModelMgr modelMgr = momgr.getModelMgr();
                    for (String modeRDN : modelMgr.getChildInheritModels(modelMgr.getMOIDByClassName(className), -1)
                            ) {
                        classNameList.add(modelMgr.getClassName(modeRDN));
                    }
                }
                List<ManagedData> lst = new ArrayList<ManagedData>();
                for (String sClass : classNameList) {
                    List<ManagedData> lstSub = momgr.getMOList(sClass, nv, orderBy, false, 0, Integer.MAX_VALUE, null, null);
                    if (lstSub != null) {
                        lst.addAll(lstSub);
                    }
                }
                return lst;
            } catch (Exception exp) {
                throw new RuntimeException(exp);
            }
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Adds the positive per-class counts. Example: counts 3 and 4 for a class and one subclass
     * give 7.
     */
    public int getMOCount(String className, NameValuePair<?> nv, boolean isInherit)
            throws McValidationException {
        MDMgrConn momgr = getMoMgr();
        try {
            try {
                Set<String> classNameList = new TreeSet<String>();
                classNameList.add(className);
                if (isInherit) {
                    ModelMgr modelMgr = momgr.getModelMgr();
                    for (String modeRDN : modelMgr.getChildInheritModels(modelMgr.getMOIDByClassName(className), -1)
                            ) {
                        classNameList.add(modelMgr.getClassName(modeRDN));
                    }
                }
                int iCount = 0;
                List<ManagedData> lst = new ArrayList<ManagedData>();
                for (String sClass : classNameList) {
                    int cnt = momgr.getMOListCount(sClass, nv);
                    if (cnt > 0) {
                        iCount += cnt;
                    }
                }
                return iCount;
            } catch (Exception exp) {
                throw new RuntimeException(exp);
            }
        } finally {
            releaseMoMgr(momgr);
        }
    }


    /**
     * Subfolders come first, followed by the objects linked into pRDN through folder relations; an
     * empty pRDN gives an empty list.
     */
    public List<ManagedData> getChildOrFolder(String pRDN) throws Exception {
        List lst = new ArrayList();
        if (ToolUtilities.isStringEmpty(pRDN)) {
            return lst;
        }

        List lst1 = this.getChildFolderMo(pRDN);
        if (lst1 != null) {
            lst.addAll(lst1);
        }

        List lst2 = this.getChildOfFolder(pRDN);
        if (lst2 != null) {
            lst.addAll(lst2);
        }

        return lst;
    }

    /**
     * Passes true as getChildMOList's third argument, and adds the raw list without checking
     * element types.
     */
    public List<FolderMo> getChildFolderMo(String pdn) throws Exception {
        List<FolderMo> lstFolder = new ArrayList<FolderMo>();
        MDMgrConn moMgr = getMoMgr();
        try {

            List lstMos = moMgr.getChildMOList(pdn,
                    MDUtil.getClassNameForMo(FolderMo.class), true);
            if (!ToolUtilities.isObjectEmpty(lstMos)) {

                lstFolder.addAll(lstMos);
            }
        } finally {
            releaseMoMgr(moMgr);
        }
        return lstFolder;
    }

    /**
     * Each relation under the folder names a target RDN in dstMo, which is loaded with its own
     * getMo call; a target that fails to load is added as null.
     */
    public List<ManagedData> getChildOfFolder(String folderRDN) throws Exception {
        List<ManagedData> lstFlows = new ArrayList<ManagedData>();
        MDMgrConn moMgr = getMoMgr();
        try {
            List<ManagedData> lstRels = moMgr.getChildMOList(folderRDN,
                    MDUtil.getClassNameForMo(Relation_Folder2Mo.class));
            if (!ToolUtilities.isObjectEmpty(lstRels)) {
                for (ManagedData rel : lstRels) {
                    ManagedData mo = this.getMo(((Relation_Folder2Mo) rel).getDstMo());
                    lstFlows.add(mo);
                }
            }
        } finally {
            releaseMoMgr(moMgr);
        }
        return lstFlows;
    }

    /**
     * Collects target RDNs from relations at any depth below folderRDN through getAllChildMos; if
     * that lookup fails, its null result gives an empty list.
     */
    public List<String> getAllChildOfFolder(String folderRDN) throws Exception {
        List<String> lstRet = new ArrayList<String>();
        List<ManagedData> lstRels = this.getAllChildMos(folderRDN
                , MDUtil.getClassNameForMo(Relation_Folder2Mo.class));
        if (!ToolUtilities.isObjectEmpty(lstRels)) {
            for (ManagedData rel : lstRels) {
                lstRet.add(((Relation_Folder2Mo) rel).getDstMo());
            }
        }
        return lstRet;
    }

    /**
     * Moves every object linked at any depth below the folder to newDstRdn on one connection, then
     * deletes the folder and commits once. With an empty newDstRdn, the objects are only unlinked.
     */
    public void deleteFolderAndMove(String folderRdn, String newDstRdn) throws Exception {
        MDMgrConn moMgr = getMoMgr();
        try {
            List<String> lstAllChild = getAllChildOfFolder(folderRdn);
            for (String child : lstAllChild) {
                this.move2Folder(moMgr, child, newDstRdn);
            }
            moMgr.deleteMO(folderRdn);
            moMgr.commit();
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public Relation_Folder2Mo getFolderRelationOfMo(String cmpRdn) throws Exception {
        MDMgrConn moMgr = getMoMgr();
        try {
            return this.getFolderRelationOfMo(moMgr, cmpRdn);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Finds relations whose dstMo is cmpRdn and returns the first, so each object is handled as
     * belonging to at most one folder.
     */
    public Relation_Folder2Mo getFolderRelationOfMo(MDMgrConn moMgr, String cmpRdn) throws Exception {
        List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(Relation_Folder2Mo.class),
                new NameValuePair("dstMo", cmpRdn));
        if (ToolUtilities.isObjectEmpty(lstMo)) {
            return null;
        }
        return (Relation_Folder2Mo) lstMo.get(0);
    }

    /**
     * Removes the object's existing folder relation, if any, then creates a new one under
     * folderRDN; an empty folderRDN leaves the object in no folder. Nothing is committed here.
     */
    public void move2Folder(MDMgrConn moMgr, String moRdn, String folderRDN) throws Exception {
        Relation_Folder2Mo oldFolderRel = getFolderRelationOfMo(moMgr, moRdn);
        if (oldFolderRel != null) {
            moMgr.deleteMO(oldFolderRel);
        }
        if (!ToolUtilities.isStringEmpty(folderRDN)) {
            Relation_Folder2Mo newRel = this.newMoByClass(Relation_Folder2Mo.class);
            newRel.setPDN(folderRDN);
            newRel.setDstMo(moRdn);
            moMgr.createMO(newRel);
        }
    }

    /**
     * Versioning is set from ignoreVersion before the move, and one commit then covers both the
     * relation delete and the create.
     */
    public void move2Folder(String moRdn, String folderRDN, boolean ignoreVersion) throws Exception {
        getFolderRelationOfMo(moRdn);
        MDMgrConn moMgr = getMoMgr();
        moMgr.setVersionEnable(!ignoreVersion);
        try {
            move2Folder(moMgr, moRdn, folderRDN);
            moMgr.commit();
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public FolderMo getFolderOfMo(String moRdn) throws Exception {
        Relation_Folder2Mo rel = getFolderRelationOfMo(moRdn);
        if (rel == null) {
            return null;
        }
        // The relation's PDN is the folder that holds the object.
        return (FolderMo) this.getMo(rel.getPDN());
    }



    /**
     * Returns the first object of cls whose att equals filter, passing true as getMOList's fourth
     * argument and reading one row; null when nothing matches.
     */
    public <T> T queryMo(Class<T> cls, String att, String filter) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            NameValuePair<String> nv = new NameValuePair(att, filter);
            List<ManagedData> lstData = momgr.getMOList(MDUtil.getClassNameForMo(cls), nv, null, true, 0, 1, null, null);
            if (ToolUtilities.isObjectEmpty(lstData)) {
                return null;
            }
            return (T) lstData.get(0);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * Untyped twin that accepts any value type for the match.
     */
    public ManagedData queryMo(Class cls, String att, Object value) throws McException {
        MDMgrConn momgr = getMoMgr();
        try {
            NameValuePair nv = new NameValuePair(att, value);
            List<ManagedData> lstData = momgr.getMOList(MDUtil.getClassNameForMo(cls), nv, null, true, 0, 1, null, null);
            if (ToolUtilities.isObjectEmpty(lstData)) {
                return null;
            }
            return lstData.get(0);
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public List getChildDto(String parentRdn, Class moClass, Map<String, Class> mapMo2Dto) throws Exception {
        return getChildDto(parentRdn, MDUtil.getClassNameForMo(moClass), mapMo2Dto);
    }

    /**
     * Lists the direct children of parentRdn of one class, unpaged, and converts each one through
     * the class-to-DTO map.
     */
    public List getChildDto(String parentRdn, String moClassName, Map<String, Class> mapMo2Dto) throws Exception {
        List lstMo = getChildMos(parentRdn, moClassName, null, null, 0, Integer.MAX_VALUE);
        return mo2Dto(lstMo, mapMo2Dto);
    }

    /**
     * A null list gives null; each element is cast to ManagedData.
     */
    public static List mo2Dto(List lstMos, Class dtoClass) throws Exception {
        if (lstMos == null) {
            return null;
        }
        List lst = new ArrayList();
        for (Object mo : lstMos) {
            lst.add(mo2Dto((ManagedData) mo, dtoClass));
        }
        return lst;
    }

    /**
     * Chooses the DTO class by the object's class name from the map and falls back to MoDto.
     */
    public static MoDto mo2Dto(ManagedData mo, Map<String, Class> mapMo2Dto) throws Exception {
        if (mo == null) {
            return null;
        }
        Class dstClass = MoDto.class;
        if (mapMo2Dto != null) {
            if (mapMo2Dto.containsKey(mo.getClassName())) {
                dstClass = mapMo2Dto.get(mo.getClassName());
            }
        }
        return mo2Dto(mo, dstClass);
    }

    public static List mo2Dto(List lstMos, Map<String, Class> mapMo2Dto) throws Exception {
        if (lstMos == null) {
            return null;
        }
        List lst = new ArrayList();
        for (Object mo : lstMos) {
            lst.add(mo2Dto((ManagedData) mo, mapMo2Dto));
        }
        return lst;
    }

    /**
     * dtoClass needs an accessible no-arg constructor and must be a MoDto subtype, or the cast
     * fails.
     */
    public static MoDto mo2Dto(ManagedData mo, Class dtoClass) throws Exception {
        return mo2Dto(mo, (MoDto) dtoClass.newInstance());
    }


    /**
     * Fills each DTO field, including inherited ones, from mo's getter of the same name. If the
     * call throws, it falls back to the attribute of that name when the attribute is valid. Every
     * valid attribute is also put into the DTO's data map, and the id, model RDN, table and PDN
     * are copied last.
     */
    public static MoDto mo2Dto(ManagedData mo, MoDto dto) throws Exception {
        if (mo == null) {
            return null;
        }
        List<Field> lstF = ToolUtilities.getAllField(dto.getClass(), false);
        for (Field f : lstF) {
            // getter first, attribute value as fallback
            String methName = "get" + f.getName().substring(0, 1).toUpperCase() + f.getName().substring(1);
            try {
                Object v = ToolUtilities.callFunction(mo, methName, null);
                ToolUtilities.setFieldValue(dto, f.getName(), v);
            } catch (Throwable err) {
                MOFMOAttribute moAttr = mo.getAttribute(f.getName());
                try {
                    if (MDUtil.isValidAttr(moAttr)) {
                        ToolUtilities.setFieldValue(dto, f.getName(), moAttr.getValue());
                    }
                } catch (Throwable exp) {
                    throw new Exception("Failed to convert mo to DTO. Field = " + f + ", Value=" + moAttr.getValue());
                }
            }
        }
        for (Map.Entry<String, MOFMOAttribute> ent : mo.getAttributeMap().entrySet()) {
            if (MDUtil.isValidAttr(ent.getValue())) {
                dto.setData(ent.getKey(), ent.getValue().getValue());
            }
        }
        dto.setId(mo.getID());
        if (mo instanceof MDBase) {
            dto.setModelRDN(((MDBase) mo).getModelRDN());
        }
        dto.setDBAccessTable(mo.getDBAccessTable());
        dto.setPdn(mo.getPDN());
        return dto;
    }

    /**
     * Creates a fresh instance of moClass and copies each DTO field whose name matches an
     * attribute and whose value is non-null. Fields that are missing or fail to read or set are
     * skipped without notice. ID and PDN are taken from the DTO.
     */
    public ManagedData dto2Mo(MoDto dto, Class moClass) throws McException {
        if (dto == null) {
            return null;
        }
        ManagedData mo = (ManagedData) newMoByClass(moClass);
        for (Map.Entry<String, AttributeType> att : mo.getAttributeNameTypes().entrySet()) {
            String attName = att.getKey();
            try {
                Object v = ToolUtilities.getFieldValue(dto, attName);
                if (v != null) {
                    mo.setAttribute(attName, v);
                }
            } catch (Throwable e) {
            }
        }
        mo.setID(dto.getId());
        mo.setPDN(dto.getPdn());
        return mo;
    }

    /**
     * An empty or null list returns before any connection opens. Each object is read with
     * getMOClone, given the same attribute values and updated. One commit follows the whole batch,
     * so an exception part way leaves nothing committed.
     */
    public void batchUpdateMo(List<String> lstRdn, Map<String, Object> value) throws McException {
        if (ToolUtilities.isObjectEmpty(lstRdn)) {
            return;
        }
        MDMgrConn moMgr = getMoMgr();
        try {
            for (String s : lstRdn) {
                ManagedData mo = moMgr.getMOClone(s);
                for (Map.Entry<String, Object> ent : value.entrySet()) {
                    mo.setAttribute(ent.getKey(), ent.getValue());
                }
                moMgr.updateMO(mo);
            }
            moMgr.commit();
        } finally {
            releaseMoMgr(moMgr);
        }
    }
}
