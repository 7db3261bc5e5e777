package com.telrito.model.inf.versave;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

/**
 * The SVN version records, in their own table (tSVNDataMO) with the columns of VersionDataMO;
 * the SVN synchronize clears it.
 */
public class SVNDataMO extends VersionDataMO {
	private static final long serialVersionUID = 1L;

	public SVNDataMO() throws McValidationException {
		super(MDUtil.SVN_CLASS_NAME);
	}
}
