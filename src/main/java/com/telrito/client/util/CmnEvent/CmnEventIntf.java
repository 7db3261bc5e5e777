package com.telrito.client.util.CmnEvent;

/** An event: a key and its parameters. */
public interface CmnEventIntf {

	String getKey();

	Object[] getParams();

	Object getParam(int idx);

	String getString(int idx);

	long getLong(int idx);
}
