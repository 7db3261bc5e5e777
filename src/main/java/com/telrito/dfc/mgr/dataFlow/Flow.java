/*
 * Holds a workflow graph of FlowCtrlNode objects keyed by name, together with optional node groups
 * and a default global handler. Nodes enter through addNode, which points the node back at this
 * flow, records a node of type "start" as the start node, and appends its name to an ordered list.
 * The TreeMap gives lookup by name, while the list keeps the insertion order that clone and
 * saveFCXml follow. Graph queries either walk transitions forward from the start node (getLinkMap,
 * searchCycleLink) or scan every node for transitions into a given node (the getLastNodes family).
 * removeNode unlinks a node from transitions, revoke paths, gotos and groups before dropping it,
 * and verifySelf checks groups once a parsed flow is complete.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.NodePath;
import com.telrito.common.util.Pair;
import com.telrito.common.util.RelationMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * flow for work flow
 */
public class Flow implements Serializable {

    private static final long serialVersionUID = 8643719576947793049L;
    public final static String XML_ROOT = "flow-definition";

    /**
     * Because this is a TreeMap, getAllNodes, getNodeNameSet and the scans built on them visit
     * nodes in name order; insertion order lives only in m_lstNodeName, and the two must be
     * updated together.
     */
    Map<String, FlowCtrlNode> m_mapName2Node = new TreeMap<>(); // map name to
                                                                     // node
    List<String> m_lstNodeName = new LinkedList<>();
    /**
     * Set by addNode whenever the added node's type equals "start" ignoring case, so a second
     * start node with a different name replaces the first here.
     */
    FlowCtrlNode m_StartNode = null;
    FlowHandlerConf m_DefaultGlobalHandler = null;

    /**
     * Stays null until addGroup or setGroups runs, so every reader of this field checks for null
     * first.
     */
    List<NodeGroup> m_Groups;

    /**
     * The start node goes in through addNode, which is what makes it the flow's start node and
     * gives it its flow reference.
     */
    public static Flow createEmptyFlow() throws FlowConfigException {
        Flow newFlow = new Flow();
        FlowCtrlNode startNode = FlowCtrlNode.createStartNode();
        newFlow.addNode(startNode);
        return newFlow;
    }

    public FlowHandlerConf getDefaultGlobalHandler() {
        return m_DefaultGlobalHandler;
    }

    public void setDefaultGlobalHandler(FlowHandlerConf defaultGlobalHandler) {
        m_DefaultGlobalHandler = defaultGlobalHandler;
    }

