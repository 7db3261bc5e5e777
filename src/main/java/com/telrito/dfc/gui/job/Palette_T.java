/*
 * Dockable view that holds an EditorPalette of drag templates for job steps. The constructor names
 * the dock entry, disables floating, lays out the palette and then fills it. Each step type gets a
 * localised name and is marked to be saved to the job XML. It is added only when the runtime
 * config has an entry for its class, using that entry's large icon. The branch template is always
 * added, with a fixed icon and a default branch node. Every template is an ETLCell that pairs a
 * flow node with a step.
 */
package com.telrito.dfc.gui.job;

import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.component.T_BranchScript;
import com.telrito.dfc.mgr.etl.component.T_JaclScript;
import com.telrito.dfc.mgr.etl.component.T_LJavaEnvDB;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.etl.component.T_OSProcess;
import com.mxgraph.swing.examples.editor.EditorPalette;
import com.project.gui.common.GuiResource;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class Palette_T extends DFCBaseDockView
{
	// 分页
	protected JTabbedPane jTab_Palette = new JTabbedPane();

	// 基础工具栏面板
	protected EditorPalette palettePanel = new EditorPalette();

	public Palette_T()
	{
		super();
		this.getDockKey().setName(dfcutil.getString("ETL Palette"));
		this.getDockKey().setFloatEnabled(false);
		jbInit();
		initPalette();
	}

	public void jbInit()
	{
		JScrollPane scrollPane = new JScrollPane();

		// A 1x1 grid makes the single palette fill the whole view.
		this.setLayout(new GridLayout(1, 1));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		this.add(palettePanel);

		palettePanel.setMinimumSize(new Dimension(60, 60));
	}

	// 初始化T算子的信息框
	public void initPalette()
	{
		T_LJavaEnvDB tEnvDB = new T_LJavaEnvDB();
		tEnvDB.setName(dfcutil.getString("ENV DB"));
		tEnvDB.setSaved2JobXML(true);

		T_LJavaScript t3 = new T_LJavaScript();
		t3.setName(dfcutil.getString("Script"));
		t3.setSaved2JobXML(true);

		T_OSProcess tProc = new T_OSProcess();
		tProc.setName(dfcutil.getString("OS Process"));
		tProc.setSaved2JobXML(true);

		T_JaclScript tJacl = new T_JaclScript();
		tJacl.setName(dfcutil.getString("TCL Script"));
		tJacl.setSaved2JobXML(true);

		T_LJavaSQL tSql = new T_LJavaSQL();
		tSql.setName(dfcutil.getString("Script SQL"));
		tSql.setSaved2JobXML(true);

		T_BranchScript script_Branch = new T_BranchScript();
		script_Branch.setName(dfcutil.getString("Branch"));
		script_Branch.setSaved2JobXML(true);

		// Templates are added in this order: ENV DB, Script, SQL, OS Process, TCL. A step type
		// with no config entry is skipped silently.
		if (null != dfcutil.getRTConfig().findConfByEtlClass(tEnvDB.getClass()))
		{
			this.addTemplate(tEnvDB, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(tEnvDB.getClass())));
		}

		if (null != dfcutil.getRTConfig().findConfByEtlClass(t3.getClass()))
		{
			this.addTemplate(t3, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(t3.getClass())));

		}

		if (null != dfcutil.getRTConfig().findConfByEtlClass(tSql.getClass()))
		{
			this.addTemplate(tSql, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(tSql.getClass())));
		}

		if (null != dfcutil.getRTConfig().findConfByEtlClass(tProc.getClass()))
		{
			this.addTemplate(tProc, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(tProc.getClass())));
		}

		if (null != dfcutil.getRTConfig().findConfByEtlClass(tJacl.getClass()))
		{
			this.addTemplate(tJacl, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(tJacl.getClass())));
		}

		// 分支判断的Cell
		FlowBranchNode branchNode = FlowHandlerForT.createDefaultBranchNode(script_Branch.getName());
		this.palettePanel.addTemplate(script_Branch.getName(), ETLCell.s_Icon_Branch, new ETLCell(branchNode, script_Branch));
	}

	public void addTemplate(TEtl etl, ImageIcon icon)
	{
		// The flow node takes the step's name, so the palette label and the node name match.
		this.palettePanel.addTemplate(etl.getName(), icon, new ETLCell(FlowHandlerForT.createDefaultFlowNode(etl.getName()), etl));
	}

	public void addTemplate(FlowCtrlNode ctrlNode, ImageIcon icon)
	{
		// Casting null to TEtl selects the ETLCell constructor that takes a step, which gives a
		// template with a flow node and no step.
		this.palettePanel.addTemplate(ctrlNode.getName(), icon, new ETLCell(ctrlNode, (TEtl)null));
	}
}
