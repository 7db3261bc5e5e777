/*
 * Periodically writes a text dump of the JVM thread stacks to files under logs/ThreadStack/ and
 * deletes the oldest files once there are more than a configured number. The dump is the text from
 * ToolUtilities.printThreadStacks, plus a flow center section from EFlowCenter.printAll when an
 * EFlowCenter instance already exists. One lazily created instance holds a FileConfig read from
 * conf/autoSaveStack.conf, which supplies the interval in seconds and the file limit. start() runs
 * one background thread that, on each pass, reloads the config at most once a minute, calls save()
 * and then clearExpiredFiles(), and sleeps for the interval. Each file name begins with its
 * millisecond timestamp and "_._", and getFileIndex reads that timestamp back so that pruning can
 * order files by age.
 */
package com.telrito.dfc.backup;

import com.telrito.common.util.FileConfig;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.EFlow.EFlowCenter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoSaveStack {

	private static AutoSaveStack _instance = null;

	public static final String LOG = "AutoSaveStack";

	public static final String CONF_INTERVAL = "interval.second";
	public static final String CONF_MAX_COUNT = "keep.max.file.count";

	public static final String SAVE_PATH = "logs/ThreadStack/";

	public static final String INDEX_SEPARATOR = "_._";

	/**
	 * Synchronized so that two threads calling this for the first time at once still create only
	 * one instance.
	 */
	public static synchronized AutoSaveStack getInstance() {
		if (_instance == null)
			_instance = new AutoSaveStack();
		return _instance;
	}

	/**
	 * Stays null if loading the config file threw, so the getters then fall back to their
	 * defaults.
	 */
	FileConfig _conf = null;

	protected AutoSaveStack() {
		try {
			_conf = new FileConfig("conf/autoSaveStack.conf");
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
		}
	}

	public void setIntervalS(int second) {
		_conf.setInt(CONF_INTERVAL, second);
		try {
			_conf.save();
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
		}
	}

	public int getIntervalS() {
		// Defaults to 60 seconds when there is no config or no interval.second entry.
		int intvalSecond = 60;
		if (_conf != null) {
			intvalSecond = _conf.getInt(CONF_INTERVAL, intvalSecond);
		}
		return intvalSecond;
	}

	public void setMaxCount(int max) {
		_conf.setInt(CONF_MAX_COUNT, max);
		try {
			_conf.save();
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
		}
	}

	public int getMaxCount() {
		// Defaults to keeping 720 files when there is no config or no keep.max.file.count entry.
		int max = 720;
		if (_conf != null) {
			max = _conf.getInt(CONF_MAX_COUNT, max);
		}
		return max;
	}

	public void save() throws UnsupportedEncodingException, IOException {
		long time = System.currentTimeMillis();
		// The name begins with the millisecond timestamp and the separator, for example "5000_._"
		// followed by the formatted time and ".txt", which is the part getFileIndex parses.
		File fl = new File(SAVE_PATH, time + INDEX_SEPARATOR + ToolUtilities.time2String(time, "_", "__", "_") + ".txt");
		String stk = ToolUtilities.printThreadStacks();
		// The flow center section is added only when getInstanceIfExist returns an instance.
		if (EFlowCenter.getInstanceIfExist() != null) {
			stk += "\n\n\n" + "=========================================================";
			stk += "\n" + "===================== Flow Center Info =========================";
			stk += "\n" + "=========================================================\n";
			try {
				stk += EFlowCenter.printAll();
			} catch (Throwable err) {
				stk += ToolUtilities.getExceptionStatck(err);
			}

		}
		ToolUtilities.saveFile(fl.getAbsolutePath(), stk, "UTF-8", false);
	}

	public void clearExpiredFiles() {
		int max = getMaxCount();
		File folder = new File(SAVE_PATH);
		if (!folder.exists())
			return;
		File[] files = folder.listFiles();
		// Nothing is pruned while the count is within the limit, and listFiles returns null when
		// the folder can't be read.
		if (files == null || files.length <= max)
			return;

		List<File> lstFile = ToolUtilities.array2List(files);
		// Sorts ascending by the leading timestamp, so the oldest files come first; names without
		// a parsable prefix get -1 and sort first of all.
		Comparator<File> cmp = new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				if (o1 == null || o2 == null)
					return ToolUtilities.compareObject(o1, o2);
				return ToolUtilities.compareLong(getFileIndex(o1), getFileIndex(o2));
			}
		};
		Collections.sort(lstFile, cmp);

		// For example, with a limit of 720 and 725 files, the first 5 sorted entries (the oldest)
		// are deleted.
		int delCnt = lstFile.size() - max;
		for (int i = 0; i < delCnt; i++) {
			ToolUtilities.deleteFileFolder(lstFile.get(i));
		}

	}

	public long getFileIndex(File file) {
		// Both a missing separator (-1) and a separator at position 0 (an empty prefix) give -1.
		int idx = file.getName().indexOf(INDEX_SEPARATOR);
		if (idx <= 0)
			return -1;
		return ToolUtilities.getLong(file.getName().substring(0, idx), -1L);
	}

	public void start() {
		if (_threadMain.isAlive())
			return;
		_threadMain.start();
	}

	Thread _threadMain = new Thread("Auto Save Thread Stack") {

		@Override
		public void run() {
			// Starting at -1 makes the first pass reload the config at once.
			long loadTime = -1;
			while (true) {
				try {
					if (System.currentTimeMillis() - loadTime >= 60 * 1000) {// one min
						_conf.reloadIfChanged();
						loadTime = System.currentTimeMillis();
					}
				} catch (Exception exp) {
					ToolUtilities.error(LOG, "Failed to reload if changed", exp);
				}
				// Throwable is caught so that one failed dump or cleanup does not end the loop.
				try {
					save();
					clearExpiredFiles();
				} catch (Throwable err) {
					ToolUtilities.error(LOG, err);
				}
				// The interval is read again on every pass, so a reloaded value applies to the
				// next sleep; 60 seconds gives 60000 ms.
				ToolUtilities.sleep(1000 * getIntervalS());
			}
		}
	};

}
