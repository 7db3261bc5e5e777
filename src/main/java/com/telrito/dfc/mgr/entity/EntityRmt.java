/*
 * Serializable pairing of an entity with its environment. createEntity and getEntityRealName
 * forward both values to the interface that dfcutil returns, fetched again on every call.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;

import java.io.Serializable;
import java.util.Map;

import modeldef.com.telrito.env.EnvMO;

public class EntityRmt implements Serializable {
    MdaEntity _entity;
    EnvMO _env;

    public EntityRmt(MdaEntity entity, EnvMO env) {
        _entity = entity;
        _env = env;
    }

    dfcIntf getIntf() throws Exception {
        return dfcutil.getDfcIntf();
    }

    @Deprecated
    public MdaEntity getEnity() {
        return _entity;
    }

    public MdaEntity getEntity() {
        return _entity;
    }

    public EnvMO getEnv() {
        return _env;
    }

    public String toString() {
        return _entity + "";
    }

    public String createEntity(Map<String, String> vars) throws Exception {
        return getIntf().createEntity(getEnity(), getEnv(), vars);
    }

    public String getEntityRealName(Map<String, String> mapVars) throws Exception {
        return getIntf().getEntityRealName(getEnity(), getEnv(), mapVars);
    }

    /**
     * The entity is cloned, but the environment object is shared with the copy.
     */
    public Object clone() {
        return new EntityRmt((MdaEntity) _entity.clone(), _env);
    }
}
