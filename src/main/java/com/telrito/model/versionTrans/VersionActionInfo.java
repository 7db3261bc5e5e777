package com.telrito.model.versionTrans;

import java.io.Serializable;

/**
 * Extra information sent with a version commit; subclasses carry what their receiver needs.
 */
public class VersionActionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
