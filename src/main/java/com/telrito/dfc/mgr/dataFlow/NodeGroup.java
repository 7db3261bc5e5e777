/*
 * Holds a named group of flow node names with a key and a label, and converts it to and from a
 * GroupNode XML element. parseXml rebuilds a group through addNode, so node names stay unique and
 * in document order, and saveXml writes them back in the same order.
 */
package com.telrito.dfc.mgr.dataFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A labelled group of flow nodes, kept by name. XML form:
 * &lt;GroupNode key=".." label=".."&gt;&lt;node name=".."/&gt;...&lt;/GroupNode&gt;.
 */
public class NodeGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String XML_TAG = "GroupNode";

	/**
	 * Each new group gets a random UUID key; parseXml replaces it only with a non-blank key from
	 * the XML.
	 */
	String key = UUID.randomUUID().toString();
	String label;
	List<String> listNodes = new ArrayList<String>();

	public NodeGroup() {
	}

	public NodeGroup(String label) {
		this.label = label;
	}

	/** The group of a GroupNode element; null for a null element. A missing key gets a new one. */
	public static NodeGroup parseXml(Element ele) {
		if (ele == null)
			return null;
		NodeGroup grp = new NodeGroup(ele.attributeValue("label"));
		String key = ele.attributeValue("key");
		if (key != null && !key.trim().isEmpty())
			grp.key = key;
		// A node element without a name attribute is skipped.
		for (Object o : ele.elements("node")) {
			String name = ((Element) o).attributeValue("name");
			if (name != null)
				grp.addNode(name);
		}
		return grp;
	}

	public Element saveXml() {
		Element ele = DocumentFactory.getInstance().createElement(XML_TAG);
		ele.addAttribute("key", key);
		if (label != null)
			ele.addAttribute("label", label);
		for (String n : listNodes) {
			ele.addElement("node").addAttribute("name", n);
		}
		return ele;
	}

	public void addNode(String nodeName) {
		// A name already present is ignored.
		if (!listNodes.contains(nodeName))
			listNodes.add(nodeName);
	}

	public boolean removeNode(String nodeName) {
		return listNodes.remove(nodeName);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the list itself, so adding through it skips the duplicate check in addNode.
	 */
	public List<String> getListNodes() {
		return listNodes;
	}

	public void setListNodes(List<String> listNodes) {
		this.listNodes = listNodes == null ? new ArrayList<String>() : listNodes;
	}
}
