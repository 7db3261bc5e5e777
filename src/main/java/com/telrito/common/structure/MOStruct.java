package com.telrito.common.structure;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** A structure of named values that a job can take as parameter. */
public class MOStruct extends LinkedHashMap<String, Object> implements Serializable {
	private static final long serialVersionUID = 1L;
}
