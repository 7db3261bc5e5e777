package com.telrito.dfc.SubjectView;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.MoTransaction;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class SvModelMgr {
    public final static String LOG = "SV Model Mgr";

    /**
     * Lazily created in getInstance(); every caller shares this one instance and its locks.
     */
    protected static SvModelMgr _instance = null;

    // lock operation, we need it
    ReentrantLock _lockOp = new ReentrantLock();
    /**
     * Milliseconds passed to tryLock, so 30000 is 30 seconds.
     */
    long _defaultTimeOut = 30000; // time out is 30 seconds
    protected String _lockStack = null;

    /**
     * Records the stack of the most recent acquirer, nested acquisitions included, so a thread
     * that times out can report who probably holds the lock.
     */
    protected synchronized void recordStack() {
        _lockStack = ToolUtilities.getCurrentStack(true, true, true);
    }

    /**
     * Synchronized together with recordStack so a waiting thread reads a complete stack string.
     */
    public synchronized String getLockStack() {
        return _lockStack;
    }

    // because we can not run two or more check in / out a same time,
    // so the only way is using my lock, result is same as global lock
    protected void lockOp() {
        // do lock
        try {
            // Waits at most _defaultTimeOut and then fails with the recorded stack instead of
            // blocking forever behind a stuck check in or check out.
            if (!_lockOp.tryLock(_defaultTimeOut, TimeUnit.MILLISECONDS))
                throw new RuntimeException("Time out to lock sv model operation. \nLock stack : \n" + getLockStack());
            // Recorded only after the lock is held, so the stored stack always belongs to a
            // holder.
            recordStack();
        } catch (InterruptedException exp) {
            // tryLock clears the thread's interrupt flag when it throws; the interruption is
            // surfaced only as this unchecked exception.
            throw new RuntimeException(exp);
        }
    }

    /**
     * Throws IllegalMonitorStateException if the current thread does not hold _lockOp, so call it
     * only from the finally block that pairs with lockOp().
     */
    protected void unlockOp() {
        // do unlock
        _lockOp.unlock();
    }

    // getter
    public static synchronized SvModelMgr getInstance() {
        // Synchronized lazy creation guarantees a single instance even with concurrent first
        // calls.
        if (_instance == null)
            _instance = new SvModelMgr();

        return _instance;
    }

    protected SvModelMgr() {

    }

    // get SVPIM model
    Model _SVPsmModel = null;

    // lock because i am using by multi thread sometime
    ReentrantLock _lockPsmModel = new ReentrantLock();

    /**
     * Loads the SVPSM model once and caches it. If loading fails the field stays null, so the next
     * call tries again.
     */
    public Model getSVPsmModel() {
        // do lock
        _lockPsmModel.lock();

        try {
            // if the model is exists, just return it
            if (_SVPsmModel == null) {
                // create new trans
                MoTransaction trans = null;
                try {
                    trans = MoTransaction.newTransaction();
                    _SVPsmModel = trans.getModelByClassName(MDUtil.getClassNameForMo(SVPSM.class));
                } catch (Exception err) {
                    throw new RuntimeException(err);
                } finally {
                    // The transaction is only needed for the lookup and is always closed, even
                    // when the lookup throws.
                    if (trans != null)
                        trans.close();
                }
            }

            return _SVPsmModel;
        } finally {
            // do unlock
            _lockPsmModel.unlock();
        }
    }

    // SVPsm model package
    ReentrantLock _lockModelPkg = new ReentrantLock();
    com.telrito.model.inf.model.Package _svModelPackage;

    /**
     * Caches the package that holds the SVPSM model. This takes _lockModelPkg and then
     * _lockPsmModel inside getSVPsmModel; getSVPsmModel never takes _lockModelPkg, so the two
     * locks cannot deadlock.
     */
    public com.telrito.model.inf.model.Package getSvModelPackage() {
        // do lock
        _lockModelPkg.lock();

        try {
            // if the model is exists, just return it
            if (_svModelPackage == null) {

                try {
                    // get package DN
                    String sPkgRdn = getSVPsmModel().getPDN();

                    _svModelPackage = (com.telrito.model.inf.model.Package) BaseMgr.getInstance().getMo(sPkgRdn);
                } catch (Throwable err) {
                    throw new RuntimeException(err);
                }
            }

            return _svModelPackage;
        } finally {
            // do unlock
            _lockModelPkg.unlock();
        }
    }

    /**
     * replace system attribute with SVPSM attribute
     * 
     * @param attrs original attribute list
     * @return attribute list with system attributes replaced
     */
    public List<Attribute> replaceSysAttribute(List<Attribute> attrs) throws McException {
        // Returns a new list in the same order; the input list is not changed. An empty input
        // gives an empty list, and a null input throws NullPointerException in the loop.
        List<Attribute> newList = new ArrayList<Attribute>();

        SVPSM sample = new SVPSM();
        for (Attribute attr : attrs) {
            String sName = attr.getName();

            // Only the attribute named "guid" is swapped for the SVPSM definition. Every other
            // attribute is passed through as the same object.
            if (ToolUtilities.isStringEqual(sName, "guid")) {
                // The type comes from SVPSM, while identity (ID, PDN), label, description and the
                // system-core flag are kept from the caller's attribute.
                Attribute cloneAttr = MDUtil.tranAttributeType2Attribute(sample.getAttributeType(sName));
                cloneAttr.setSystemCore(attr.isSystemCore());
                cloneAttr.setID(attr.getID());
                cloneAttr.setPDN(attr.getPDN());
                cloneAttr.setLable(attr.getLable());
                cloneAttr.setDescription(attr.getDescription());

                newList.add(cloneAttr);
            } else {
                newList.add(attr);
            }
        }

        return newList;
    }

    /**
     * get original PIM with sv model name
     * 
     * @param pimName
     * @return
     */
    public Model getOrgPimByName(String pimName) throws McValidationException {
        // For example, pimName "Order" looks up the class "<PIM_PACKAGE>.Order" among the original
        // PIMs.
        String orgPim = mdaMgr.PIM_PACKAGE + "." + pimName;
        return BaseMgr.getInstance().getModelByClassName(orgPim);
    }

    /**
     * under trans object , create sv model and a sv tag
     * 
     * @param trans         MoTransaction
     * @param subject       Specify subject
     * @param model         Model to create
     * @param attributeList attribute list
     * @param orgModel      mapping original model
     * @return Pair<SVModelTag, Model>
     */
    public Pair<SVModelTag, Model> _createModel(MoTransaction trans, SVSubject subject, Model model,
            List<Attribute> attributeList, Model orgModel, int opType)
            throws Exception {

        // to do the create model action, ok, check these attributes
        PIMBase.verifyPIMAtrribute(attributeList);

        // replace system attributes
        attributeList = replaceSysAttribute(attributeList);

        // Validation and the guid replacement touch no stored data, so they run before the lock is
        // taken.
        lockOp();
        try {

            // create target model
            Model newModel = new Model();
            newModel.setName(model.getName());
            newModel.setLable(model.getLable());
            newModel.setDescription(model.getDescription());
            // Every SV model is placed in the same package as SVPSM.
            newModel.setPDN(getSvModelPackage().getRDN());

            // if this is a create operation,
            // i must check original model name is in duplicate or not
            if (opType == TAG_TYPE_CREATE) {
                // get original model by name
                Model sameNamePim = getOrgPimByName(model.getName());

                // Only a brand-new model is checked against original PIM names. A checked-out copy
                // is meant to share the original's name.
                if (sameNamePim != null)
                    throw new Exception(SrvRes.getString("Name is duplicate with original PIM"));
            }

            // what's the base class of psm model ?
            String svBaseModel = trans.getFullClassNameByModel(getSVPsmModel());

            // remove the class name, keep the package only
            int iPos = svBaseModel.lastIndexOf(".");
            // For example, "a.b.SVPSM" becomes "a.b". A name with no dot, or with a dot only at
            // index 0, is kept whole.
            if (iPos > 0)
                svBaseModel = svBaseModel.substring(0, iPos);

            String svPIM = svBaseModel + "." + newModel.getName();

            // Does this name of model has been used ?
            // If found , try to clear it
            Model dirtModel = trans.getModelByClassName(svPIM);

            // A leftover model with this class name blocks creation. The _WithError variant throws
            // if the leftover is still tagged or still holds data, so nothing in use is removed
            // silently.
            if (dirtModel != null)
                tryClearEmptyModel_WithError(trans.getMoMgr(), dirtModel.getRDN());

            // only create model and a tag.
            String modelRDN = trans.getModelMgr().createModel(newModel, attributeList).getModelRDN();
            // Reloaded by RDN so the relationship and the tag below refer to the stored model
            // rather than the local draft.
            newModel = (Model) trans.getMo(modelRDN);

            // add an inheritance relationship from SV model to SVPsm model
            Relationship s2d_comp = MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), newModel,
                    getSVPsmModel(), RootMD.getInstance().getRDN());
            // The inheritance to SVPSM gives the new model the fixed SVPSM attributes. That is why
            // checkInModel skips them when copying back to the original.
            s2d_comp = (Relationship) trans.createMo(s2d_comp);

            // create SV model tag
            SVModelTag tag = getOrCreateTag(trans, subject, newModel, orgModel, opType);

            // done, return check in object
            return new Pair(tag, newModel);
        } finally {
            // do unlock
            unlockOp();
        }
    }

    /**
     * get checkout PIM model by original model
     * 
     * @param trans    trans
     * @param subject  subject
     * @param orgModel orgModel
     * @return
     */
    public Model getCheckoutModel(MoTransaction trans, SVSubject subject, Model orgModel) throws McException {

        // find all tag
        List<SVModelTag> lstTags = this.getAllSvModelTag_ByOrgModel(trans, orgModel.getRDN());

        // this model is never use
        if (ToolUtilities.isObjectEmpty(lstTags))
            return null;

        // use first one to complete
        SVModelTag first = lstTags.get(0);

        // should never null
        return (Model) trans.getMo(first.getLocalPIMRdn());
    }

    /**
     * Tag operation types: create marks a model new in SV, share is a read lock, and modify is an
     * exclusive edit of an existing original.
     */
    public final static int TAG_TYPE_CREATE = 1;
    public final static int TAG_TYPE_SHARE = 2;
    public final static int TAG_TYPE_MODIFY = 3;

    /**
     * check out original model , and create a model in SV
     * 
     * @param trans    transaction
     * @param subject  subject to check out
     * @param orgModel original model need check out
     * @return Pair<SVModelTag, Model>
     */
    public Pair<SVModelTag, Model> checkOutModel(MoTransaction trans, SVSubject subject, Model orgModel)
            throws Exception {

        // check out with lock type 1
        return checkOutModel(trans, subject, orgModel, 1);
    }

    /**
     * check out original model , and create a model in SV
     * 
     * @param trans    transaction
     * @param subject  subject to check out
     * @param orgModel original model need check out
     * @return Pair<SVModelTag, Model>
     */
    public Pair<SVModelTag, Model> checkOutModel(MoTransaction trans, SVSubject subject, Model orgModel, int lockType)
            throws Exception {

        lockOp();
        try {
            // convert to tag type
            int iTagType = -1;
            // Lock type 1 maps to a share tag and 2 to a modify tag; any other value is rejected
            // before anything is read.
            switch (lockType) {
                case 1:
                    iTagType = TAG_TYPE_SHARE;
                    break;

                case 2:
                    iTagType = TAG_TYPE_MODIFY;
                    break;

                default:
                    throw new RuntimeException("Lock type is invalid : " + lockType);
            }

            // find all exist type, and get exclusive one
            List<SVModelTag> existExclusiveTag = getAllExclusiveModelTag_ByOrgModel(trans, orgModel.getRDN());

            // An exclusive tag held by any other subject blocks both share and modify checkouts.
            // Tags of this subject are compared by the RDN of their parent.
            if (!ToolUtilities.isObjectEmpty(existExclusiveTag)) {
                // all exist tag for model if it is exclusive
                for (SVModelTag exTag : existExclusiveTag) {
                    if (!subject.getRDN().equals(DNParser.getRDN(exTag.getPDN()))) {
                        // this is another subject ?
                        SVSubject otherSubject = (SVSubject) trans.getMo(exTag.getPDN());

                        throw new Exception(SrvRes.getStringWithParam("HAS_BEEN_CHECKED_BY_OTHER",
                                new Object[] { orgModel.getNameText() + "(PIM)", otherSubject.getName(),
                                        getUserInfo(otherSubject.getUser()) }));
                    }
                }
            }

            // ok , recheck that , does this pim has been check out ?
            Model chktModel = getCheckoutModel(trans, subject, orgModel);

            // ok, not any tag on this model , i am the first one of them
            if (chktModel == null) {
                // First checkout: the SV model is built from the original, taking its name, label
                // and description because orgModel is passed as the model to create.
                List<Attribute> orgAttrs = trans.getModelAttrList(orgModel.getRDN());

                // when use original model to create new one, global index
                // must be set to null
                for (Attribute attr : orgAttrs) {
                    // The global index belongs to the original's attributes and must not be
                    // carried over to the copy.
                    attr.setGlobalIndex(null);
                }

                // opType here is share or modify, never create, so _createModel skips the
                // duplicate-name check against original PIMs.
                return _createModel(trans, subject, orgModel, orgAttrs,
                        orgModel, iTagType);
            }
            // otherwise this model has been checked out already,
            // for lock type 1 just get or create a tag on it
            else if (lockType == 1) {
                SVModelTag tag = getOrCreateTag(trans, subject, chktModel, orgModel, iTagType);
                return new Pair(tag, chktModel);
            }

            // ok, over those condition, it is a modify type

            // find all exist type , because if current tag type is higher
            SVModelTag newTag = null;
            // A modify checkout fails if any other subject holds any tag on this original, share
            // tags included, not only exclusive ones.
            List<SVModelTag> allTags = getAllSvModelTag_ByOrgModel(trans, orgModel.getRDN());
            if (!ToolUtilities.isObjectEmpty(allTags)) {
                // Repeated calls to getOrCreateTag in this loop resolve to the same tag (this
                // subject plus this original), so the outcome does not depend on how many own tags
                // exist.
                for (SVModelTag tag : allTags) {
                    // tag of another subject ? it can not be modified
                    if (!subject.getRDN().equals(DNParser.getRDN(tag.getPDN()))) {
                        // get other subject name
                        SVSubject otherSubject = (SVSubject) trans.getMo(tag.getPDN());

                        throw new Exception(SrvRes.getStringWithParam("HAS_BEEN_SHARED_BY_OTHER",
                                new Object[] { orgModel.getNameText() + "(PIM)", otherSubject.getName(),
                                        getUserInfo(otherSubject.getUser()) }));
                    }

                    // it is mine, but created tag is skipped
                    if (LockUtil.isCreated(tag))
                        continue;

                    // update my tag
                    newTag = getOrCreateTag(trans, subject, chktModel, orgModel, iTagType);
                }
            }
            // no tag found, create one
            else
                newTag = getOrCreateTag(trans, subject, chktModel, orgModel, iTagType);

            // done, return check in object
            return new Pair(newTag, chktModel);
        } finally {
            // do unlock
            unlockOp();
        }

    }

    /**
     * check in all model to trans object
     * 
     * @param trans   trans object
     * @param subject specify subject to check in
     * @return record of created, modified and deleted tags
     */
    public CUDAction<SVModelTag> checkinAllModel(MoTransaction trans, SVSubject subject) throws Exception {

        // make reocrd
        CUDAction<SVModelTag> pimAction = new CUDAction<SVModelTag>();

        // get child mo list
        List<ManagedData> lstMos = trans.getAllChildMos(subject.getRDN(),
                MDUtil.getClassNameForMo(SVModelTag.class));

        // no child mos ,means no pim need check model
        if (ToolUtilities.isObjectEmpty(lstMos))
            return pimAction;

        // checkInModel is called for every tag and itself ignores non-exclusive ones.
        // Classification below reads the flags of modelTag, which stay intact because checkInModel
        // resets flags only on its clone.
        for (ManagedData mo : lstMos) {
            // only tag can run to here
            if (mo instanceof SVModelTag) {
                SVModelTag modelTag = (SVModelTag) mo;

                // check in model
                SVModelTag newTag = checkInModel(trans, (SVModelTag) mo);

                // not exclusive ? do nothing
                if (!LockUtil.isLockExclusive(modelTag))
                    continue;

                // if created, mean a new pim
                if (LockUtil.isCreated(modelTag)) {
                    // Created is tested before modified, because _doUpdateModel also sets the
                    // modified flag on created tags.
                    pimAction.addCreateObject(newTag);
                    continue;
                }
                // if modified, mean original model has been modified
                else if (LockUtil.isModified(modelTag) && !LockUtil.isDeleted(modelTag)) {
                    // The modify record keeps both the tag before check-in and the tag after it.
                    pimAction.addModifyObject(modelTag, newTag);
                    continue;
                }
                // if delete, mean the original model has been deleted
                else if (LockUtil.isDeleted(modelTag)) {
                    // The deleted record keeps the pre-check-in tag, since the stored tag no
                    // longer exists after check-in.
                    pimAction.addDeletedObject(modelTag);
                    continue;
                }
            }
        }

        return pimAction;
    }

    /**
     * create, overwrite or delete original model
     * and update the tag that maps the sv model to the original model
     * 
     * @param trans transaction
     * @param svTag target sv tag to check in
     * @return SVModelTag represent whole model new mapping
     */
    public SVModelTag checkInModel(MoTransaction trans, SVModelTag svTag) throws Exception {
        // only exclusive can do that
        if (!LockUtil.isLockExclusive(svTag))
            return null;

        // Changes are applied to a clone so the caller's tag keeps its flags for classification.
        SVModelTag newSvTag = (SVModelTag) svTag.clone();

        // if created , create original model
        if (LockUtil.isCreated(svTag)) {
            // get sv model
            Model svModel = (Model) trans.getMo(svTag.getLocalPIMRdn());

            // get pim root model and pim package
            Model pimRootModel = mdaMgr.getInstance().getPIMRootModel();
            // The new original PIM is placed in the same package as the PIM root model.
            String sPkgRDN = pimRootModel.getPDN();

            Model newOrgModel = MDUtil.createModel(svModel.getName(), sPkgRDN);
            // The ID is set to -1 so the new original carries no identity taken from the SV model.
            newOrgModel.setID(-1L);
            newOrgModel.setLable(svModel.getLable());
            newOrgModel.setDescription(svModel.getDescription());

            // and copy attribute to that
            List<Attribute> newAttList = trans.getModelAttrList(svModel.getRDN());
            List<Attribute> orgAttList = new ArrayList<Attribute>();
            for (Attribute att : newAttList) {
                // Fixed SVPSM attributes come from the inheritance and are not copied into the
                // original.
                if (SVPSM.isAttrFixed(att.getName()))
                    continue;

                Attribute orgAtt = (Attribute) att.clone();
                orgAtt.setID(-1L);
                // ID and PDN are cleared so the cloned attributes do not point at the SV model.
                orgAtt.setPDN("");

                orgAttList.add(orgAtt);
            }

            // do create action
            newOrgModel = mdaMgr.getInstance().createModel(trans, newOrgModel, null, orgAttList);

            // reset dependent PIM
            newSvTag.setRelatedPIM(newSvTag.getLocalPIMRdn(), newOrgModel.getRDN());

            // Flags are cleared so the tag no longer counts as created after check-in.
            LockUtil.resetAllFlag((ManagedData) newSvTag);

            // update mos
            return (SVModelTag) trans.updateMo(newSvTag);
        }
        // if deleted, delete original model, the tag and the sv model
        else if (LockUtil.isDeleted(svTag)) {
            // Removes the original, then the tag, then the SV model. deleteSvModel skips a model
            // that no longer exists.
            deleteSvModel(trans, svTag.getDependPIMRdn());
            trans.deleteMo(svTag.getRDN());
            deleteSvModel(trans, svTag.getLocalPIMRdn());

            // nothing need do
            return svTag;
        }
        // if modified, overwrite original model
        else if (LockUtil.isModified(svTag)) {
            // get sv model and original model
            Model svModel = (Model) trans.getMo(svTag.getLocalPIMRdn());
            // Cloned so that changing name, label and description does not alter the object
            // returned by the transaction.
            Model orgModel = (Model) trans.getMo(svTag.getDependPIMRdn()).clone();

            // set basic data to original model
            orgModel.setName(svModel.getName());
            orgModel.setLable(svModel.getLable());
            orgModel.setDescription(svModel.getDescription());

            // update model attributes
            // i can only update attribute properties
            Map<String, Attribute> mapOverwriteAttr = new TreeMap<String, Attribute>();
            List<Attribute> newAttList = trans.getModelAttrList(svModel.getRDN());
            List<Attribute> orgAttList = trans.getModelAttrList(orgModel.getRDN());

            // do the attribute overwrite
            for (Attribute org : orgAttList) {
                for (Attribute now : newAttList) {
                    if (!ToolUtilities.isStringEqual(org.getName(), now.getName()))
                        continue;

                    // Apart from label and description, every property is taken from the original
                    // attribute, so check-in changes nothing else.
                    Attribute ovwAttr = (Attribute) org.clone();

                    // now i can only update lable description
                    ovwAttr.setLable(now.getLable());
                    ovwAttr.setDescription(now.getDescription());

                    mapOverwriteAttr.put(org.getName(), ovwAttr);
                }
            }

            // create a new list with right order
            List<Attribute> sortOrgAttr = new ArrayList<Attribute>();
            // The result follows the SV model's order and drops original attributes missing from
            // it. For example, original [a,b,c] and SV [c,a,d] give [c',a'].
            for (Attribute now : newAttList) {
                Attribute ovw = mapOverwriteAttr.get(now.getName());

                // not found ? just skip it
                if (ovw == null)
                    continue;

                sortOrgAttr.add(ovw);
            }

            // do update model sort attr
            orgModel = mdaMgr.getInstance()
                    .updateModelAttribute(trans.getMoMgr(), orgModel, sortOrgAttr,
                            mdaMgr.getInstance().getFixAttrGetter());

            // The returned original model is not used further; only the tag is updated, with its
            // flags cleared.
            LockUtil.resetAllFlag((ManagedData) newSvTag);

            // update mos
            return (SVModelTag) trans.updateMo(newSvTag);
        }

        // nothing need to do
        return svTag;
    }

    // hook after operation
    protected void processActionRecord(List<MDMgrConn.ActionRecord> lstActs) throws Exception {
    }

    /**
     * create a new sv model
     * 
     * @param trans    transaction
     * @param subject  subject
     * @param newModel new model to create
     * @param attrs    attribute list
     */
    public Pair<SVModelTag, Model> _doCreateSvModel(MoTransaction trans, SVSubject subject, Model newModel,
            List<Attribute> attrs)
            throws Exception {

        // create a new model
        return _createModel(trans, subject, newModel, attrs, null, TAG_TYPE_CREATE);

    }

    /**
     * update model sync dependent in model table , based on tag
     * 
     * @param trans transaction
     * @param tag   target update model tag
     * @param model update model
     * @param attrs model atributes
     */
    public Pair<SVModelTag, Model> _doUpdateModel(MoTransaction trans, SVModelTag tag, Model model,
            List<Attribute> attrs) throws Exception {

        // to do the modify model action, ok, check these attributes
        PIMBase.verifyPIMAtrribute(attrs);

        // replace system attributes
        attrs = replaceSysAttribute(attrs);

        // Validation and the guid replacement run before the lock, as in _createModel.
        lockOp();
        try {
            // reload tag to avoid some one modify model at same time
            tag = (SVModelTag) trans.getMo(tag.getRDN());

            // only exclusive
            if (!LockUtil.isLockExclusive(tag))
                throw new RuntimeException("Only exclusive PIM can be modified");

            // if is deleted, can not do it
            if (LockUtil.isDeleted(tag))
                throw new RuntimeException("Deleted PIM can not be modified");

            // if tag is created
            if (LockUtil.isCreated(tag)) {
                // i must check this name of new is duplicate with org pim
                Model sameNamePim = getOrgPimByName(model.getName());

                if (sameNamePim != null)
                    throw new Exception(SrvRes.getString("Name is duplicate with original PIM"));
            }

            // check for not created , can it be modify or not ???
            if (!LockUtil.isCreated(tag)) {
                // now i need check something , include old and new attribute
                // i can only modify some attribute proirty, other can not be modified
                List<Attribute> oldAttrs = trans.getModelAttrList(model.getRDN());

                // Attributes are matched by RDN. An existing attribute may change only its label,
                // description and similar properties; name, type, max, default, nullable and
                // customer extension must stay the same.
                for (Attribute now : attrs) {
                    boolean blFound = false;
                    for (Attribute old : oldAttrs) {
                        if (!now.getRDN().equals(old.getRDN()))
                            continue;

                        blFound = true;

                        // name can not be modified
                        if (!ToolUtilities.isStringEqual(now.getName(), old.getName())) {
                            throw new Exception(
                                    SrvRes.getString("Attribute name can not be modified") + " : " + now.getName());
                        }

                        // data type can not be modified
                        if (!ToolUtilities.isStringEqual(now.getType(), old.getType())) {
                            throw new Exception(
                                    SrvRes.getString("Attribute data type can not be modified") + " : " + now.getName());
                        }

                        // max value can not be modified
                        if (!ToolUtilities.isStringEqual(MDUtil.getAttrMax(now), MDUtil.getAttrMax(old))) {
                            throw new Exception(
                                    SrvRes.getString("Attribute max value can not be modified") + " : " + now.getName());
                        }

                        // default can not be modified
                        if (!ToolUtilities.isStringEqual(now.getDefaultValue(), old.getDefaultValue())) {
                            throw new Exception(
                                    SrvRes.getString("Attribute default value can not be modified") + " : "
                                            + now.getName());
                        }

                        // null attribute can not be modified
                        if (now.getCanBeEmpty() != old.getCanBeEmpty()) {
                            throw new Exception(
                                    SrvRes.getString("Attribute nullable can not be modified") + " : " + now.getName());
                        }

                        // type of attribute can not be modified
                        if (old.isCustomerExtension()
                                && !ToolUtilities.isStringEqual(now.getCustomerExtension(),
                                        old.getCustomerExtension())) {
                            throw new Exception(
                                    SrvRes.getString("Attribute type can not be modified") + " : " + now.getName());
                        }
                    }

                    // none found ? mean new attributes can not be add in
                    if (!blFound) {
                        // new attribute can not be added to pim,
                        // because it is not a new model
                        throw new Exception(
                                SrvRes.getString("Can not add new attribute when modify PIM") + " : " + now.getName());

                    }
                }
            }

            // get the class name of the base model
            String svBaseModel = trans.getFullClassNameByModel(getSVPsmModel());

            // remove the class name, keep the package only
            int iPos = svBaseModel.lastIndexOf(".");
            if (iPos > 0)
                svBaseModel = svBaseModel.substring(0, iPos);

            // Does this name of model has been used ?
            // If found , try to clear it
            Model dirtModel = trans.getModelByClassName(svBaseModel + "." + model.getName());

            // The silent variant is used here. If the name is unchanged, dirtModel is this model
            // itself, and its own tag keeps it from being cleared.
            if (dirtModel != null)
                tryClearEmptyModel(trans.getMoMgr(), dirtModel.getRDN());

            model = trans.updateModelAttribute(model, attrs, getFixAttrGetter());

            // update tag object
            tag = (SVModelTag) tag.clone();
            // Set on created tags too; readers test created first.
            tag.setModified(true);

            // update mo
            tag = (SVModelTag) trans.updateMo(tag);

            // notification to update
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_MODEL_MODIFIED, new Object[] { tag, model });

            // done
            return new Pair(tag, model);
        } finally {
            // do unlock
            unlockOp();
        }

    }

    /**
     * if the model is created, delete the sv model and the tag
     * otherwise mark the tag as deleted
     * 
     * @param trans transaction
     * @param tag   target tag
     */
    public SVModelTag _offlineModel(MoTransaction trans, SVModelTag tag) throws Exception {

        // Cloned from the stored copy so the caller's tag is never modified. This method does not
        // take lockOp.
        tag = (SVModelTag) trans.getMo(tag.getRDN()).clone();

        // only exclusive
        if (!LockUtil.isLockExclusive(tag))
            throw new RuntimeException("Only exclusive PIM can be offline");

        // if created, just delte the creator model and tag
        if (LockUtil.isCreated(tag)) {
            // A created model has no original, so going offline removes the SV model and the tag.
            // The returned clone describes objects that no longer exist.
            deleteSvModel(trans, tag.getLocalPIMRdn());
            trans.deleteMo(tag.getRDN());

            return tag;
        }
        // if deleted, do nothing
        else if (LockUtil.isDeleted(tag))
            return tag;

        // set offline, actually not done
        tag.setDeleted(true);

        // update tag
        return (SVModelTag) trans.updateMo(tag);

    }

    /**
     * online model
     * 
     * @param trans transaction
     * @param tag   target tag
     */
    public SVModelTag _onlineModel(MoTransaction trans, SVModelTag tag) throws Exception {

        // Same reload-and-clone as _offlineModel. A tag that is not deleted is returned unchanged.
        tag = (SVModelTag) trans.getMo(tag.getRDN()).clone();

        // only exclusive
        if (!LockUtil.isLockExclusive(tag))
            throw new RuntimeException("Only exclusive PIM can be offline");

        if (!LockUtil.isDeleted(tag))
            return tag;

        // set online
        tag.setDeleted(false);

        // update tag
        return (SVModelTag) trans.updateMo(tag);
    }

    /**
     * revert all changes of this model
     * when modified , need to revert model to original model
     * 
     * @trans transaction
     * @tag modified model
     */
    public Pair<SVModelTag, Model> _revertModel(MoTransaction trans, SVModelTag tag) throws Exception {

        // Reentrant: _doUpdateModel takes this lock again on the same thread.
        lockOp();
        try {
            tag = (SVModelTag) trans.getMo(tag.getRDN()).clone();

            // i must check this pim mode, it only can be exclusive
            if (!LockUtil.isLockExclusive(tag))
                throw new RuntimeException("Only exclusive PIM can revert");

            // created or deleted pim, can NOT do the revert
            if (LockUtil.isCreated(tag) || LockUtil.isDeleted(tag))
                throw new RuntimeException("Only modified PIM can revert");

            // get sv model
            Model svModel = (Model) trans.getMo(tag.getLocalPIMRdn()).clone();
            // Not cloned: the original is only read here.
            Model orgModel = (Model) trans.getMo(tag.getDependPIMRdn());

            // set basic data of original model to sv model
            svModel.setName(orgModel.getName());
            svModel.setLable(orgModel.getLable());
            svModel.setDescription(orgModel.getDescription());

            // get sv attributes, and org attribute
            List<Attribute> svAttrs = trans.getModelAttrList(svModel.getRDN());
            List<Attribute> orgAttrs = trans.getModelAttrList(orgModel.getRDN());

            // find all overlab attribute, and modify it , save to map
            Map<String, Attribute> newAttrs = new TreeMap<String, Attribute>();
            // Each SV attribute is cloned so its RDN stays, which lets it pass _doUpdateModel's
            // RDN match. Only label and description are taken back from the original.
            for (Attribute svAttr : svAttrs) {
                for (Attribute orgAttr : orgAttrs) {
                    // found the attribute
                    if (!svAttr.getName().equals(orgAttr.getName()))
                        continue;

                    // clone a new one to set
                    Attribute newAttr = (Attribute) svAttr.clone();
                    newAttr.setLable(orgAttr.getLable());
                    newAttr.setDescription(orgAttr.getDescription());

                    // put to map
                    newAttrs.put(newAttr.getName(), newAttr);
                    break;
                }
            }

            // prepare attribute to save
            // change attribute order
            List<Attribute> sortAttrs = new ArrayList<Attribute>();
            // Order follows the original. SV attributes that have no original counterpart are
            // dropped. For example, original [a,b] and SV [b,x,a] give [a',b'].
            for (Attribute orgAttr : orgAttrs) {
                Attribute newAttr = newAttrs.get(orgAttr.getName());
                if (newAttr != null)
                    sortAttrs.add(newAttr);
            }

            // update attribute , it will do all checks
            Pair<SVModelTag, Model> pair = _doUpdateModel(trans, tag, svModel, sortAttrs);

            // after update the model attribute and lable
            tag = pair.left;
            // _doUpdateModel set the modified flag; clearing all flags here makes the reverted tag
            // plain again.
            tag = (SVModelTag) tag.clone();
            LockUtil.resetAllFlag((ManagedData) tag);

            // the last i need update tag lock and create flag with this
            tag = (SVModelTag) trans.updateMo(tag);

            // updated return it
            return new Pair(tag, pair.right);
        } finally {
            // do unlock
            unlockOp();
        }

    }

    /**
     * unlock an exclusive checked out model
     * 
     * @param trans transaction
     * @param tag   target tag to unlock
     * @param user  user who send this request
     */
    public SVModelTag _unlockModel(MoTransaction trans, SVModelTag tag, String user) throws Exception {

        lockOp();
        try {
            // The caller's tag object is checked; it is not reloaded first.
            if (!LockUtil.isLockExclusive(tag))
                throw new Exception(SrvRes.getString("Only exclusive PSM can be unlocked"));

            // get the subject and check who check this pim
            SVSubject subject = (SVSubject) trans.getMo(tag.getPDN());

            // Only the user owning the tag's subject may unlock it.
            if (!ToolUtilities.isStringEqual(subject.getUser(), user))
                throw new Exception(
                        SrvRes.getString("PIM is locked by another user") + " : " + getUserInfo(user));

            // if modified, it is not allow to unlock. skip it
            if (LockUtil.isModified(tag))
                throw new Exception(SrvRes.getString("PIM has been modified, please revert first"));

            // reset lock type to 1
            LockUtil.setLockType(tag, 1);

            // do update cmd
            tag = (SVModelTag) trans.updateMo(tag);

            // clear tags of the subject that are no longer needed
            tryClearAloneModelTag(trans, tag.getPDN());

            // The tag is reread by RDN because the cleanup above may have removed it.
            return (SVModelTag) trans.getMo(tag.getRDN());
        } finally {
            unlockOp();
        }

    }

    /**
     * get fix attribute provider , that means attribute should keep same with SV
     * model
     */
    public BaseMgr.ModelFixAttrGetter getFixAttrGetter() {
        // Fixed attributes are decided by SVPSM, so model updates keep them in line with the base
        // model.
        return new BaseMgr.ModelFixAttrGetter() {
            @Override
            public Set<String> getFixedAttr() {
                return SVPSM.getFixedAttr();
            }

            @Override
            public boolean isAttrFixed(String attrName) {
                return SVPSM.isAttrFixed(attrName);
            }
        };
    }

    /**
     * get or create a SV model Tag
     * if a tag already exists and its lock type is not higher than the new one,
     * the existing tag is returned
     * 
     * @param subject subject tp attach
     * @param svModel model for next step
     * @param orgModel if not 'null' , detect real check in, and attach to tag
     */
    protected SVModelTag getOrCreateTag(MoTransaction trans, SVSubject subject,
            Model svModel, Model orgModel, int opType) throws Exception {

        lockOp();
        try {
            SVModelTag existTag = null;

            // An existing tag is only looked up when there is an original; a created model always
            // gets a new tag.
            if (orgModel != null)
                existTag = getSvModelTag_ByOrgModel(trans, subject.getRDN(), orgModel.getRDN());

            // prepare a new SV lock tag, for compare
            SVModelTag newTag = (SVModelTag) trans.newMoByClass(SVModelTag.class);
            newTag.setPDN(subject.getRDN());
            newTag.setRelatedPIM(svModel.getRDN(), orgModel == null ? null : orgModel.getRDN());

            // The new tag starts with no flags. The default branch, which covers share, clears
            // them again and sets lock type 1.
            LockUtil.resetAllFlag((ManagedData) newTag);
            switch (opType) {
                // a new sv tag ? mean PIM is not exist,
                // and this node is create , means this is a new change to PIM
                case TAG_TYPE_CREATE:
                    LockUtil.setCreateFlag(newTag, true);
                    LockUtil.setLockType(newTag, 2);
                    break;

                case TAG_TYPE_MODIFY:
                    LockUtil.setLockType(newTag, 2);
                    break;

                default:
                    LockUtil.resetAllFlag((ManagedData) newTag);
                    LockUtil.setLockType(newTag, 1);
                    break;
            }

            // create a new lock tag
            if (existTag == null)
                return (SVModelTag) trans.createMo(newTag);

            // if the lock type of exist tag is not higher than new one
            // return old one
            if (!LockUtil.isLockHigher(LockUtil.getLockType(existTag), LockUtil.getLockType(newTag)))
                return existTag;

            // update a new tag, and return
            newTag.setID(existTag.getID());

            // same with exist tag, just return it
            if (newTag.equals(existTag))
                return existTag;

            return (SVModelTag) trans.updateMo(newTag);
        } finally {
            // do unlock
            unlockOp();
        }
    }

    /**
     * get sv model tag by original model
     * 
     * @param trans       trans object
     * @param subject     sv subject
     * @param orgModelRdn original model
     */
    public SVModelTag getSvModelTag_ByOrgModel(MoTransaction trans, String subject, String orgModelRdn)
            throws McException {

        // get fit rdn from path
        String fullDN = trans.getMoMgr().getDN(subject);

        // create 2 name value pairs
        NameValuePair<String> nvSubject = new NameValuePair<String>("PDN", fullDN);
        NameValuePair<String> nvDepModel = new NameValuePair<String>("dependPim", DNParser.getRDN(orgModelRdn));

        // Both conditions must hold. If several tags match, only the first is returned.
        List<ManagedData> lstMos = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVModelTag.class),
                (NameValuePair<String>) MDUtil.newAndNv(nvSubject, nvDepModel));

        if (ToolUtilities.isObjectEmpty(lstMos))
            return null;

        // get first and return
        return (SVModelTag) lstMos.get(0);
    }

    /**
     * get all tags by original model
     * result may has multi tags
     * 
     * @param trans       transaction
     * @param orgModelRdn original model for all sv model
     * @return list of all SVModelTag
     */
    public List<SVModelTag> getAllSvModelTag_ByOrgModel(MoTransaction trans, String orgModelRdn) throws McException {

        List<SVModelTag> lstTags = new ArrayList<SVModelTag>();

        NameValuePair<String> nvDepModel = new NameValuePair<String>("dependPim", DNParser.getRDN(orgModelRdn));

        List<ManagedData> lstMos = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVModelTag.class), nvDepModel);

        // none to be found . just return
        if (ToolUtilities.isObjectEmpty(lstMos))
            return lstTags;

        for (ManagedData mo : lstMos)
            lstTags.add((SVModelTag) mo);

        return lstTags;
    }

    /**
     * find exist exclusive tag that use orgModel
     */
    public List<SVModelTag> getAllExclusiveModelTag_ByOrgModel(MoTransaction trans, String orgModelRdn)
            throws McException {

        List<SVModelTag> lstTags = new ArrayList<SVModelTag>();

        NameValuePair<String> nvDepModel = new NameValuePair<String>("dependPim", DNParser.getRDN(orgModelRdn));

        List<ManagedData> lstMos = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVModelTag.class), nvDepModel);

        // none to be found . just return
        if (ToolUtilities.isObjectEmpty(lstMos))
            return lstTags;

        for (ManagedData mo : lstMos) {
            // Filtered in memory, because the store query only filters on the original model.
            if (LockUtil.isLockExclusive(mo))
                lstTags.add((SVModelTag) mo);
        }

        return lstTags;
    }

    /**
     * has any sv model tag that mapping a local model .
     * 
     * @param trans         trans object
     * @param localModelRdn target sv model
     */
    public boolean hasSvModelTag_BySvModel(MoTransaction trans, String localModelRdn) throws McException {
        NameValuePair<String> nvLocalPim = new NameValuePair<String>("localPim", DNParser.getRDN(localModelRdn));

        // find all tag list
        int iCnt = trans.getMoMgr().getMOListCount(MDUtil.getClassNameForMo(SVModelTag.class), nvLocalPim, false, null,
                null);

        return iCnt > 0;
    }

    /**
     * get all sv model tag by sv model
     * 
     * @param trans         trans
     * @param localModelRdn local model
     * @return List<SVModelTag>
     */
    public List<SVModelTag> getSvModelTag_BySvModel(MoTransaction trans, String localModelRdn) throws McException {
        List<SVModelTag> lstTags = new ArrayList<SVModelTag>();

        NameValuePair<String> nvLocalPim = new NameValuePair<String>("localPim", DNParser.getRDN(localModelRdn));

        // find all tag list
        List<ManagedData> lstMos = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVModelTag.class), nvLocalPim);

        // none to be found?
        if (ToolUtilities.isObjectEmpty(lstMos))
            return lstTags;

        // for all to move to local list
        for (ManagedData mo : lstMos) {
            lstTags.add((SVModelTag) mo);
        }

        return lstTags;
    }

    // get all sv model tag of a subject
    public List<SVModelTag> getAllSvModelTag_BySubject(MoTransaction trans, String subject) throws McException {
        return getAllSvModelTag_BySubject(trans, subject, false);
    }

    // get all sv model tag of a subject
    public List<SVModelTag> getAllSvModelTag_BySubject(MoTransaction trans, String subject, boolean isOnlyExclusive)
            throws McException {
        List<SVModelTag> lstTags = new ArrayList<SVModelTag>();

        // get fit rdn from path
        String fullDN = trans.getMoMgr().getDN(subject);

        NameValuePair<String> nvSubject = new NameValuePair<String>("PDN", fullDN);

        // find all tag list
        List<ManagedData> lstMos = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVModelTag.class), nvSubject);

        // none to be found?
        if (ToolUtilities.isObjectEmpty(lstMos))
            return lstTags;

        // for all to move to local list
        for (ManagedData mo : lstMos) {
            // only get exclusive ??
            if (isOnlyExclusive && !LockUtil.isLockExclusive(mo))
                continue;

            lstTags.add((SVModelTag) mo);
        }

        return lstTags;

    }

    /**
     * Uses the first tag for the SV model and returns null when there is no tag or the tag has no
     * original.
     */
    public Model getOriginalModel(MoTransaction trans, String svModelRdn)
            throws McValidationException, McException {
        NameValuePair<String> nvLocalPim = new NameValuePair<String>("localPim", DNParser.getRDN(svModelRdn));

        // find all tag list
        List<ManagedData> allTags = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVModelTag.class), nvLocalPim);

        // none to be found ?
        if (ToolUtilities.isObjectEmpty(allTags))
            return null;

        // get first tag
        SVModelTag tag = (SVModelTag) allTags.get(0);

        // not original model exist ??
        if (!tag.hasDependPIM())
            return null;

        // get tag object
        String sOrgModel = tag.getRealDependPIMRdn();

        // get original model
        return (Model) trans.getMoMgr().getMO(sOrgModel);
    }

    /**
     * if subject has a PSM model , try to clear it
     * 
     * PSM model rule in SV is
     * a. if it still has data, just remain it
     * b. if it is exclusive lock, just remain it
     * c. if it is created, just remain it
     * otherwise the tag is deleted
     * 
     * @param trans   trans
     * @param subject target subject
     */
    public void tryClearAloneModelTag(MoTransaction trans, String subject) throws McException {

        // get all tags of subject
        List<SVModelTag> allTags = getAllSvModelTag_BySubject(trans, subject);

        // none to be found , just exit
        if (ToolUtilities.isObjectEmpty(allTags))
            return;

        // Data belonging to the subject is stored with this full DN as parent.
        String sPdn = trans.getDN(subject);

        // do the try clear
        for (SVModelTag tag : allTags) {
            // does it has some data belong, if yes, return back
            String sLocalPIM = tag.getLocalPIMRdn();
            String modelClass = trans.getFullClassNameByModel(sLocalPIM);

            // get data belong this PSM
            int iChildCnt = trans.getMoMgr().getMOListCount(modelClass, new NameValuePair<String>("PDN", sPdn), false,
                    null, null);

            // it is exists
            if (iChildCnt > 0)
                continue;

            // exclusive, can not clear it
            if (LockUtil.isLockExclusive(tag))
                continue;

            if (LockUtil.isCreated(tag))
                continue;

            // notif tag is empty
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_TAG_PSM_IS_ENMPTY, new Object[] { tag });

            // delete it
            trans.deleteMo(tag.getRDN());
        }
    }

    /**
     * after delete model and clear tag
     * this action will clear the local models and tags of the original model
     * 
     * @param conn     connection
     * @param orgModel deleted model
     */
    public void tryClearTagAfterDeleteModel(MDMgrConn conn, Model orgModel) throws Exception {
        // create trans
        MoTransaction trans = new MoTransaction(conn);

        // get all sv model tag by PIM
        List<SVModelTag> lstTags = getAllSvModelTag_ByOrgModel(trans, orgModel.getRDN());

        // nothing need to do ?
        if (ToolUtilities.isObjectEmpty(lstTags))
            return;

        // ok ~ just delete all tag , and its local pim
        for (SVModelTag tag : lstTags) {
            // delete pim if is not empty
            if (!ToolUtilities.isStringEmpty(tag.getLocalPIMRdn()))
                deleteSvModel(trans, tag.getLocalPIMRdn());

            // now delete tag
            trans.deleteMo(tag.getRDN());
        }

    }

    /**
     * try to clear a exist empty model
     * 
     * @param moMgr     DB mgr
     * @param sLocalPIM target model
     */
    public void tryClearEmptyModel(MDMgrConn moMgr, String sLocalPIM) throws Exception {
        // Normalised to RDN so the SVPSM comparison and the lookups below match.
        sLocalPIM = DNParser.getRDN(sLocalPIM);

        // if is SVPSM, forbit to clear it
        if (getInstance().getSVPsmModel().getRDN().equals(sLocalPIM))
            return;

        MoTransaction trans = new MoTransaction(moMgr);

        // get model
        Model svModel = (Model) trans.getMo(sLocalPIM);

        // not exists ? no need to delete
        if (svModel == null)
            return;

        // has any sv model tag that mapping to it , PIM is using , dont clear it
        if (hasSvModelTag_BySvModel(trans, sLocalPIM))
            return;

        // has lower mo ? do not clear it
        String modelClass = trans.getFullClassNameByModel(sLocalPIM);

        // A null filter counts objects of this class across all subjects.
        int iCount = trans.getMoMgr().getMOListCount(modelClass, null, false, null, null);
        if (iCount > 0)
            return;

        // ok clear it
        deleteSvModel(trans, sLocalPIM);
    }

    /**
     * try to clear a exist empty model
     * this method will throw error if find out issues
     * 
     * @param moMgr     DB mgr
     * @param sLocalPIM target model
     */
    public void tryClearEmptyModel_WithError(MDMgrConn moMgr, String sLocalPIM) throws Exception {
        // Same checks as tryClearEmptyModel, but a model still in use throws with a reason instead
        // of returning silently.
        sLocalPIM = DNParser.getRDN(sLocalPIM);

        // if is SVPSM, forbit to clear it
        if (getInstance().getSVPsmModel().getRDN().equals(sLocalPIM))
            return;

        MoTransaction trans = new MoTransaction(moMgr);

        // get model
        Model svModel = (Model) trans.getMo(sLocalPIM);

        // not exists ? no need to delete
        if (svModel == null)
            return;

        // has any sv model tag that mapping to it , PIM is using , dont clear it
        if (hasSvModelTag_BySvModel(trans, sLocalPIM)) {
            List<SVModelTag> existTags = getSvModelTag_BySvModel(trans, sLocalPIM);

            String s = "";
            for (SVModelTag tag : existTags) {
                SVSubject tagSubject = (SVSubject) trans.getMo(tag.getPDN());
                // Builds a list such as "S1(u1) , S2(u2)" naming every subject and user that holds
                // a tag.
                s += (s.equals("") ? "" : " , ") + tagSubject.getName() + "(" + tagSubject.getUser() + ")";
            }

            throw new Exception(SrvRes.getString("Failed to clear PIM because it is locked by") + " : " + s);
        }

        // has lower mo ? do not clear it
        String modelClass = trans.getFullClassNameByModel(sLocalPIM);

        int iCount = trans.getMoMgr().getMOListCount(modelClass, null, false, null, null);
        if (iCount > 0)
            throw new Exception(
                    SrvRes.getString("Failed to clear PIM because there still is data belong to PIM"));

        // ok clear it
        deleteSvModel(trans, sLocalPIM);

    }

    /**
     * delete sv model
     * 
     * @param trans    transaction
     * @param localPim local pim name
     */
    protected void deleteSvModel(MoTransaction trans, String localPim) throws Exception {
        Model model = (Model) trans.getMo(localPim);
        // Missing models are skipped, and the notification fires only when a model was actually
        // deleted.
        if (model != null) {
            trans.deleteModel(model);

            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_MODEL_DELETED, new Object[] { model });
        }
    }

    /**
     * get user information, called in checkOutModel and _unlockModel
     */
    public String getUserInfo(String sUser) {
        // Returns the user unchanged; subclasses may override it to give more detail in messages.
        return sUser;
    }
}
