package org.apache.zookeeper.inspector.manager;

import java.util.List;
import java.util.Map;

/**
 * An interface for a Manager class to provide all read only functions
 * 
 * 
 */
public interface ZooInspectorReadOnlyManager {

	/**
	 * get the data for a node
	 * 
	 * @param node
	 *            node to get data for
	 * @return node data
	 */
	byte[] getData(String node);

	/**
	 * Node metadata as string name-value pairs, unlike getData, which returns raw bytes.
	 */
	Map<String, String> getNodeMeta(String node);

	/**
	 * get ACL's for a node
	 * 
	 * @param node
	 *            node to get ACL for
	 * @return ACL permissions
	 */
	List<Map<String, String>> getACLs(String node);

	/**
	 * Metadata for the session as a whole, not for a single node.
	 */
	Map<String, String> getSessionMeta();

	boolean hasChildren(String node);

	int getNumChildren(String node);

	int getNodeIndex(String node);

	String getNodeChild(String node,int iIndex);

	boolean isAllowsChildren(String node);

	List<String> getChildren(String node);
}
