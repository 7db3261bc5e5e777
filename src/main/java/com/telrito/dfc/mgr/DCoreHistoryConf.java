/*
 * Looks up how many history records to keep for a collection period, from the key/value file
 * conf/history.conf. getConfSize turns a period into one of the key names below, reloads the file
 * if it has changed, and reads that key as an int. It falls back to DefaultSize when the file
 * could not be loaded, the period matches no key, or the key is missing. getInstance lazily
 * creates one shared instance under the class lock.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.FileConfig;
import com.telrito.common.util.ToolUtilities;

/**
 * The conf file of the data collection flow history configuration <br>
 * conf/history.conf
 */
public class DCoreHistoryConf {

  public final static String LOG = "History Config";

  public final static String CONF_FILE = "conf/history.conf";
  /**
   * Returned when no size can be found. DCoreHistoryMgr.tryClearExpiredData treats any value <= 0
   * as "do not trim", so a missing key turns off expiry for that period.
   */
  public final static int DefaultSize = -1;

  public final static String Year = "Year";
  public final static String Quarter = "Quarter";
  public final static String Month = "Month";
  public final static String Xun = "Xun";
  public final static String Week = "Week";
  public final static String Day = "Day";
  public final static String Hour = "Hour";
  /**
   * The key text is "Scheduled"; this is the string looked up in the file.
   */
  public final static String Scheculed = "Scheduled";

  FileConfig _conf;

  static DCoreHistoryConf _instance = null;

  public synchronized static DCoreHistoryConf getInstance() {
    if (_instance == null) {
      _instance = new DCoreHistoryConf();
    }
    return _instance;
  }

  public DCoreHistoryConf() {
    try {
      // If loading fails the error is only logged and _conf stays null; getConfSize tries to load
      // it again on its next call.
      _conf = new FileConfig(CONF_FILE);
    } catch (Exception exp) {
      ToolUtilities.error(LOG, exp);
    }
  }

  public int getConfSize(DCorePeriodic period) {
    try {
      if (_conf == null) {
        _conf = new FileConfig(CONF_FILE);
      }
      _conf.reloadIfChanged();
    } catch (Exception exp) {
      ToolUtilities.error(LOG, "Failed to reload if changed", exp);
    }
    String sKey = null;
    // Scheduled periods are checked first, so their periodic code is never consulted.
    if (period.isScheduled()) {
      sKey = Scheculed;
    }
    else {
      // periodic codes: 1 year, 2 quarter, 3 month, 4 xun, 5 week, 6 day, 7 hour
      switch (period.getPeriodic()) {
        case 1:
          sKey = Year;
          break;
        case 2:
          sKey = Quarter;
          break;
        case 3:
          sKey = Month;
          break;
        case 4:
          sKey = Xun;
          break;
        case 5:
          sKey = Week;
          break;
        case 6:
          sKey = Day;
          break;
        case 7:
          sKey = Hour;
      }
    }
    // A periodic code outside 1..7 (for example 0 or 8) leaves sKey null, which gives DefaultSize.
    if (ToolUtilities.isStringEmpty(sKey) || _conf == null) {
      return DefaultSize;
    }
    else {
      return _conf.getInt(sKey, DefaultSize);
    }
  }

}
