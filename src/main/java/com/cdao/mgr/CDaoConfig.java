package com.cdao.mgr;

import com.project.gui.common.DBDatasource;
import com.telrito.common.util.MppContext;

/**
 * Settings of the CDao layer ("cdao.*" keys of base.conf) and the database of the centre.
 */
public class CDaoConfig {
	public static final String CONF_MASTER_URI = "cdao.cluster.master.uri";

	private DBDatasource ds = null;

	public int getInt(String key, int dft) {
		return MppContext.getInt(key, dft);
	}

	public String getString(String key) {
		return MppContext.getString(key, null);
	}

	/** A node that names a master follows it instead of opening the database itself. */
	public boolean isClusterSlave() {
		String uri = getString(CONF_MASTER_URI);
		return uri != null && !uri.trim().isEmpty();
	}

	public DBDatasource getDs() {
		return ds;
	}

	public void setDs(DBDatasource ds) {
		this.ds = ds;
	}
}
