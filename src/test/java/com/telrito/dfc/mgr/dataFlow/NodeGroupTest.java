package com.telrito.dfc.mgr.dataFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;

import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class NodeGroupTest {

	static Element xml(String s) throws Exception {
		return DocumentHelper.parseText(s).getRootElement();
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
