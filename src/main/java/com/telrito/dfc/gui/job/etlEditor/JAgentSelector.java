/*
 * A one-cell panel holding a combo box for choosing the agent to launch in: two fixed choices,
 * random agent and local process, come first, followed by the selectable SSH agents reported by
 * the DFC interface. Each entry pairs an agent id with a display label. The renderer picks an icon
 * by id, and selectAgent and getSelectAgent find and read back entries by that id.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class JAgentSelector
		extends JPanel
{
	public JComboBox	jCmb_Agent;

	public JAgentSelector()
	{
		super();
		initAgentCmbox();
		this.setLayout(new GridLayout(1, 1));
		this.add(jCmb_Agent);
	}

	/**
	 * Runs from the constructor before the box is added to the panel, so jCmb_Agent is never null
	 * once construction finishes.
	 */
	public void initAgentCmbox()
	{
		jCmb_Agent = new JComboBox();
		jCmb_Agent.setToolTipText(dfcutil.getString("Select Agent To Launch"));
		jCmb_Agent.removeAllItems();
		jCmb_Agent.setRenderer(new MyRenderer());

		GuiUtil.setFixedSize(jCmb_Agent, 160, 22);
		try
		{
			jCmb_Agent.addItem(new AgentWorkerItem("LAUNCH_IN_RANDOM_AGENT", dfcutil.getString("LAUNCH_IN_RANDOM_AGENT")));
			jCmb_Agent.addItem(new AgentWorkerItem("LAUNCH_IN_LOCAL_PROCESS", dfcutil.getString("LAUNCH_IN_LOCAL_PROCESS")));
			List<SshAgentMO> lstAgt = dfcutil.getDfcIntf().getSelectableSshAgents();
			for (SshAgentMO agt : lstAgt)
			{
				jCmb_Agent.addItem(new AgentWorkerItem(agt.getName(), agt.getNameText()));
			}
			// The default is looked up by id, so it works whatever label the resource lookup
			// returned.
			selectAgent("LAUNCH_IN_RANDOM_AGENT");
		}
		catch (Throwable err)
		{
			// A failure, such as fetching the agent list, is only printed; the box keeps the
			// entries added before it, and the random-agent default is not applied.
			err.printStackTrace();
		}
	}

	class MyRenderer
			extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The parent call sets colours, sets the text from toString (the label) and clears any
			// icon, so ids other than the three below show no icon.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			AgentWorkerItem item = (AgentWorkerItem) value;
			String sAgtID = item.agent;
			if (ToolUtilities.isStringEqual(sAgtID, "LAUNCH_IN_LOCAL_PROCESS"))
			{
				setIcon(GuiResource.getIcon("dfc/server.png"));
			}
			else if (ToolUtilities.isStringEqual(sAgtID, "LAUNCH_IN_RANDOM_AGENT"))
			{
				setIcon(GuiResource.getIcon("dfc/random.png"));
			}
			else if (ToolUtilities.isStringEqual(sAgtID, "$Native"))
			{
				setIcon(GuiResource.getIcon("dfc/deamon_mate.png"));
			}

			this.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2));
			return this;
		}
	}

	/**
	 * A linear scan that compares ids only, so labels never affect the match; it returns -1 when
	 * the id is absent and the first match when ids repeat.
	 */
	public int getIndexOfAgent(String agent)
	{
		int iReturn = -1;
		AgentWorkerItem tmp = new AgentWorkerItem(agent, "");
		for (int i = 0; i < jCmb_Agent.getItemCount(); i++)
		{
			AgentWorkerItem item = (AgentWorkerItem) jCmb_Agent.getItemAt(i);
			if (tmp.equals(item))
			{
				iReturn = i;
				break;
			}
		}
		return iReturn;
	}

	public void selectAgent(String agent)
	{
		int idx = getIndexOfAgent(agent);
		// An id not in the list leaves the current selection unchanged.
		if (idx >= 0)
		{
			jCmb_Agent.setSelectedIndex(idx);
		}
	}

	public AgentWorkerItem getSelectAgent()
	{
		return (AgentWorkerItem) jCmb_Agent.getSelectedItem();
	}

	public static class AgentWorkerItem
	{
		public String	agent	= "LAUNCH_IN_RANDOM_AGENT";
		public String	label	= "";

		public AgentWorkerItem(String sAgent, String sLabel)
		{
			agent = sAgent;
			label = sLabel;
		}

		/**
		 * Equality is by agent id alone, compared through ToolUtilities.isStringEqual; the label
		 * is ignored.
		 */
		public boolean equals(AgentWorkerItem o)
		{
			if (o == null) return false;
			if (o == this) return true;
			return ToolUtilities.isStringEqual(agent, o.agent);
		}

		/**
		 * The label is the text the combo box shows.
		 */
		@Override
		public String toString()
		{
			return this.label;
		}
	}
}
