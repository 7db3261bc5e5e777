package com.telrito.dfc.mgr.dataFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;

import java.util.Arrays;
import java.util.TreeSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class NodeGroupTest {

	static Element xml(String s) throws Exception {
		return DocumentHelper.parseText(s).getRootElement();
	}

	static final String LOOP_FLOW = "<flow><start name='a'><transition to='b'/></start>"
			+ "<node name='b'><transition to='c'/></node>"
			+ "<node name='c'><transition to='b'/><transition to='d'/></node><end name='d'/></flow>";

	/** In a flow with a loop (b, c, b) the walk to the nodes before c ends. */
	@Test
	public void nodesBeforeANodeInALoop() throws Exception {
		Flow flow = FlowCtrl.parseFCXml(xml(LOOP_FLOW));
		assertEquals(new TreeSet<>(Arrays.asList("a", "b", "c")),
				flow.getAllLastNodes(flow.getNodeByName("c")).keySet());
	}

	/** In a flow with a loop (b, c, b) the walk to the nodes after c ends. */
	@Test
	public void nodesAfterANodeInALoop() throws Exception {
		Flow flow = FlowCtrl.parseFCXml(xml(LOOP_FLOW));
		TreeSet<String> names = new TreeSet<>();
		for (FlowCtrlNode node : flow.getNodeByName("c").getAllNextNodes()) {
			names.add(node.getName());
		}
		assertEquals(new TreeSet<>(Arrays.asList("b", "c", "d")), names);
	}

	/** A group read by the flow parser keeps its nodes, and survives the flow's save and re-parse. */
	@Test
	public void groupsOfParsedFlowSurviveSaveAndParse() throws Exception {
		Flow flow = FlowCtrl.parseFCXml(xml("<flow><start name='a'/><node name='b'/><end name='c'/>"
				+ "<GroupNode key='g1' label='Load'><node name='a'/><node name='b'/></GroupNode></flow>"));
		assertEquals("Load", flow.getGroupOfNode("b").getLabel());
		assertNull(flow.getGroupOfNode("c"));

		Flow again = FlowCtrl.parseFCXml(FlowCtrl.saveFCXml(flow));
		NodeGroup grp = again.getGroup("g1");
		assertEquals("Load", grp.getLabel());
		assertEquals(Arrays.asList("a", "b"), grp.getListNodes());
	}

	@Test(expected = FlowConfigException.class)
	public void groupNamingUnknownNodeIsRejected() throws Exception {
		FlowCtrl.parseFCXml(xml("<flow><start name='a'/><GroupNode label='X'><node name='zz'/></GroupNode></flow>"));
	}
}
