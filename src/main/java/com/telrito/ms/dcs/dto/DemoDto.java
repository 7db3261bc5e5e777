package com.telrito.ms.dcs.dto;

import java.io.Serializable;

/** Round-trip probe of the data centre service. */
public class DemoDto implements Serializable {

	private static final long serialVersionUID = 1L;

	public String testData;
}
