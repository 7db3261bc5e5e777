package com.telrito.dfc.mgr.dcore;

import java.io.Serializable;
import java.util.Calendar;

import org.dom4j.Element;

/**
 * A schedule rule deciding at which times a flow or schedule task runs. isMatch returns a value
 * above 0 when the time matches, 0 when it does not, and below 0 when no later time (isSearchNext)
 * or no earlier time (otherwise) can match, which ends a search.
 */
public interface TimeRule extends Serializable, Cloneable {

	int isMatch(Calendar calOptime, boolean isSearchNext) throws Exception;

	Element saveXML() throws Exception;

	void loadFromXml(Element ele) throws Exception;

	String getName();

	Object clone();

	/** Called once before a search starting at calOptime. */
	void preLoad(Calendar calOptime, boolean isSearchNext);

	/** True when the rule needs a search by seconds instead of minutes. */
	boolean isSecondLevel();
}
