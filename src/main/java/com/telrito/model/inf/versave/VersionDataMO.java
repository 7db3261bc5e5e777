package com.telrito.model.inf.versave;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;

public class VersionDataMO extends SysMDBase {
	private static final long serialVersionUID = 1L;
	public VersionDataMO() throws McValidationException { super("VersionDataMO"); }
}
