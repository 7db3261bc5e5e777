/*
 * Declares the remote-callable service for model lookup, entity rules and environment-variable
 * substitution. DBTableCreater_PG calls replaceEnvVar with an EnvMO to resolve the entity's schema
 * before the table name is appended.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.env.EnvMO;

/**
 * Extending java.rmi.Remote marks this interface for RMI. Every method declares Exception or
 * Throwable, which also covers the RemoteException a remote call can raise.
 */
public interface EntityClassIntf extends java.rmi.Remote {

    public Model getEntityClass(String sClsName) throws Exception;

    public List<Attribute> getEntityAttrTypes(String className) throws Exception;

    public ManagedData newEntityMo(Model inEntityClass) throws Exception;


    public Set<String> getAllEntityRuleName()throws Exception;

    /**
     * 取处理规则
     */
    public Collection<EntityRule> getAllEntityRule() throws Exception;

    /**
     * 取处理规则
     */
    public EntityRule getEntityRule(String ruleName) throws Exception;

    /**
     * 生产对应长度的示例倒数拉库数据
     */
    public Map<String, String> buildEntityRuleSampleData(long len) throws Exception;



    /**
     * 变量替换
     */
    public String replaceEnvVar(EnvMO sDomainName,String text) throws Exception ;

    /**
     * 变量替换
     */
    public String replaceEnvVar(String sDomainName,String text) throws Exception ;

    /**
     * 保存规则
     */
    public void saveEntityRule(EntityRule entityRule)throws Throwable;

    /**
     * 删除规则
     */
    public void removeEntityRule(String entityRuleID)throws Throwable;
}
