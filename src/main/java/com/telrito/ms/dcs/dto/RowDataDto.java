package com.telrito.ms.dcs.dto;

import java.util.HashMap;

/** One row of data: column name to value. */
public class RowDataDto extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
