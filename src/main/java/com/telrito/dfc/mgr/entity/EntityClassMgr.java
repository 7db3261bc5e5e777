/*
 * Manages entity-class models, where every class other than the base one is a model linked to the
 * base entity model by an inheritance relationship. This singleton lists, creates, saves, imports
 * and deletes those classes through a model-manager connection that is taken with getMoMgr and
 * released in a finally block. It also reads entity values stored as XML in PSM attributes and
 * finds the PIMs that reference an entity class. It walks the file system for files matching a
 * file entity's path pattern, substitutes environment variables into strings and passes
 * entity-rule calls to EntityRuleMgr. The base entity model is loaded once, cached, and shared by
 * most of the class queries.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class EntityClassMgr extends BaseMgr implements EntityClassIntf {

    /**
     * Created on the first getInstance call. That method is synchronized, so concurrent first
     * calls still yield one instance, and the protected constructor leaves subclasses as the only
     * other way to build one.
     */
    private static EntityClassMgr _instance = null;

    protected EntityClassMgr() {
    }

    public synchronized static EntityClassMgr getInstance() {
        if (_instance == null) {
            _instance = new EntityClassMgr();
        }
        return _instance;
    }

    /**
     * Searches all classes, the base one included, by name. When nothing matches, it returns the
     * base entity model instead of null, so callers get a model they can use.
     */
    @Override
    public Model getEntityClass(String entClassName) throws Exception {
        Set<Model> allClasses = getAllEntityClass(true);
        for (Model entClass : allClasses) {
            if (ToolUtilities.isStringEqual(entClass.getName(), entClassName)) {
                return entClass;
            }
        }
        return getBaseEntityClass();
    }

    /**
     * Cache for the base entity model, filled once by getBaseEntityClass and guarded by that
     * method's lock.
     */
    Model _baseEntityClassModel = null;

    public synchronized Model getBaseEntityClass() {
        if (_baseEntityClassModel == null) {
            try {
                // The model is found through the class name derived from BasicDBEntity, and its
                // label is set only on this first load. A validation failure is rethrown unchecked
                // so that callers need not declare it.
                _baseEntityClassModel = getModelByClassName(MDUtil.getClassNameForMo(BasicDBEntity.class));
                _baseEntityClassModel.setLable(BasicDBEntity.DBENTITY_DESC);
            } catch (McValidationException exp) {
                throw new RuntimeException(exp);
            }
        }
        return _baseEntityClassModel;
    }

    public Set<KeyValuePair> getAllEntityClassName(boolean isNeedBasic) throws Exception {
        // The TreeSet orders the name and label pairs by KeyValuePair's own ordering, and pairs
        // that compare equal are kept once.
        Set<KeyValuePair> sName = new TreeSet<KeyValuePair>();
        Set<Model> allEnt = getAllEntityClass(isNeedBasic);
        for (Model ent : allEnt) {
            sName.add(new KeyValuePair(ent.getName(), ent.getNameText()));
        }
        return sName;
    }

    /**
     * 获取所有实体类型
     *
     * @param isNeedBasic 是否包含基础实体类型
     */
    public Set<Model> getAllEntityClass(boolean isNeedBasic) throws Exception {
        // The TreeSet keeps the result sorted and drops models that compare equal.
        Set<Model> allEntClass = new TreeSet<Model>();
        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            Model baseEntClass = getBaseEntityClass();

            if (isNeedBasic) {
                allEntClass.add(baseEntClass);
            }

            //派生类
            Set<String> allEntClassRDN = moMgr.getModelMgr().getAllSourceModels(baseEntClass.getRDN(), true);
            // The base model's source models are fetched with the true flag, and each is kept only
            // if the model manager confirms it inherits from the base.
            for (String entClassRdn : allEntClassRDN) {
                ManagedData model = getMo(entClassRdn);
                if (moMgr.getModelMgr().isInheritedFrom(model.getRDN(), baseEntClass.getRDN())) {
                    // When isNeedBasic is true, the base may reach this point again, but the set
                    // already holds it, so it appears once. When isNeedBasic is false, it is
                    // skipped here to match the step above.
                    if (!isNeedBasic && model.getRDN().equals(getBaseEntityClass().getRDN())) {
                        continue;
                    }
                    allEntClass.add((Model) model);
                }
            }
        } finally {
            // The connection is handed back on both normal return and exception.
            releaseMoMgr(moMgr);
        }
        return allEntClass;

    }

    /**
     * 创建数据库实体
     *
     * @param entType
     * @param attributeList
     * @throws Exception
     */
    public Model createEntityClass(Model entType, List<Attribute> attributeList) throws Exception {
        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            //派生类
            MDBase newModel = moMgr.getModelMgr().createModel(entType, attributeList);

            // createModel returns the data object, so the model itself is reloaded by its model
            // RDN before it can be linked.
            Model newEntType = (Model) moMgr.getMO(newModel.getModelRDN());
            // Links the new class to the base entity model with an inheritance relationship under
            // the root, which is what lets getAllEntityClass find it later.
            Relationship s2d_comp = MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), newEntType, getBaseEntityClass(), RootMD.getInstance().getRDN());
            s2d_comp = (Relationship) moMgr.createMO(s2d_comp);
            // One commit covers both the new model and its relationship. If either step throws, no
            // commit is issued and the finally block only releases the connection.
            moMgr.commit();
            return newEntType;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 保存模型
     *
     * @param entType
     * @param attributeList
     * @throws Exception
     */
    public Model saveEntityClass(Model entType, List<Attribute> attributeList) throws Exception {
        // The base entity class is returned as given and never rewritten. An unknown RDN creates
        // the class, while a known one updates its attributes and broadcasts ENTITY_CLASS_UPDATE;
        // the create path returns without that event.
        if (ToolUtilities.isStringEqual(entType.getName(), BasicDBEntity.class.getSimpleName())) {
            return entType;
        }

        //是否在mo中有此模型，没有就创建
        if (null == getMo(entType.getRDN())) {
            return createEntityClass(entType, attributeList);
        }
        entType = updateModelAttribute(entType, attributeList, null);

        EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENTITY_CLASS_UPDATE, new Object[]{entType});

        return entType;
    }

    public void importEntityClass(byte[] fileContent, boolean includeMDData, boolean ignoreError, boolean ignoreVersion) throws McException, IOException {
        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            // Version checking is turned off only when ignoreVersion is true. When it is false,
            // the connection's existing setting is left untouched.
            if (ignoreVersion) {
                moMgr.setVersionEnable(!ignoreVersion);
            }
            // The restore returns the RDN of the restored model, which is committed before being
            // read back, so the update event carries the stored class.
            String modelRDN = BackupUtil.restoreModeFromString(moMgr, fileContent, includeMDData, ignoreError);
            autoCommit(moMgr);

            Model entClass = (Model) moMgr.getMO(modelRDN);
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENTITY_CLASS_UPDATE, new Object[]{entClass});
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 删除模型
     *
     * @param entType
     * @throws Exception
     */
    public void deleteEntityClass(Model entType) throws Exception {
        // The PIM usage check runs before the basic-class check, so a basic class that some PIM
        // references reports the PIM message. The model is deleted only after both checks pass.
        String sVerifyInfo = verifyPIMUseEntityClass(entType.getName());

        if (!ToolUtilities.isStringEmpty(sVerifyInfo)) {
            throw new Exception(SrvRes.getString("can_not_delete_entity_class_has_pim") + sVerifyInfo);
        }

        if (BasicDBEntity.isBasicEntity(entType.getName())) {
            throw new Exception(SrvRes.getString("can_not_delete_basic_entity_class"));
        }

        deleteModel(entType);
    }

    /**
     * 根据GUID获取实体
     *
     * @param sGuid
     * @param sAttrName
     * @throws Exception
     */
    public MdaEntity getEntityByGUID(String sGuid, String sAttrName) throws Exception {
        // Returns null when no PSM has this GUID; otherwise it reads the entity from the named
        // attribute.
        ManagedData psm = mdaMgr.getInstance().getPSMByGUID(sGuid);
        if (psm == null) {
            return null;
        }
        return getEntityFromPsm(psm, sAttrName);
    }

    /**
     * 获取实体
     *
     * @param psm
     * @param attType
     */
    public MdaEntity getEntityFromPsm(ManagedData psm, Attribute attType) throws Exception {
        // Only attributes whose customer extension marks an entity are accepted, and any other
        // attribute throws. An empty stored value gives null, a database entity is parsed from XML
        // by DBEntityFactory with this manager as context, a file entity is parsed by
        // FileEntityUtil, and any other entity kind also gives null.
        if (attType.isCustomerExtension() && PIMBase.isEntity(attType.getCustomerExtension())) {

            String sValue = psm.getAttribute(attType.getName()).toString();
            if (ToolUtilities.isStringEmpty(sValue)) {
                return null;
            }

            if (PIMBase.isDBEntity(attType.getCustomerExtension())) {
                //数据库实例
                return DBEntityFactory.getFactory().parseXml(this, "" + sValue);

            } else if (PIMBase.isFileEntity(attType.getCustomerExtension())) {
                //文件实体解析
                return FileEntityUtil.parseXmlWithoutError(sValue);
            }

            return null;
        } else {
            throw new RuntimeException(dfcutil.getString("This attribute is not a entity") + " : " + attType.getName());
        }
    }

    /**
     * 获取实体
     *
     * @param psm
     * @param sAttrName
     */
    public MdaEntity getEntityFromPsm(ManagedData psm, String sAttrName) throws Exception {
        // Same flow as the Attribute overload, except that the attribute type is looked up on the
        // PSM by name.
        AttributeType attType = psm.getAttributeType(sAttrName);
        if (attType.isCustomerExtension() && PIMBase.isEntity(attType.getCustomerExtension())) {

            String sValue = psm.getAttribute(sAttrName).toString();
            if (ToolUtilities.isStringEmpty(sValue)) {
                return null;
            }

            if (PIMBase.isDBEntity(attType.getCustomerExtension())) {
                //数据库实例
                return DBEntityFactory.getFactory().parseXml(this, "" + sValue);

            } else if (PIMBase.isFileEntity(attType.getCustomerExtension())) {
                //文件实体解析
                return FileEntityUtil.parseXmlWithoutError(sValue);
            }

            return null;
        } else {
            throw new RuntimeException(dfcutil.getString("This attribute is not a entity") + " : " + sAttrName);
        }
    }

    /**
     * 根据实体规则和变量计算获取真实实体名称
     *
     * @param guid
     * @param sAttrName
     * @param mapVars
     * @throws Exception
     */
    public String getEntityRealName(String guid, String sAttrName, Map<String, String> mapVars) throws Exception {
        // Returns null when the GUID has no PSM. Otherwise the stored entity and the variable map
        // go to EntityUtil, which derives the name with this manager's help.
        ManagedData psm = mdaMgr.getInstance().getPSMByGUID(guid);
        if (psm == null) {
            return null;
        }
        MdaEntity entity = getEntityByGUID(guid, sAttrName);
        return EntityUtil.calcRealEntityName(entity, mapVars, this);
    }

    @Override
    public List<Attribute> getEntityAttrTypes(String sEntityClassRDN) throws Exception {
        return getModelAttrList(sEntityClassRDN);
    }

    @Override
    public ManagedData newEntityMo(Model model) throws Exception {
        return newMoByModel(model);
    }

    /**
     * 根据实体配置查询当前存在的文件实例
     *
     * @param entity
     */
    public List<FileInfo> queryFileEntityInstanc(FileEntity entity) throws Exception {
        // Same query without an environment, so no variable substitution is done on the pattern.
        return queryFileEntityInstanc(entity, null);
    }

    /**
     * 根据实体配置查询当前存在的文件实例
     *
     * @param entity
     * @param env
     */
    public List<FileInfo> queryFileEntityInstanc(FileEntity entity, EnvMO env) throws Exception {
        List<FileInfo> fileReturn = new ArrayList<FileInfo>();
        if (entity == null || ToolUtilities.isStringEmpty(entity.getFileName())) {
            return fileReturn;
        }

        // Backslashes are turned into slashes first, so "a\b" and "a/b" split into the same
        // levels.
        String sFullFileFormat = entity.getFileName();

        //统一目录的分隔符为斜杠
        sFullFileFormat = ToolUtilities.replaceAll(sFullFileFormat, "\\", "/");

        //替换环境变量
        if (env != null) {
            // Environment variables are substituted before splitting, so one variable may expand
            // into several path levels.
            sFullFileFormat = EntityClassMgr.getInstance().replaceEnvVar(env, sFullFileFormat);
        }

        //将各级目录分解
        List<String> lstFormat = ToolUtilities.getSplitedString(sFullFileFormat, "/", true);
        // Splitting on "/" gives one pattern per path level; with no levels there is nothing to
        // search.
        if (ToolUtilities.isObjectEmpty(lstFormat)) {
            return fileReturn;
        }

        // An empty current directory tells queryEntityFolder to start from "/" followed by the
        // first level.
        return queryEntityFolder("", lstFormat);

    }

    /**
     * Recursive walk in which sCurrDir is the path reached so far and lstFormat holds the levels
     * still to match, the first of which must match the last name in sCurrDir. A matching existing
     * file is returned at once, and a matching directory recurses into every child with that level
     * removed. Once the levels run out, the next call returns empty, so only files are returned,
     * and a file can also match at an intermediate level.
     */
    public List<FileInfo> queryEntityFolder(String sCurrDir, List<String> lstFormat) throws Exception {
        List<FileInfo> matchedFile = new ArrayList<FileInfo>();

        //没有有效的目录结构
        if (ToolUtilities.isObjectEmpty(lstFormat)) {
            return matchedFile;
        }

        String sCurrFormat = lstFormat.get(0);

        //开头，由于可能文件夹有空格，所以不能用trim()
        if (ToolUtilities.isStringEmpty(sCurrDir)) {
            // Happens only on the first call. The levels [data, logs] start the walk at "/data",
            // whose name then matches its own level below.
            sCurrDir = "/" + sCurrFormat;
        }

        File currFile = new File(sCurrDir + "/");

        boolean isMatch = false;
        // A level matches by exact name, or, when it contains "@", by the regular expression that
        // DBEntityUtil builds from it.
        if (ToolUtilities.getPureFileName(sCurrDir).equals(sCurrFormat)) {
            isMatch = true;
        } else if (sCurrFormat.indexOf("@") >= 0) {
            String subDir = ToolUtilities.getPureFileName(sCurrDir);
            //Windows下文件名不区分大小写，按小写匹配
            if (ToolUtilities.isRunningOnWindows()) {
                // On Windows the child name is lowercased and the expression is built with the
                // true flag. Elsewhere the name is used as it is and the false flag is passed.
                String sRegux = DBEntityUtil.getTableRegularExp(sCurrFormat, true, this);
                isMatch = subDir.toLowerCase().matches(sRegux);
            } else {
                String sRegux = DBEntityUtil.getTableRegularExp(sCurrFormat, false, this);
                isMatch = subDir.matches(sRegux);
            }

        }

        if (isMatch) {
            if (!currFile.exists()) {
                return matchedFile;
            }
            if (currFile.isFile()) {
                matchedFile.add(new FileInfo(currFile));
                return matchedFile;
            } else if (currFile.isDirectory()) {
                // The trimmed copy gives every child the same remaining levels while lstFormat
                // itself stays unchanged.
                List<String> lstSubFormat = new ArrayList<String>(lstFormat);
                lstSubFormat.remove(0);
                File[] childFiles = currFile.listFiles();
                if (!ToolUtilities.isObjectEmpty(childFiles)) {
                    for (File childFile : childFiles) {
                        List<FileInfo> child = queryEntityFolder(childFile.getAbsolutePath(), lstSubFormat);
                        if (!ToolUtilities.isObjectEmpty(child)) {
                            matchedFile.addAll(child);
                        }
                    }
                }
            }
        }

        return matchedFile;
    }

    /**
     * 根据实体配置查询当前存在的文件实例
     *
     * @param entity
     */
    public List<FileInfo> queryFileEntityInstane_old(FileEntity entity) throws Exception {
        List<FileInfo> fileReturn = new ArrayList<FileInfo>();
        if (entity == null || ToolUtilities.isStringEmpty(entity.getFileName())) {
            return fileReturn;
        }

        // Only the last path part is a pattern here; the directory must exist exactly as written,
        // or an exception names it. Each child whose name matches the case-sensitive expression is
        // returned, folders included.
        String sFullFile = entity.getFileName();
        String sDir = ToolUtilities.getDirectory(sFullFile);
        String sFileFormat = ToolUtilities.getPureFileName(sFullFile);

        if (ToolUtilities.isStringEmpty(sDir) || ToolUtilities.isStringEmpty(sFileFormat)) {
            //entity is invalid
            throw new Exception("Entity format is invalid");
        }

        File dir = new File(sDir);
        if (!dir.exists()) {
            throw new Exception("Directory is not existed : " + dir);
        }

        if (!dir.isDirectory()) {
            throw  new Exception("This is not valid directory : " + dir);
        }

        File[] allFiles = dir.listFiles();
        if (allFiles != null && allFiles.length >= 0) {
            String sRegux = DBEntityUtil.getTableRegularExp(sFileFormat, false, this);
            for (File file : allFiles) {
                String sPureFileName = ToolUtilities.getPureFileName(file.getAbsolutePath());
                if (sPureFileName.matches(sRegux)) {
                    fileReturn.add(new FileInfo(file));
                }
            }
        }

        return fileReturn;
    }

    /**
     * 校验是否有PIM引用了此实体类
     *
     * @param sEntityClass
     */
    public String verifyPIMUseEntityClass(String sEntityClass) throws McValidationException, McException {
        List<Model> lstPIM = getPIMWhoUseEntity(sEntityClass);

        // Null means that no PIM uses the class, which deleteEntityClass accepts as permission to
        // delete.
        if (ToolUtilities.isObjectEmpty(lstPIM)) {
            return null;
        }

        String sPimName = "";
        // Names are quoted and joined with commas, so PIMs A and B give "A", "B", which fills the
        // format slot of the resource message.
        for (Model model : lstPIM) {
            sPimName = sPimName + (ToolUtilities.isStringEmpty(sPimName) ? "" : ", ") + "\"" + model.getNameText() + "\"";
        }

        return String.format(SrvRes.getString("entity_class_has_used_pim"), sPimName);
    }

    /**
     * 获取使用了此实体类的PIM
     *
     * @param entityClass
     * @throws McValidationException
     * @throws McException
     */
    public List<Model> getPIMWhoUseEntity(String entityClass) throws McValidationException, McException {
        List<Model> lstRet = new ArrayList<Model>();

        Map<String, Model> lstPim = mdaMgr.getInstance().getAllPIMs();
        if (ToolUtilities.isObjectEmpty(lstPim)) {
            return lstRet;
        }

        // Only database-entity attributes are checked. The first one naming the class adds the
        // PIM, and the break skips its remaining attributes, so each PIM appears once.
        for (Model model : lstPim.values()) {
            List<Attribute> lstAttr = mdaMgr.getInstance().getModelAttrList(model.getRDN());

            if (ToolUtilities.isObjectEmpty(lstAttr)) {
                continue;
            }

            for (Attribute attr : lstAttr) {
                if (!attr.isCustomerExtension() || ToolUtilities.isStringEmpty(attr.getCustomerExtension())) {
                    continue;
                }
                String sExt = attr.getCustomerExtension();
                if (!PIMBase.isDBEntity(sExt)) {
                    continue;
                }

                String sEntityClass = PIMBase.getDBEntityClass(sExt);
                if (entityClass.equals(sEntityClass)) {
                    lstRet.add(model);
                    break;
                }
            }
        }

        return lstRet;
    }

    /**
     * 获取所有实体规则
     *
     * @throws Exception
     */
    @Override
    public Collection<EntityRule> getAllEntityRule() throws Exception {
        // Each rule call below goes straight to the EntityRuleMgr singleton; this manager keeps no
        // rule state of its own.
        return EntityRuleMgr.getIntance().getAllEntityRule();
    }

    /**
     * 获取所有实体规则名称
     */
    @Override
    public Set<String> getAllEntityRuleName() throws Exception {
        return EntityRuleMgr.getIntance().getAllEntityRuleName();
    }

    /**
     * 获取实体规则
     *
     * @param name
     * @throws Exception
     */
    @Override
    public EntityRule getEntityRule(String name) throws Exception {
        return EntityRuleMgr.getIntance().getEntityRule(name);
    }

    /**
     * 获取所有实体规则的格式和例子
     *
     * @throws Exception
     */
    @Override
    public Map<String, String> buildEntityRuleSampleData(long time) throws Exception {

        return EntityRuleMgr.getIntance().buildSampleData(time);
    }

    @Override
    public String replaceEnvVar(EnvMO envMo, String s) throws Exception {
        // Returns the input unchanged when there is no environment or it has no variable list.
        if (envMo == null) {
            return s;
        }

        //获取实例下变量列表
        List<EnvVariable> lstVars = EnvMgr.getInstance().getEnvVars(envMo);

        if (lstVars == null) {
            return s;
        }

        //根据变量进行替换，不考虑循环使用
        for (EnvVariable var : lstVars) {
            // Makes one pass in list order with no recursion and skips variables that are not
            // normal. A value that itself contains a placeholder is expanded only if that
            // variable's turn comes later.
            if (!var.isNormalVar()) {
                continue;
            }

            //对系统变量和用户变量进行替换
            s = ToolUtilities.replaceAll(s, EnvVariable.getFullEnvParamName(var.getName()), var.getValue());
        }

        return s;
    }

    @Override
    public String replaceEnvVar(String env, String s) throws Exception {
        // The environment is looked up by name, and an unknown name leaves the string unchanged.
        EnvMO envMo = EnvMgr.getInstance().getEnvMo(env, null);
        if (envMo == null) {
            return s;
        }

        return replaceEnvVar(envMo, s);
    }

    /**
     * 删除实体规则
     *
     * @param ruleName
     * @throws Throwable
     */
    @Override
    public void removeEntityRule(String ruleName) throws Throwable {
        EntityRuleMgr.getIntance().removeRule(ruleName);
    }

    /**
     * 保存更新的实体规则
     *
     * @param newRule : 新保存的规则
     * @throws Throwable
     */
    @Override
    public void saveEntityRule(EntityRule newRule) throws Throwable {
        EntityRuleMgr.getIntance().saveRule(newRule);
    }

}
