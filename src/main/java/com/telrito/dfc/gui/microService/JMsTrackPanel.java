package com.telrito.dfc.gui.microService;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Micro-service track views: how they name agents.
 */
public class JMsTrackPanel {

	/** The cached display name of the agent, else the agent id itself. */
	public static String getAgentName(String agentId) {
		String name = agentId == null ? null : SshAgentMO.getDCacheName(agentId);
		return name == null ? agentId : name;
	}
}
