/*
 * Extends DCoreStastic with a queue-or-group label and the list of queues it covers, given at
 * construction.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DCQueueStastic extends DCoreStastic {

  String              _queueOrGroup;
  List<DCoreQueue>    _queues;

  public DCQueueStastic(DCoreRoot coreRoot, String queueOrGroup, List<DCoreQueue> queues) {
    super(coreRoot);
    this._queueOrGroup = queueOrGroup;
    this._queues = queues;
  }

  public List<DCoreQueue> getDCoreQueues() {
    return this._queues;
  }

  /**
   * Returns null rather than an empty list when there are no queues; otherwise the RDNs in list
   * order.
   */
  public List<String> getDCoreQueueRdns() {
    if (ToolUtilities.isObjectEmpty(this._queues))
      return null;
    List<String> lst = new ArrayList<String>();
    for (DCoreQueue queue : this._queues) {
      lst.add(queue.getRDN());
    }
    return lst;
  }

  public String getQueueOrGroup() {
    return _queueOrGroup;
  }

  public void setQueueOrGroup(String orGroup) {
    this._queueOrGroup = orGroup;
  }

}
