/*
 * Callback that a node handler implements: it gets the node, runtime context and configuration,
 * and returns a result.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowNodeResultIntf;

import java.io.Serializable;

public interface FlowHandler extends Serializable {
  FlowNodeResultIntf handleEven( FlowCtrlNode node, FlowRuntimeContext FRC, FlowHandlerConf handlerConf ) throws Exception ;
}
