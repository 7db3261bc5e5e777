/*
 * Keeps an ordered list of child rules that subclasses combine in isMatch. Saving, loading,
 * preloading, the second-level test and cloning each walk that list. The XML nests the same way,
 * with one rule per child element.
 */
package com.telrito.dfc.mgr.dcore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A rule made of child rules, combined by the subclass.
 */
public abstract class TimeRuleGroup implements TimeRule {
	private static final long serialVersionUID = 1L;

	public List<TimeRule> _listRules = new ArrayList<TimeRule>();

	protected abstract String getXmlTag();

	public void addChildRule(TimeRule rule) {
		_listRules.add(rule);
	}

	@Override
	public Element saveXML() throws Exception {
		Element ele = DocumentFactory.getInstance().createElement(getXmlTag());
		for (TimeRule r : _listRules) {
			ele.add(r.saveXML());
		}
		return ele;
	}

	@Override
	public void loadFromXml(Element ele) throws Exception {
		// Cleared first, so a null element leaves an empty group.
		_listRules.clear();
		if (ele == null)
			return;
		for (Object o : ele.elements()) {
			_listRules.add(TimeRuleUtil.parseElement((Element) o));
		}
	}

	@Override
	public void preLoad(Calendar calOptime, boolean isSearchNext) {
		for (TimeRule r : _listRules) {
			r.preLoad(calOptime, isSearchNext);
		}
	}

	@Override
	public boolean isSecondLevel() {
		for (TimeRule r : _listRules) {
			// One second-level child makes the whole search go by seconds.
			if (r.isSecondLevel())
				return true;
		}
		return false;
	}

	@Override
	public Object clone() {
		try {
			// Creates the runtime subclass through its no-argument constructor, so each subclass
			// needs one; the children are then cloned one by one.
			TimeRuleGroup g = getClass().getDeclaredConstructor().newInstance();
			for (TimeRule r : _listRules) {
				g.addChildRule((TimeRule) r.clone());
			}
			return g;
		} catch (ReflectiveOperationException exp) {
			throw new RuntimeException(exp);
		}
	}
}
