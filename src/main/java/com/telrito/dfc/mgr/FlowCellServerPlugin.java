package com.telrito.dfc.mgr;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class FlowCellServerPlugin {

    /**
     * 扩展点，默认实现返回null。
     *
     * @param userParam   函数自定义参数，用于扩展
     * @param flowCore    当前Flow的MO对象。
     * @param user        调用getCorePoolUserObject的用户
     * @param lstCoreNode 用于扩展
     * @return 用户对象映射
     */
    public Map<String, Serializable> getCorePoolUserObject(Serializable userParam, DCoreRoot flowCore, String user, List<DCoreCacheNode> lstCoreNode) {
        // The base class always returns null, so callers must accept a null map when no subclass
        // overrides this.
        return null;
    }
}
