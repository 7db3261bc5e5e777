/*
 * Reads the service center settings lazily from a configuration file, by default a relative path
 * outside the jar. Each getter falls back to false, null or a default when the file can't be read.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.FileConfig;
import com.telrito.common.util.ToolUtilities;
import com.telrito.ms.tool.CmnUtil;
import com.project.gui.common.DBDataSourceIntf;

import modeldef.com.telrito.dfc.physical.DBDatasource;

public class MsCenterConf extends MsConf {
	public static String _file = "conf/MicroServiceCenter.conf"; //默认游离于jar包
	/**
	 * Cached parsed file; it stays null while the file is unreadable, so each call to getConf
	 * checks the file again.
	 */
	static FileConfig _conf;
	
	/**
	 * 微服务中心地址
	 */
	public static final String CONF_CENTER_HOST = "com.telrito.ms.center.host";
	
	public static final String CONF_TRACK_DB_URL = "track.db.url";
	public static final String CONF_TRACK_DB_DRIVER = "track.db.driver";
	public static final String CONF_TRACK_DB_USER = "track.db.user";
	public static final String CONF_TRACK_DB_PWD  = "track.db.password";
	
	/**
	 * 保留多少条调用轨迹日志
	 */
	public static final String CONF_KEEP_TRACK_ROWS = "keep.track.rows";
	public static final int    DEFAULT_KEEP_TRACK_ROWS = 100000;
	
	/**
	 * Clearing the cache makes the next getConf load the new path.
	 */
	public static synchronized void initConfigFile(String filePath) {
		_file   = filePath;
		_conf = null;
	}
	
	/**
	 * Synchronized so that only one thread parses the file; a parse error becomes a runtime
	 * exception.
	 */
	public static synchronized FileConfig getConf() {
		if (_conf == null) {
			try {
				if (CmnUtil.isFileReadable(_file)) {
					_conf = new FileConfig(_file);					
				}
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
		}
		return _conf;
	}
	
	public static boolean isEnableMsCenter() {
		return getConf() == null ? false : getConf().getBoolean(CONF_ENABLE_MS, false);
	}
	
	public static boolean isProvideService() {
		return getConf() == null ? false : getConf().getBoolean(CONF_ENABLE_PROVIDE_SERVICE, false);		
	}
	
	public static String getCenterHost() {
		return getConf()==null ? null : getConf().getString(CONF_CENTER_HOST);
	}

	public static int getTrackKeepRows() {
		// Uses 100000 both when there is no file and when the key is absent.
		return getConf()==null ? DEFAULT_KEEP_TRACK_ROWS : getConf().getInt(CONF_KEEP_TRACK_ROWS, DEFAULT_KEEP_TRACK_ROWS);
	}

	public static String getZkAddr() {
		return getConf()==null ? null : getConf().getString(CONF_ZK_ADDR);
	}

	/**
	 * Returns null unless the URL, driver and user are all non-empty. The password may be missing
	 * and is passed on as null.
	 */
	public static DBDataSourceIntf getTrackDB() {
		if (getConf() == null) {
			return null;
		}
		String sUrl = getConf().getString(CONF_TRACK_DB_URL, null);
		if (ToolUtilities.isStringEmpty(sUrl)) {
			return null;
		}		
		String sDriver = getConf().getString(CONF_TRACK_DB_DRIVER, null);
		if (ToolUtilities.isStringEmpty(sDriver)) {
			return null;
		}		
		String sUser  = getConf().getString(CONF_TRACK_DB_USER, null);
		if (ToolUtilities.isStringEmpty(sUser)) {
			return null;
		}
		try {
			DBDatasource ds = new DBDatasource();
			String sPwd  = getConf().getString(CONF_TRACK_DB_PWD, null);
			ds.setUrl(sUrl);
			ds.setDriverClass(sDriver);
			ds.setUserName(sUser);
			ds.setPassword(sPwd);
			return ds;
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}


}
