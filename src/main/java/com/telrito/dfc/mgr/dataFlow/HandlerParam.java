/*
 * A named set of string parameters that round-trips through a dom4j element: the name becomes the
 * element tag and each parameter becomes an attribute. The map is created on the first addParam,
 * so getParams can return null, while getParam and hasParams both allow for that.
 */
package com.telrito.dfc.mgr.dataFlow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class HandlerParam implements Serializable {
	private static final long serialVersionUID = 304848310366240578L;

	String name;
	Map<String, String> params;

	public HandlerParam() {
	}

	public HandlerParam(String name) {
		this.setName(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void addParam(String key, String value) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put(key, value);
	}

	public String getParam(String key) {
		return this.params == null ? null : this.params.get(key);
	}

	public boolean hasParams() {
		return this.params != null && !this.params.isEmpty();
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Copies the map into a new HashMap, so adding to the clone leaves the original untouched;
	 * setParams, by contrast, stores the caller's map as it is.
	 */
	@Override
	public HandlerParam clone() {
		HandlerParam p = new HandlerParam(this.getName());
		if (this.getParams() != null) {
			p.setParams(new HashMap<String, String>(this.getParams()));
		}
		return p;
	}

	/**
	 * The name must be a valid XML element name, and the attribute order follows HashMap
	 * iteration.
	 */
	public Element toXml() {
		Element eleParam = DocumentFactory.getInstance().createElement(this.getName());
		if (hasParams()) {
			for (Map.Entry<String, String> ent : getParams().entrySet()) {
				eleParam.addAttribute(ent.getKey(), ent.getValue());
			}
		}
		return eleParam;
	}

	/**
	 * Only attributes are read; child elements and text are dropped. An element with no attributes
	 * leaves params null, so hasParams returns false.
	 */
	public static HandlerParam fromXml(Element eleParam) {
		HandlerParam p = new HandlerParam(eleParam.getName());
		for (int i = 0; i < eleParam.attributeCount(); i++) {
			Attribute att = eleParam.attribute(i);
			p.addParam(att.getName(), att.getText());
		}
		return p;
	}
}
