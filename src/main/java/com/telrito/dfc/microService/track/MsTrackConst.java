/*
 * Holds the extension-config switch for the track service, which is off by default, and the key
 * names under which the track center's database driver, URL, user, password and pool minimum and
 * maximum are configured.
 */
package com.telrito.dfc.microService.track;

public class MsTrackConst {

	// 是否启动监控服务，默认不启动
	public static final String EXT_CONF_ENABLE_TRACK_SERVICE = "EnableTrackService";
	public static final boolean DEFAULT_ENABLE_TRACK_SERVICE = false;


	/********************* Config Key for DB Start *********************/
	public static final String CONF_TRACK_DB_DRIVER = "track.center.db.driver";
	public static final String CONF_TRACK_DB_URL = "track.center.db.url";
	public static final String CONF_TRACK_DB_USER = "track.center.db.user";
	public static final String CONF_TRACK_DB_PWD = "track.center.db.password";
	public static final String CONF_TRACK_DB_MIN = "track.center.db.min";
	public static final String CONF_TRACK_DB_MAX = "track.center.db.max";
	/********************* Config Key for DB End *********************/

}
