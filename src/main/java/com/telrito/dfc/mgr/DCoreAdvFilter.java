/*
 * Builds query conditions that select records by their QueueName field and, optionally, by
 * dependPSM prefixes. An empty queue RDN stands for the default queue, which is matched through a
 * null or empty QueueName. getNv combines the queue condition with an OR of the prefix matches.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotInOPNameValue;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.mgr.MDUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DCoreAdvFilter implements Serializable {

  private static final long serialVersionUID = 5426337721059314987L;
  boolean                   _hasDefaultQueue = false;                                       // 是否有默认队列
  /**
   * Holds the explicit queue RDNs, sorted and without duplicates.
   */
  Set<String>               _setQueue        = new TreeSet<String>();

  /**
   * Each prefix becomes a LIKE prefix% match on dependPSM.
   */
  Set<String>               _pimRdnPrefix    = new TreeSet<String>();

  public Set<String> getPimRdnPrefix() {
    return _pimRdnPrefix;
  }

  public void setPimRdnPrefix(Set<String> rdnPrefix) {
    this._pimRdnPrefix = rdnPrefix;
  }

  /**
   * Unlike the collection constructor, empty strings are stored as given here and do not set the
   * default flag.
   */
  public DCoreAdvFilter(boolean hasDefaultQueue, String... queueRdns) {
    this._hasDefaultQueue = hasDefaultQueue;
    if (ToolUtilities.isObjectEmpty(queueRdns))
      return;
    for (String queueName : queueRdns) {
      _setQueue.add(queueName);
    }
  }

  /**
   * Empty or null entries set the default flag instead of being stored: ["", "Q1"] gives a default
   * flag of true and the set {Q1}.
   */
  public DCoreAdvFilter(Collection<String> queueRdns) {
    _hasDefaultQueue = false;
    _setQueue = new TreeSet<String>();
    if (ToolUtilities.isObjectEmpty(queueRdns))
      return;
    for (String sQueue : queueRdns) {
      if (ToolUtilities.isStringEmpty(sQueue)) {
        _hasDefaultQueue = true;
      } else {
        _setQueue.add(sQueue);
      }
    }
  }

  /**
   * Without prefixes, only the queue condition is returned, and it may be null. With prefixes {A,
   * B}, the result is dependPSM LIKE 'A%' OR LIKE 'B%', ANDed with the queue condition when that
   * is not null.
   */
  public NameValuePair getNv(Set<String> allQueueRdnsOfFlow) {
    NameValuePair nvQueue = getQueueNv(allQueueRdnsOfFlow);
    if (!ToolUtilities.isObjectEmpty(getPimRdnPrefix())) {
      List lstNvs = new ArrayList();
      for (String pim : getPimRdnPrefix()) {
        lstNvs.add(new LikeNameValuePair("dependPSM", pim + "%"));
      }
      NameValuePair nvPim = new OrOPNameValue(lstNvs);
      if (nvQueue == null)
        return nvPim;
      return MDUtil.newAndNv(nvQueue, nvPim);
    }
    return nvQueue;
  }

  public NameValuePair getQueueNv(Set<String> allQueueRdnsOfFlow) {
    NameValuePair nvNoData = new NameValuePair("QueueName", "$$NONE_ckkcTT+!19491001$$");// 不可能有值的
    // Without the default queue, only selected queues that also belong to the flow are kept, and
    // if none remain the match-nothing condition is returned. For example, a set of {Q1, Q9} with
    // flow {Q1, Q2} gives QueueName = Q1.
    if (!_hasDefaultQueue) {
      if (ToolUtilities.isObjectEmpty(_setQueue))
        return nvNoData;
      List<NameValuePair> lstNv = new ArrayList<NameValuePair>();
      for (String queue : _setQueue) {
        if (allQueueRdnsOfFlow.contains(queue))
          lstNv.add(new NameValuePair("QueueName", queue));
      }
      if (ToolUtilities.isObjectEmpty(lstNv))
        return nvNoData;
      return new OrOPNameValue(lstNv);
    } else {
      // With only the default queue, a record matches when its QueueName is null or empty, or when
      // it equals none of the flow's queues.
      if (ToolUtilities.isObjectEmpty(_setQueue)) {//只有默认队列
        List<NameValuePair> lstNv = new ArrayList<NameValuePair>();
        for (String queue : allQueueRdnsOfFlow) {
          lstNv.add(new NotNameValuePair("QueueName", queue));
        }
        return MDUtil.newOrNv(getNullNv(), new AndOPNameValue(lstNv));
      } else {// 选中所有非包含的队列
        // Returns null, meaning no queue condition, when the flow has no queues or every flow
        // queue is selected. Otherwise only the unselected flow queues are excluded: a set of {Q1}
        // with flow {Q1, Q2} gives null/empty OR QueueName NOT IN (Q2).
        if (ToolUtilities.isObjectEmpty(allQueueRdnsOfFlow))
          return null;
        List<String> notIn = new ArrayList<String>();
        if (!ToolUtilities.isObjectEmpty(allQueueRdnsOfFlow)) {
          for (String sExist : allQueueRdnsOfFlow) {
            if (!_setQueue.contains(sExist))
              notIn.add(sExist);
          }// end for
        }
        if (!ToolUtilities.isObjectEmpty(notIn)) {
          return MDUtil.newOrNv(getNullNv(), new NotInOPNameValue("QueueName", notIn));
        }
        return null;
      }
    }
  }

  /**
   * Matches a QueueName that is null or empty, the form used for the default queue.
   */
  public static NameValuePair getNullNv() {
    NameValuePair nvNull = new NameValuePair("QueueName", null);
    NameValuePair nvEmpty = new NameValuePair("QueueName", "");
    return MDUtil.newOrNv(nvNull, nvEmpty);
  }
}
