package com.telrito.dfc.mgr;

/**
 * 服务对象节点。
 */
public class PsmJobBean extends PsmAndJob {

    public PsmJobBean() {
    }

    /**
     * 创建服务对象节点。
     *
     * @param psmRDN 服务对象RDN
     * @param jobName    服务对象任务
     */
    public PsmJobBean(String psmRDN, String jobName) {
        super(psmRDN, jobName);
    }

    /**
     * 创建服务对象节点。
     *
     * @param psmRDN 服务对象节点RDN
     * @param jobName    服务对象任务
     * @param sGuid  服务对象GUID
     */
    public PsmJobBean(String psmRDN, String jobName, String sGuid) {
        // The GUID is not part of getKey, so two beans that differ only by GUID compare as equal.
        super(psmRDN, jobName);
        setGUID(sGuid);
    }

    /**
     * PSM的物理GUID
     */
    public String _GUID;


    /**
     * 取得GUID。
     *
     * @return 返回GUID
     */
    public String getGUID() {
        return _GUID;
    }

    public void setGUID(String _guid) {
        this._GUID = _guid;
    }
}
