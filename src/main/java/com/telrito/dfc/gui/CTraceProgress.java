/*
 * Routes progress messages to LvUtil.trace with surrounding whitespace trimmed, and drops null
 * messages without output.
 */
package com.telrito.dfc.gui;

import com.telrito.common.util.ProgressCtrl.crpc.COutputProgress;

public class CTraceProgress extends COutputProgress
{
  private static final long serialVersionUID = -8086731765959766333L;

  public void print(String msg)
  {
    if (msg == null) {
      return;
    }
    LvUtil.trace(msg.trim());
  }

}