    @Override
    public Object clone() {
        // newInstance keeps the runtime subclass and needs a no-argument constructor. Nodes are
        // cloned in insertion order and re-added, so each copy points at the new flow and a cloned
        // start node becomes its start node again. The default handler object is shared. The group
        // list is new, but the NodeGroup objects in it are shared, so a change to a group shows in
        // both flows. Any failure is rethrown as an unchecked RuntimeException.
        try {
            Flow o = (Flow) this.getClass().newInstance();
            o.m_DefaultGlobalHandler = m_DefaultGlobalHandler;
            List<String> lstNodeNames = this.getNodeNames();
            Iterator<String> itName = lstNodeNames.iterator();
            while (itName.hasNext()) {
                String sNodeName = itName.next();
                FlowCtrlNode node = this.getNodeByName(sNodeName);
                o.addNode((FlowCtrlNode) node.clone());
            }            
            if (this.m_Groups != null) {
                o.m_Groups = new ArrayList<>(this.m_Groups);
            }
            return o;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    public FlowCtrlNode getStartNode() {
        return m_StartNode;
    }

    /**
     * Builds a map of the edges, by name UUID, that can be reached from the start node.
     */
    public RelationMap getLinkMap(boolean ignoreCycleLink)
            throws Exception {
        RelationMap relMap = new RelationMap();
        getLinkMap(relMap, getStartNode(), ignoreCycleLink);
        return relMap;
    }

    /**
     * A depth-first walk that adds node to next for each outgoing link and then recurses into
     * next. With ignoreCycleLink, an edge is skipped when next already lists node among its
     * targets. Example: A->B is added first; at B the link B->A is checked, the targets of A
     * contain B, so it is skipped and the walk stops there. A node reached by several paths is
     * walked again for each path.
     */
    public void getLinkMap(RelationMap relMap, FlowCtrlNode node,
            boolean ignoreCycleLink) throws Exception {
        if (node == null)
            return;
        List<FlowCtrlNode> lstNext = node.getNextNodes();
        if (ToolUtilities.isObjectEmpty(lstNext))
            return;

        for (FlowCtrlNode next : lstNext) {
            if (ignoreCycleLink) {
                Set<String> allDst = relMap.getAllTarget(next.getNameUuid());
                if (allDst != null)
                    if (allDst.contains(node.getNameUuid()))
                        continue; // will meet a cycle link -> ignore
            }
            relMap.addRelation(node.getNameUuid(), next.getNameUuid());
            getLinkMap(relMap, next, ignoreCycleLink);

        }

    }

    /**
     * Collects each distinct cycle found on the paths reachable from the start node.
     */
    public List<NodePath<String>> searchCycleLink() throws Exception {
        List<NodePath<String>> lstRet = new ArrayList<>();
        RelationMap relMap = new RelationMap();
        searchCycleLink(lstRet, relMap, getStartNode());
        return lstRet;
    }

    /**
     * Self-links are skipped. If next already reaches node in relMap, then the edge node->next
     * closes a loop, and every path from next back to node is reported. A path is added only if no
     * stored path has the same set of nodes, because mutual containsAll ignores order. Closing
     * edges are never added to relMap, and the walk does not follow them, which is what ends the
     * recursion on a loop.
     */
    public void searchCycleLink(List<NodePath<String>> lstReturn,
            RelationMap relMap, FlowCtrlNode node) throws Exception {
        if (node == null)
            return;
        List<FlowCtrlNode> lstNext = node.getNextNodes();
        if (ToolUtilities.isObjectEmpty(lstNext))
            return;
        for (FlowCtrlNode next : lstNext) {
            if (ToolUtilities.isStringEqual(node.getNameUuid(),
                    next.getNameUuid()))
                continue;

            if (relMap.isSourceOfNode(next.getNameUuid(), node.getNameUuid())) {
                List<NodePath<String>> lstPaths = relMap.getAllPathBetween(
                        next.getNameUuid(), node.getNameUuid());
                for (NodePath<String> p : lstPaths) {
                    boolean foundExist = false;
                    for (NodePath pathExist : lstReturn) {
                        if (pathExist.containsAll(p)) {
                            if (p.containsAll(pathExist)) {
                                foundExist = true;
                                break;
                            }
                        }
                    }
                    if (!foundExist) {
                        lstReturn.add(p);
                    }
                }
            } else {
                relMap.addRelation(node.getNameUuid(), next.getNameUuid());
                searchCycleLink(lstReturn, relMap, next);
            }
        }
    }

    /**
     * A full scan of all nodes that keeps each node with a transition to this node's name, keyed
     * by the predecessor's name.
     */
    public Map<String, FlowCtrlNode> getLastNodes(FlowCtrlNode node) {
        Map<String, FlowCtrlNode> mapLastNode = new TreeMap<>();
        Iterator<FlowCtrlNode> it = m_mapName2Node.values().iterator();
        // a loop to test if one node has any transition to this node
        while (it.hasNext()) {
            FlowCtrlNode oneNode = it.next();
            if (oneNode.getTransition(node.getName()) != null) {
                mapLastNode.put(oneNode.getName(), oneNode);
            }
        }
        return mapLastNode;
    }

    /**
     * The same scan by name, returning the predecessors in name order.
     */
    public List<FlowCtrlNode> getLastNodes(String nodeName) {
        List<FlowCtrlNode> lstRet = new ArrayList<>();
        for (FlowCtrlNode node : this.getAllNodes()) {
            if (node.getTransition(nodeName) != null)
                lstRet.add(node);
        }

        return lstRet;
    }

    public Map<String, FlowCtrlNode> getAllLastNodes(FlowCtrlNode node) {
        return getAllLastNodes(node, new TreeMap<>());
    }

    /**
     * Walks predecessors transitively. The containsKey check stops the walk from revisiting a
     * node, so loops end; on a loop the starting node itself appears in the result.
     */
    private Map<String, FlowCtrlNode> getAllLastNodes(FlowCtrlNode node,
            Map<String, FlowCtrlNode> mapAllLast) {
        Map<String, FlowCtrlNode> lastSteps = getLastNodes(node);

        if (lastSteps != null) {
            Iterator<String> itName = lastSteps.keySet().iterator();
            while (itName.hasNext()) {
                String sName = itName.next();
                FlowCtrlNode lastNode = lastSteps.get(sName);
                if (!mapAllLast.containsKey(sName)) {
                    mapAllLast.put(sName, lastNode);
                    getAllLastNodes(lastNode, mapAllLast);
                }
            }
        }

        return mapAllLast;
    }

    protected void setStartNode(FlowCtrlNode startNode) {
        m_StartNode = startNode;
    }

    /**
     * A node whose name already exists is ignored and the first one is kept; the ignored node gets
     * no flow reference. Only a node that is actually added gets its flow set and its name
     * appended to the order list.
     */
    public void addNode(FlowCtrlNode node) throws FlowConfigException {
        if (m_mapName2Node == null)
            m_mapName2Node = new TreeMap<>();
        if (m_mapName2Node.containsKey(node.getName())) {
            return;
        }
        node.setFlow(this);
        if (node.getType().equalsIgnoreCase("start"))
            this.setStartNode(node);
        m_mapName2Node.put(node.getName(), node);
        addNodeNameToList(node.getName());
    }

    /**
     * Detaches every reference to the node before removing it: incoming transitions, revoke paths,
     * gotos that target it, and group membership. Only then is it dropped from both the map and
     * the name list.
     */
    public void removeNode(String nodeName) { // base on name
        // remove transitions from last nodes
        List<FlowCtrlNode> lastNodes = getLastNodes(nodeName);
        for (FlowCtrlNode lastNode : lastNodes) {
            lastNode.removeTransition(nodeName);
        }

        // remove revoke path
        List<FlowCtrlNode> rvkLastNodes = getRevokeLastNodes(nodeName);
        for (FlowCtrlNode rvkNode : rvkLastNodes) {
            rvkNode.removeRevokePath(nodeName);
        }

        // remove goto
        for (FlowCtrlNode node : this.getAllNodes()) {
            if (node.getGoto() != null) {
                if (ToolUtilities.isStringEqual(node.getGoto().getNextNode(),
                        nodeName)) {
                    node.setGoto(null);
                }
            }
        }

        // remove from group
        if (this.m_Groups != null)
            for (NodeGroup grp : m_Groups)
                grp.removeNode(nodeName);

        // remove self
        this.m_mapName2Node.remove(nodeName);
        this.m_lstNodeName.remove(nodeName);
    }

    /**
     * Moves an existing name to the end instead of adding it twice; for example, [a, b] with a
     * added again becomes [b, a].
     */
    public void addNodeNameToList(String sNodeName)
    {
        if (m_lstNodeName.contains(sNodeName)) {
            m_lstNodeName.remove(sNodeName);
        }
        m_lstNodeName.add(sNodeName);
    }

    /**
     * Returns the live list, so changes a caller makes to it alter the flow's node order.
     */
    public List<String> getNodeNames() {
        return m_lstNodeName;
    }

    public FlowCtrlNode getNodeByName(String sName) {
        if (sName == null)
            return null;
        return m_mapName2Node.get(sName);
    }

    /**
     * The key view reflects later additions and removals.
     */
    public Set<String> getNodeNameSet() {
        return m_mapName2Node.keySet();
    }

    /**
     * Matches on the node description, not the name, and returns the first match in name order, or
     * null.
     */
    public FlowCtrlNode findNodeByLabel(String sLabel) {
        for (FlowCtrlNode node : m_mapName2Node.values()) {
            if (ToolUtilities.isStringEqual(node.getDesc(), sLabel))
                return node;
        }
        return null;
    }

    public Collection<FlowCtrlNode> getAllNodes() {
        return m_mapName2Node.values();
    }

    public List<NodeGroup> getGroups() {
        return m_Groups;
    }

    public void setGroups(List<NodeGroup> m_Groups) {
        this.m_Groups = m_Groups;
    }

    /**
     * Returns the first group whose key matches, or null when there are no groups.
     */
    public NodeGroup getGroup(String groupKey) {
        if (this.m_Groups == null)
            return null;
        for (NodeGroup grp : this.m_Groups) {
            if (ToolUtilities.isStringEqual(grp.getKey(), groupKey))
                return grp;
        }
        return null;
    }

    public NodeGroup getGroupByLabel(String groupLabel) {
        if (this.m_Groups == null)
            return null;
        for (NodeGroup grp : this.m_Groups) {
            if (ToolUtilities.isStringEqual(grp.getLabel(), groupLabel))
                return grp;
        }
        return null;
    }

    public void addGroup(NodeGroup grp) {
        if (m_Groups == null)
            this.m_Groups = new ArrayList<>();
        m_Groups.add(grp);
    }

    /**
     * Returns false when no group has the key; otherwise the result of removing that group from
     * the list.
     */
    public boolean deleteGroup(String grpKey) {
        NodeGroup grp = this.getGroup(grpKey);
        if (grp == null)
            return false;
        return m_Groups.remove(grp);
    }

    /**
     * Returns the first group whose node list contains the name, so a node listed in two groups
     * reports only the earlier one.
     */
    public NodeGroup getGroupOfNode(String nodeName) {
        if (m_Groups == null)
            return null;
        for (NodeGroup group : m_Groups) {
            List<String> lstNode = group.getListNodes();
            for (String node : lstNode) {
                if (node.equals(nodeName))
                    return group;
            }
        }
        return null;
    }

    /**
     * Each transition becomes a pair of source node name and target node name; nodes without a
     * transition list add nothing.
     */
    public List<Pair<String, String>> getAllLinks() {
        List<Pair<String, String>> lstLnks = new ArrayList<Pair<String, String>>();
        for (FlowCtrlNode node : this.getAllNodes()) {
            if (node.getListTransition() != null)
                for (FlowTransitionConf tranC : node.getListTransition()) {
                    lstLnks.add(new Pair<String, String>(node.getName(), tranC
                            .getNextNode()));
                }
        }
        return lstLnks;
    }

    /**
     * Collects every node that has a revoke path to the given name.
     */
    public List<FlowCtrlNode> getRevokeLastNodes(String nodeName) {
        List<FlowCtrlNode> lstRet = new ArrayList<FlowCtrlNode>();
        for (FlowCtrlNode node : this.getAllNodes()) {
            FlowTransitionConf tranC = node.getRevokePath(nodeName);
            if (tranC != null) {
                lstRet.add(node);
            }
        }

        return lstRet;
    }

    /**
     * Pairs each revoke path with the name of the node that owns it.
     */
    public List<Pair<String, FlowTransitionConf>> getAllRevokePaths() {
        List<Pair<String, FlowTransitionConf>> lstLnks = new ArrayList<Pair<String, FlowTransitionConf>>();
        for (FlowCtrlNode node : this.getAllNodes()) {
            if (node.getRevokePaths() != null)
                for (FlowTransitionConf tranC : node.getRevokePaths()) {
                    lstLnks.add(new Pair<String, FlowTransitionConf>(node
                            .getName(), tranC));
                }
        }
        return lstLnks;
    }

    @Override
    public String toString() {
        // Needs a start node to be present.
        return getStartNode().getName();
    }

    /**
     * The default global handler is kept and is not reset.
     */
    public void clearAll() {
        m_StartNode = null;
        m_lstNodeName.clear();
        m_mapName2Node.clear();
        m_Groups = null;
    }

    /**
     * save current flow ctrl to xml
     * 
     * @return the root element of the flow definition
     */
    public Element saveFCXml() {

        // Node elements are written in insertion order, followed by group elements; names with no
        // node in the map are skipped.
        DocumentFactory doc = DocumentFactory.getInstance();
        Element eleRoot = doc.createElement(Flow.XML_ROOT);
        List<String> lstNodeName = this.getNodeNames();
        for (int i = 0; i < lstNodeName.size(); i++) {
            String sNodeName = lstNodeName.get(i);
            FlowCtrlNode node = getNodeByName(sNodeName);
            if (node != null) {
                Element eleNode = node.saveFCXml();
                eleRoot.add(eleNode);
            }
        }

        if (m_Groups != null) {
            for (NodeGroup grp : m_Groups) {
                eleRoot.add(grp.saveXml());
            }
        }

        return eleRoot;
    }

    /**
     * Group labels must be unique, but null labels are never recorded, so several groups without a
     * label pass. Every node name listed in a group must exist in the flow, or a
     * FlowConfigException names both the group and the node.
     */
    public void verifyGroup() throws FlowConfigException {
        if (this.m_Groups != null) {
            Set<String> grpLabel = new HashSet<String>();
            for (NodeGroup grp : m_Groups) {
                if (grpLabel.contains(grp.getLabel())) {
                    throw new FlowConfigException(
                            "Found duplicate group name : " + grp.getLabel());
                }
                if (grp.getLabel() != null)
                    grpLabel.add(grp.getLabel());
                List<String> lstNodes = grp.getListNodes();
                if (lstNodes != null)
                    for (String node : lstNodes) {
                        if (getNodeByName(node) == null)
                            throw new FlowConfigException(
                                    "Found unexist node in group : "
                                            + grp.getLabel() + "(Node : "
                                            + node + ")");
                    }
            }
        }
    }

    public void verifySelf() throws FlowConfigException {
        // check group
        verifyGroup();
    }

}
