/*
 * Session identity for tracing chains of service calls. Each session gets a fresh hex UUID as myID
 * and starts as its own root. newSession(parent) copies the parent's rootID, sets parentID to the
 * parent's myID and adds one to depth. A chain of root, child and grandchild therefore has depths
 * 0, 1 and 2 and shares one rootID.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;

import java.io.Serializable;

/**
 * 远程服务会话信息，服务依赖关系路由追踪, 最终生成依赖关系树
 * myID            当前会话ID,
 * parentID        父级会话ID, 为空时，则本会话是最顶层会话
 * <p>
 * rootID          当前会话域的顶层会话ID, 若rootID==myID则说明是顶层会话
 */
public class MsSession implements Serializable {
    private static final long serialVersionUID = 6145986881654107674L;

    String rootID, parentID, myID;
    int depth = 0;
    String remoteAddr;

    protected MsSession() {
        this.myID = allocUuid();
        // With rootID equal to myID, isRoot is true until a caller sets another root.
        setRootID(this.myID); // 默认本会话ID是Root会话ID
    }

    public static MsSession newSession() {
        return newSession(null);
    }

    public static String allocUuid() {
        return ToolBasic.allocUuidHex();
    }

    /**
     * A null parent gives a root session with depth 0 and no parentID.
     */
    public static MsSession newSession(MsSession pSession) {
        if (pSession == null) {
            return new MsSession();
        }
        MsSession newSession = new MsSession();
        newSession.setRootID(pSession.getRootID());
        newSession.setParentID(pSession.getMyID());
        newSession.setDepth(pSession.getDepth() + 1);
        return newSession;
    }

    public String getRootID() {
        return rootID;
    }

    public void setRootID(String rootSessionID) {
        this.rootID = rootSessionID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getMyID() {
        return myID;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    /**
     * False for sessions created without a parent, whose parentID stays null.
     */
    public boolean hasParent() {
        return !ToolUtilities.isStringEmpty(getParentID());
    }

    /**
     * True only while rootID still equals this session's own ID.
     */
    public boolean isRoot() {
        return ToolUtilities.isStringEqual(getRootID(), getMyID());
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public String toString() {
        return "ID=" + getMyID() + ", Parent=" + getParentID() + ", Root=" + getRootID()
                + ", Client=" + getRemoteAddr();
    }

    /**
     * Serializes the fields with CJson, including remoteAddr when set.
     */
    public String toJson() {
        return CJson.toJson(this);
    }
}
