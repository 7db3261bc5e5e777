/*
 * Provides a graph editor for one subject, in which pump and pool cells are linked and saved.
 * Double-click subject events from the tree view arrive in the listener, which passes the subject
 * RDN to showSubject. The toolbar's Add Pump and Save buttons are dispatched in actionPerformed.
 * Save collects nodes and pipes from the graph and sends them with _SubjectRDN to saveOneSubject,
 * then calls showSubject again. Pool cells owned by another subject are marked read-only as they
 * are added, and the link rules refuse links into them; double-clicking a pump opens a modal job
 * editor with an agent picker.
 */
package com.telrito.dfc.gui.subjectView;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.physical.AgentMO;

/**
 * The Subject Graph
 * */
public class SubjectPanel_OLD extends BaseDataFlowPanel {

	/**
	 * Action commands given to the toolbar buttons in createToolBar and matched against
	 * e.getActionCommand() in actionPerformed.
	 */
	final static String ACT_CMD_SUBJECT_SAVE = "ACT_CMD_SUBJECT_SAVE";
	final static String ACT_CMD_SUBJECT_ADD_PUMP = "ACT_CMD_SUBJECT_ADD_PUMP";

	public SubjectPanel_OLD() {
		initListener();
	}

	public void initListener() {
		// Registered at construction; the event's first string is the RDN that
		// SubjectTreeView_OLD.OnDoubleClickTreeNode fires, and any failure in showSubject is only
		// printed.
		dfcutil.addListener(AllGuiEvents.DOUBLE_CLICK_SUBJECT_NODE, new GuiEventListener() {

			public boolean handleEvent(GuiEvent evt) {
				String sSubjectRDN = (String) evt.getString(0);
				try {
					showSubject(sSubjectRDN);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}

			public Component getBindComponent() {
				return SubjectPanel_OLD.this;
			}
		});
	}

	/**
	 * Starts null; passed to saveOneSubject, used to reload after a save and compared with each
	 * added pool's main subject.
	 */
	String _SubjectRDN = null;

	public void showSubject(String sRDN) throws RemoteException, Exception {
	}

	public Box createToolBar() {
		// The base toolbar gets an Add Pump button, and a Save button is placed ahead of it in a
		// new horizontal bar.
		JToolBar toolBar = (JToolBar) super.createToolBar();
		toolBar.add(createToolButton(ACT_CMD_SUBJECT_ADD_PUMP, "etl/add_arrow_two_in_onedown_16.png", dfcutil.getString("Add Pump"), true));
		Box newTool = MBox.createHBar(22, createToolButton(ACT_CMD_SUBJECT_SAVE, "save_16.png", dfcutil.getString("Save"), true), toolBar);
		return newTool;
	};

	public long getOpTimeMill(){
		return 0L;
	}

	public void initLinkCreater(){
		// Any earlier link creater is unmounted before a new one is built on the same graph,
		// component and add-link button.
		if (linkCreater != null)
			linkCreater.unmount();

		linkCreater = new LinkCreater(this.graph, this.graphCmp, this.jBtn_AddLink, this) {
			// A link is refused into a read-only PoolCell and between two PumpCells, and allowed
			// otherwise; for example, pump to writable pool is true, pump to pump is false.
			// instanceof also filters out null.
			public boolean canBeLinkTarget(Object src, Object dst) {
				if (dst != null && dst instanceof PoolCell) {
					PoolCell dstCell = (PoolCell) dst;
					if (dstCell.isReadOnly())
						return false;
				}
				if (src != null && src instanceof PumpCell) {
					if (dst != null && dst instanceof PumpCell)
						return false;
				}

				return true;
			}
		};
	};

	public void actionPerformed(ActionEvent e) {
		// The base class handles its own commands first, then the two subject commands are
		// checked.
		super.actionPerformed(e);

		if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_ADD_PUMP, true) == 0) {
			OnBtnAddPump();
		}else 
		if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_SAVE, true) == 0) {
			OnBtnSaveSubject();
		}
	}

	public void OnBtnAddPump() {
		try {
			// The new pump gets a temporary ID; if validation throws before addCell, the error is
			// printed and no cell is added.
			DCorePump pump = new DCorePump();
			pump.setID(dfcutil.allocateTmpID());
			DCoreCacheNode newNode = new DCoreCacheNode(pump);
			PumpCell newCell = new PumpCell(getOpTimeMill(), newNode);

			graph.addCell(newCell);
			graph.setSelectionCell(newCell);
			graphCmp.scrollCellToVisible(newCell, true);
		}
		catch (McValidationException exp) {
			exp.printStackTrace();
		}
	}

	public void OnBtnSaveSubject() {

		// getDataFromUI fills both collections; the TreeMap keeps nodes ordered by their string
		// key.
		Map<String, DCoreCacheNode> allNodes = new TreeMap<String, DCoreCacheNode>();
		List<KeyValuePair> allPipes = new LinkedList<KeyValuePair>();
		getDataFromUI(allNodes, allPipes);
		try {
			dfcutil.getDfcIntf().saveOneSubject(_SubjectRDN, allNodes, allPipes);
			// A failed reload after a successful save is only printed, whereas a failed save is
			// also shown to the user through DetailErrorMsg.
			try {
				showSubject(_SubjectRDN);
			} catch (RemoteException exp) {
				exp.printStackTrace();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		} catch(Exception exp) {
			exp.printStackTrace();
			DetailErrorMsg.showError(exp);
		}

	}

	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target, boolean absolute) {

		// Only PoolCells are checked. If the server reports a non-empty main subject that differs
		// from _SubjectRDN, the cell is made read-only, restyled for the current layout and
		// replaced by itself. For example, a pool owned by subject A dropped into subject B
		// becomes read-only, while a pool with no main subject stays editable. A server error for
		// one cell is printed, and the loop goes on.
		if (cells != null && cells.length > 0) {
			for (int i = 0; i < cells.length; i++) {
				Object cellObj = cells[i];
				if (cellObj != null && cellObj instanceof PoolCell) {
					PoolCell poolCell = (PoolCell) cellObj;
					try {

						String sMainSubject = dfcutil.getDfcIntf().getMainSVSubjectsOfPool(poolCell.getKey());
						if ( !ToolUtilities.isStringEmpty(sMainSubject) && ToolUtilities.compareString(_SubjectRDN, sMainSubject) != 0) {
							poolCell.setReadOnly(true);
							poolCell.initCellStyle(isLayoutVertical());
							replaceCell(poolCell, poolCell);
						}
					} catch(Exception exp) {
						exp.printStackTrace();
					}

				}

			}

		}

	};

	public boolean OnDoubleClickedCell(DefaultCell cell) {

		// Cells that are not pumps return false; once a pump is handled, the method returns true,
		// even when the editor cannot be opened.
		if ( !(cell instanceof PumpCell))
			return false;
		PumpCell pumpCell = (PumpCell) cell;

		final JobEditor jobEditor = new JobEditor(false);
		TJob job =  pumpCell.getJob();
		try {
			if (job == null) {
				// A pump with no job is edited as a new empty job flow named "New".
				job  = TJob_Flow.createEmpty_JobFlow("New");
			}
			jobEditor.setJob(job);
		}catch(Exception exp) {
			DetailErrorMsg.showError(exp);
			return true;
		}

		Palette_T  palette = new Palette_T();
		JSplitPane jSpl = new JSplitPane();
		jSpl.setLeftComponent(palette);
		jSpl.setRightComponent(jobEditor);

		jSpl.setPreferredSize(new Dimension(800, 600));
		jSpl.setDividerLocation(80);

		JComboBox jCmbAgent = new JComboBox();

		try {
			List<AgentMO> lstAgents = dfcutil.getDfcIntf().getAllAgents();
			// The "Local Run" item has the empty key, so a pump whose agent RDN is null is shown
			// with it selected; an agent load failure leaves the combo with what was added before
			// it.
			jCmbAgent.addItem(new KeyValuePair("", dfcutil.getString("Local Run")));
			for (int i = 0; i < lstAgents.size(); i++) {
				AgentMO agent = lstAgents.get(i);
				jCmbAgent.addItem(new KeyValuePair(agent.getRDN(), agent.getName()));
			}

			GuiUtil.setComboSelValue(jCmbAgent, ToolUtilities.getString(pumpCell.getNode().getAgentRDN(), ""));

		} catch(Exception exp) {
			exp.printStackTrace();
		}

		Box		mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new JLabel(dfcutil.getString("Select Agent") + "  :  "), jCmbAgent) );
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(jSpl));

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(mainBox, this, dfcutil.getInstance(), false);
		dlg.pack();

		// Each time showModel returns true, the job and selected agent are read back and stored on
		// the pump, and the cell is replaced. If reading fails, the error is printed and the
		// dialog is shown again. When showModel returns false, the pump is left unchanged.
		while(dlg.showModel()) {
			try {
				TJob newJob = jobEditor.getDataFromGui();
				pumpCell.setJob(newJob);
				String selAgent = (String) GuiUtil.getComboValue(jCmbAgent);
				DCoreCacheNode coreNode = pumpCell.getNode();
				coreNode.setAgentRDN(selAgent);

				replaceCell(cell, pumpCell);
				return true;
			}
			catch (Exception exp) {
				exp.printStackTrace();
			}
		}

		return true;
	};

}
