/*
 * Converts between dom4j XML and Flow objects. parseFCXml reads the root's child elements in
 * order: GroupNode elements become NodeGroups, and any other element is parsed by parseOneFCNode
 * into a node whose type is the element name. After all children are added, verifySelf checks the
 * groups. saveFCXml simply delegates to Flow.saveFCXml.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.google.gson.Gson;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * parses and saves flow definitions as xml
 */
public class FlowCtrl {
    public static Flow parseFCXml(Element eleXml) throws FlowConfigException {
        Flow flow = new Flow();
        List<Element> lstChildren = eleXml.elements();
        // A root element with no children is rejected.
        if (lstChildren == null || lstChildren.isEmpty()) {
            throw new FlowConfigException("Flow config is empty");
        }

        for (int i = 0; i < lstChildren.size(); i++) {
            Element ele = lstChildren.get(i);
            String nodeType = ele.getName();
            if (ToolUtilities.isStringEqual("GroupNode", nodeType)) {
                NodeGroup grp = NodeGroup.parseXml(ele);
                if (grp != null) {
                    flow.addGroup(grp);
                }
            } else { // - a flow node
                FlowCtrlNode node = parseOneFCNode(ele);
                // A start or end node with a blank name is given the name "start" or "end".
                // Because addNode drops duplicate names, a second unnamed node of the same type is
                // silently lost.
                if (ToolUtilities.compareString(node.getType(), "start",
                            true) == 0) {
                    if (node.getName() == null || node.getName().trim().equals("")) {
                        node.setName( "start" ) ;
                    }
                } else if (ToolUtilities.compareString(node.getType(), "end",
                        true) == 0) {
                    if (node.getName() == null || node.getName().trim().equals("")) {
                        node.setName( "end" ) ;
                    }
                }
                flow.addNode(node);
            }
        }

        flow.verifySelf();
        return flow;
    }

    public static Element saveFCXml(Flow flow) {
        return flow.saveFCXml();
    }

    /**
     * Only an element named "decision", in any case, becomes a FlowBranchNode; every other element
     * name yields a plain FlowCtrlNode.
     */
    public static FlowCtrlNode parseOneFCNode(Element eleNode) {
        String sType = eleNode.getName();
        String sName = eleNode
                .attributeValue(FlowCtrlNode.XML_NAME);
        String sDesc = eleNode
                .attributeValue(FlowCtrlNode.XML_DESC);
        String sJoinType = eleNode
                .attributeValue(FlowCtrlNode.XML_JOIN_TYPE);
        String sRect = eleNode.attributeValue(FlowCtrlNode.XML_RECT);
        String sProp = eleNode.attributeValue(FlowCtrlNode.XML_PROPERTY);
        
        FlowCtrlNode newNode = null;
        if (sType.equalsIgnoreCase("decision")) {
            newNode = new FlowBranchNode();
        } else {
            newNode = new FlowCtrlNode();
        }

        newNode.setName(sName);
        newNode.setDesc(sDesc);
        newNode.setType(sType);
        // The join type is set only when it is non-blank, leaving the node's own default
        // otherwise.
        if (sJoinType != null && !sJoinType.trim().equalsIgnoreCase("")) {
            newNode.setJoinType(sJoinType);
        }
        if( !ToolUtilities.isStringEmpty(sRect) ) {
        	// Gson maps JSON fields by name onto Rectangle's x, y, width and height.
        	Rectangle rect=new Gson().fromJson(sRect, Rectangle.class);
        	newNode.setRect(rect);
        }
        
        if( !ToolUtilities.isStringEmpty(sProp) )
        {
        	@SuppressWarnings("rawtypes")
			HashMap prop=new Gson().fromJson(sProp, HashMap.class);
        	newNode.setProperties(prop);
        }
        
        List<Element> lstTransition = eleNode
                .elements("transition");
        if (lstTransition == null || lstTransition.isEmpty()) {
        } else {
            for (int i = 0; i < lstTransition.size(); i++) {
                Element eleTransition = lstTransition.get(i);
                String sOption = eleTransition
                        .attributeValue(FlowCtrlNode.XML_OPTION);
                String sToNodeName = eleTransition
                        .attributeValue("to");
                // Transitions are added in document order; an "option" or "to" attribute that is
                // absent passes through as null.
                newNode.addTransition(sOption, sToNodeName);
            }
        }

        List<Element> lstRevokeEle = eleNode
                .elements("revoke");
        if (lstRevokeEle == null || lstRevokeEle.isEmpty()) {
        } else {
            for (int i = 0; i < lstRevokeEle.size(); i++) {
                Element eleRvk = lstRevokeEle.get(i);
                String sOption = eleRvk
                        .attributeValue(FlowCtrlNode.XML_OPTION);
                String sToNodeName = eleRvk
                        .attributeValue("to");
                newNode.addRevokePath(sOption, sToNodeName);
            }
        }

        // element returns only the first goto child, so any further goto elements are ignored.
        Element eleGoto=eleNode.element("goto");
        if(eleGoto!=null)
        {
        	String sOption = eleGoto.attributeValue(FlowCtrlNode.XML_OPTION);
            String sToNodeName = eleGoto.attributeValue("to");
            newNode.setGoto(new FlowTransitionConf(sOption, sToNodeName));
        }
        
        String sScript = null;
        Element eleScript = eleNode.element(FlowCtrlNode.XML_SCRIPT);
        if (eleScript != null) {
            sScript = eleScript.getText();
        }
        // A blank script is treated as no script.
        if (sScript == null || sScript.trim().equals("")) {
        } else {
            newNode.setScript(sScript);
        }

        List<Element> lstAction = eleNode
                .elements("action");
        if (lstAction == null || lstAction.isEmpty()) {

        } else {
            for (int i = 0; i < lstAction.size(); i++) {
                Element eleTransition = lstAction.get(i);
                String sActionHandler = eleTransition
                        .attributeValue("class");
                FlowHandlerConf handConf = new FlowHandlerConf(
                        sActionHandler);
                // Every child element of an action is read as a handler parameter, whatever its
                // tag.
                List<Element> lstParams = eleTransition.elements();
                Iterator<Element> it = lstParams.iterator();
                while (it.hasNext()) {
                    Element eleParam = it.next();
                    handConf.addParam(HandlerParam.fromXml(eleParam));
                }

                newNode.addHandler(handConf);
            }
        }

        return newNode;
    }

}
