/*
 * Shows one main pool node and the nodes that feed it as a graph in a closable docked editor, and
 * lets the user edit, save and check those dependencies. Loading runs off the GUI thread:
 * showPsmFlow hands off to a _doShowPsmFlow overload, which builds cells and PipeLinks through
 * convertNode2Cell into a key-sorted map and queues their insertion on the GUI thread. _MainNode
 * is the shared state read by the dock key, title, highlight, save, diagnose and listeners, so it
 * must be set before any of them run. Saving sends the graph to the server and then reloads.
 * Server events close the editor when its main node is deleted and retitle it when the flow is
 * renamed.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.UserParam;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PipeLink;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.MainEditorTabView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.gui.graph.base.LayoutCard;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.PsmAndJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.swing.util.mxCellOverlay;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class PsmFlowPanel extends BaseDataFlowPanel {
	
	/**
	 * Action commands for the two toolbar buttons added in createToolBar; actionPerformed matches
	 * on these strings.
	 */
	final static String ACT_CMD_PSMFLOW_SAVE = "ACT_CMD_PSMFLOW_SAVE";
	final static String ACT_CMD_PSMFLOW_DIAGNOSE = "ACT_CMD_PSMFLOW_DIAGNOSE";
	
	/**
	 * Pool node this view is centred on. It stays null until a _doShowPsmFlow overload sets it,
	 * and a save replaces it with the node the server returns; most members dereference it without
	 * a null check.
	 */
	DCoreCacheNode _MainNode = null;
	/**
	 * The dock key is created once, but its key string is recomputed on every getKey call from the
	 * current flow root and _MainNode, so it follows a later change of either.
	 */
	@Override
	public DockKey getDockKey() {
		if (key == null) {
			key = new DockKey(getClass().getName(), "", "") {
				@Override
				public String getKey() {
					return MainEditorTabView.getChildDockKey(getFlowRoot(), _MainNode);
				}
			};
		}
		return key;
	}

	public DCoreCacheNode getMainPoolNode() {
		return _MainNode;
	}
	
	public String getMainPoolRDN() {
		return _MainNode.getRDN();
	}
	
	/**
	 * Sets a generic name and icon; updateTitle later replaces the name once a main node is
	 * loaded.
	 */
	public PsmFlowPanel() {
		getDockKey().setName(dfcutil.getString("PSM Flow View"));
		getDockKey().setIcon(GuiResource.getIcon("etl/sequence_16.png"));
		getDockKey().setCloseEnabled(true);
		setLayourDir(false);
	}
	@Override
	public void initMainPanel() {
		super.initMainPanel();
	}
	/**
	 * Overridden with an empty body, so this step does nothing in this view.
	 */
	@Override
	public void initAutoHighlightEdge(){
		
	}
	@Override
	public void initGuiEventLsnr() {
		// Every listener already bound to this panel is dropped first, so calling this again does
		// not register the handlers twice.
		dfcutil.removeAllListenerOfComponent(this);
		//pool类型
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_NODE_NAME_STATUS_CHANGED, _nodeChangeLsnr);

		//监听 节点删除
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_NODE_DELETED, new GuiEventListener() {
			
			@Override
			public Component getBindComponent() {
				return PsmFlowPanel.this;
			}
			
			@Override
			public boolean handleEvent(GuiEvent evt) {
				// Deletions are ignored until a main node is loaded, because getMainPoolRDN would
				// dereference null.
				if(getMainPoolNode() == null){
					return false;
				}
				
				final DCoreCacheNode rmNode = (DCoreCacheNode) evt.getParam(0);
				// The match is by RDN, not object identity, so a deleted copy of the main node
				// still closes this editor.
				if ((rmNode != null) && ToolUtilities.isStringEqual(getMainPoolRDN(), rmNode.getRDN())) {
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.CLOSE_PSM_FLOW_EDITOR, getMainPoolNode(), getFlowRoot());
				}
				return false;
			}
		});

		// Dispatch goes to OnFlowNameChanged by method name, so that method must keep its name and
		// public signature.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED,
				this, "OnFlowNameChanged");
	}

	@Override
	public JComponent createToolBar() {
		// Buttons are inserted at the front of the base toolbar: save at position 0 only in
		// writable sessions, then diagnose at 1 and a separator at 2.
		JToolBar toolBar = (JToolBar) super.createToolBar();
		if (dfcutil.isNormalWritable()) {
			toolBar.add(createToolButton(ACT_CMD_PSMFLOW_SAVE, "save_16.png", dfcutil.getString("Save"), true), 0);
		}
		toolBar.add(createToolButton(ACT_CMD_PSMFLOW_DIAGNOSE, "dfc/medical_16.png", dfcutil.getString("Diagnose Unnecessary Link"), true), 1);
		toolBar.add(new JToolBar.Separator(), 2);
		return toolBar;
	}
	
	@Override
	public void initLinkCreater() {
		// Any existing link creator is unmounted before a new one replaces it.
		if(linkCreater!=null){
			linkCreater.unmount();
		}
		linkCreater = new LinkCreater(graph, graphCmp, jBtn_AddLink, this){
			@Override
			public boolean canBeLinkTarget(Object src, Object dst){
				if (dst != null && dst instanceof PoolCell) {
					if(((PoolCell)dst).isReadOnly()) {
						return false;
					}
				}
				if (src != null && src instanceof PumpCell && dst != null && dst instanceof PumpCell) {
					return false;
				}
				return true;
			}
		};
	}
	
	/**
	 * 刷新了title
	 */
	public void updateTitle() {
		// The title is the main node name followed by the flow name in parentheses; a node named A
		// in flow F gives A(F).
		getDockKey().setName(_MainNode.getName() + "(" + getFlowRoot().getName() + ")");
	}
	
	/**
	 * 异步
	 * @param coreRoot
	 * @param coreNode
	 */
	public void showPsmFlow(DCoreRoot coreRoot, DCoreCacheNode coreNode){
		// _doShowPsmFlow is called by name on a background thread, so it must stay public under
		// that name.
		ToolUtilities.asynCallFunction(this, "_doShowPsmFlow", new Object[] {coreRoot, coreNode});
	}
	
	public void _doShowPsmFlow(DCoreRoot coreRoot, DCoreCacheNode coreNode) throws RemoteException, Exception{
		// Main node and flow root are set first because updateTitle and the dock key read them.
		this._MainNode = coreNode;
		this.setFlowRoot(coreRoot);
		updateTitle();
		// Paired with endLoadData in the finally block, so the pair stays balanced even when
		// building cells throws.
		beginLoadData();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			initMainPanel();
			showWaitPanel();
			// A TreeMap keyed by node key keeps one entry per key and gives a stable sorted order
			// for layout.
			final Map<String, DefaultCell> allCells = new TreeMap<>();
			convertNode2Cell(coreNode, new LayoutCard(), allCells);
			// Graph changes are queued on the GUI thread in order: add the cells, flag the main
			// node, then select it.
			GuiUtil.invokeLater(this, "addCellsWithLayout", new Object[] { allCells.values() });
			GuiUtil.invokeLater(this, "updateHighlightNode", null);
			final Object rootCell = allCells.get(coreNode.getKey());
			if (rootCell != null) {
				GuiUtil.invokeLater(this, "setSelectedCell", new Object[] { rootCell });
			}
		} finally {
			GuiUtil.updateUILater(this);
			// Undo history is cleared after loading, so the load itself is not seen as an unsaved
			// change when reloadData checks the undo manager.
			resetUndoManager();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			showMainPanel();
			endLoadData();
		}
	}
	
	/**
	 * 异步
	 * @param flowRoot
	 * @param sRDN
	 */
	public void showPsmFlow(DCoreRoot flowRoot, String sRDN) {
		ToolUtilities.asynCallFunction(this, "_doShowPsmFlow", new Object[] {flowRoot, sRDN});
	}
	
	/*
	 * 忽略poolnode上的attr，全都根据服务器的runtime实时获取
	 */
	public void _doShowPsmFlow(DCoreRoot flowRoot, String sRDN) throws RemoteException, Exception {
		setFlowRoot(flowRoot);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			initMainPanel();
			showWaitPanel();
			// The node is fetched fresh from the server by RDN. If none exists the method returns
			// early, yet the finally block still restores the cursor and main panel.
			_MainNode = dfcutil.getDfcIntf().getDCoreCacheNode(flowRoot, sRDN);
			if (_MainNode == null) {
				return;
			}
			// Same title format as updateTitle, built from the flowRoot argument.
			getDockKey().setName(_MainNode.getName() + "(" + flowRoot.getName() + ")");
			final Map<String, DefaultCell> allCells = new TreeMap<>();
			convertNode2Cell(_MainNode, new LayoutCard(), allCells);
			GuiUtil.invokeLater(this, "addCellsWithLayout", new Object[] { allCells.values() });
			final Object rootCell = allCells.get(_MainNode.getKey());
			if (rootCell != null) {
				GuiUtil.invokeLater(this, "setSelectedCell", new Object[] { rootCell });
			}
		} finally {
			GuiUtil.updateUILater(this);
			resetUndoManager();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			showMainPanel();
		}
	}

	/**
	 * The body returns at once, so this method adds no overlay to any cell.
	 */
	public void  initCellOverlay(DefaultCell cell){
		return;
	}
	
	@Override
	public DCoreCell createNewCell(DCoreCacheNode node){
		DCoreCell cell = super.createNewCell(node);
		if (cell != null) {
			// Cells created in this view have their overlay switched off.
			cell.setShowOverlay(false);
		}
		return cell;
	}
	
	/**
	 * Builds the cell for node and one level of its sources, not their sources in turn. Node cells
	 * are keyed in allCells by node key, and each PipeLink by the source key followed by the
	 * target key. Returns null for a null node or when no cell can be created.
	 */
	public DCoreCell convertNode2Cell(DCoreCacheNode node, LayoutCard card, Map<String, DefaultCell> allCells)
			throws RemoteException, McValidationException, McException, Exception {
		if (node == null) {
			return null;
		}
		if (card == null) {
			card = new LayoutCard();
		}
		// A cell already in allCells for this key is reused, so the caller's map decides whether
		// the node is built again.
		DCoreCell cell = (DCoreCell) allCells.get(node.getKey());
		if (cell == null) {
			cell = createNewCell(node);
			if(cell==null){
				return null;
			}
			cell.setLayoutCard(card);
			allCells.put(node.getKey(), cell);
		}
		// Sources are fetched from the server by RDN on every call.
		final List<DCoreCacheNode> sources = dfcutil.getDfcIntf().getDCoreSource(node.getRDN());
        if (!ToolUtilities.isCollectionEmpty(sources)) {
            int iX = 0;
            for (Iterator<DCoreCacheNode> it = sources.iterator(); it.hasNext();) {
                DCoreCacheNode srcNode = it.next();
                DCoreCell pCell = null;
                // Each source gets a copy of the parent's layout card extended with its position.
                // With three sources the cards end in 0, 1 and 2, in the order the server returned
                // them.
                LayoutCard childCard = card.cloneCard();
                childCard.addNumber(iX);
                pCell = createNewCell(srcNode);
                pCell.setLayoutCard(childCard);
                // put replaces any cell already stored under this source key.
                allCells.put(srcNode.getKey(), pCell);
				PipeLink link = new PipeLink(pCell, cell);
                // Because the key joins source and target keys, a second link between the same
                // pair overwrites the first.
                allCells.put(pCell.getKey() + cell.getKey(), link);
                iX++;
            }
        }
		return cell;
	}
	 
	@Override
	public void actionPerformed(ActionEvent e) {
		// Base commands run first, then each command below is checked on its own.
		super.actionPerformed(e);
		if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_PSMFLOW_SAVE, true) == 0) {
			OnBtnSavePsmFlow();
		}
		if (ToolUtilities.isStringEqual(e.getActionCommand(), ACT_CMD_PSMFLOW_DIAGNOSE)) {
			OnBtnDiagnose();
		}
	}
	//保存数据处理
	public void OnBtnSavePsmFlow(){
		try {
			// _doBtnSavePsmFlow runs by name behind a wait dialog, so it must keep its public
			// name.
			JWaitDialog.showWaitDialog(dfcutil.getString("Saving PSM Precondition"), this, this, "_doBtnSavePsmFlow",null);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this,exp);
		}
	}
	
	public void _doBtnSavePsmFlow(){
		OnKeyEscape();
		final Map<String, DCoreCacheNode> allNodes = new TreeMap<>();
		final List<KeyValuePair>  allPipes = new LinkedList<>();
		// What gets saved is the current graph collected here, not the server copy.
		getDataFromUI(allNodes,allPipes);
		//先保存flow里的数据
		try {
			DCoreCacheNode oldMainNode = _MainNode;
			//同步
			DCoreCacheNode newNode =dfcutil.getDfcIntf().saveOnePSMFlow(getFlowRoot(), _MainNode.getRDN(), allNodes, allPipes);
			if(newNode==null){
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.CLOSE_PSM_FLOW_EDITOR, new Object[] { _MainNode, getFlowRoot() }));
			}else{
				try{
					_MainNode = newNode;
					reloadData(true);
				}catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			DetailErrorMsg.showError(exp);
		}
	}

	public void OnBtnDiagnose(){
		//获取配置的依赖关系
		Map<String, DCoreCacheNode> allNodes = new TreeMap<>();
		List<KeyValuePair> allPipes = new LinkedList<>();
		//当前界面数据
		getDataFromUI(allNodes,allPipes);
		// The main node is removed by its RDN so it is not compared against itself.
		allNodes.remove(_MainNode.getRDN());
		// TreeSets keep a cell or pair from being listed twice when both checks flag it.
		Set<DCoreCell> unnsCells = new TreeSet<>();
		Set<PsmAndJob> setPsmJobs = new TreeSet<>();
		// Two checks flag links. Locally, any node with the same dependence RDN and job as the
		// main node is flagged. The server then judges all collected PSM and job pairs against the
		// main node. If the main node depends on job J of PSM P, another node with P and J is
		// flagged without asking the server.
		for(DCoreCacheNode node:allNodes.values()){
			//循环找到不必要的依赖
			if (ToolUtilities.isStringEqual(node.getDependenceRDN(), _MainNode.getDependenceRDN())
					&& ToolUtilities.isStringEqual(node.getDependJob(), _MainNode.getDependJob())) {
				DCoreCell duplicateCell = (DCoreCell) getCellByKey(node.getRDN());
				if (duplicateCell != null) {
					unnsCells.add(duplicateCell);
				}
			}
			setPsmJobs.add(new PsmAndJob(node.getDependenceRDN(), node.getDependJob()));
		}
		try {
			Set<PsmAndJob> unnsPsmJobs = dfcutil.getDfcIntf().getPsmUnnecessaryDependence(getFlowRoot(), setPsmJobs, 
				_MainNode.getRDN());
			if (!ToolUtilities.isCollectionEmpty(unnsPsmJobs)) {
				for (PsmAndJob psmJob : unnsPsmJobs) {
					DCoreCell coreCell = findCellByPsm(psmJob);
					if (coreCell != null) {
						unnsCells.add(coreCell);
					}
				}
			}
			if(ToolUtilities.isCollectionEmpty(unnsCells)) {
				JOptionPane.showMessageDialog(this, dfcutil.getString("There is no unnecessary core node"));
				return;
			}
			// Flagged cells are selected in the graph and reported as a warning with their count
			// and a listing.
			this.setSelectedCells(ToolUtilities.list2Array(unnsCells));
			DetailErrorMsg.showErrorMessage(this, dfcutil.getStringWithParam("Found_unnecessary_dependence_and_selected", unnsCells.size()),
					ToolUtilities.logString(unnsCells, true), dfcutil.getString("Warning"));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this,exp);
		}
	}

	/**
	 * Without blForce, a new main node reloads only if the server already has a pool node for its
	 * job and PSM. An existing one asks first when the undo manager holds edits; showConfirmDialog
	 * returns 1 for No, which cancels.
	 */
	public void reloadData(boolean blForce) throws RemoteException, Exception {
		if(blForce == false){
			if(isCreateNew()){
				DCoreCacheNode srvNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(getFlowRoot(), getMainPoolNode().getDependJob(),
						getMainPoolNode().getDependenceRDN());
				if(srvNode == null){
					return;
				}
			}else{
				if(!getUndoManager().isEmpty())
					if( 1 ==JOptionPane.showConfirmDialog(this, dfcutil.getString("Do you want to refresh data without saving changes")+"?",
							dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)){
						return;
					}
			}
		}
		// Reload goes through the RDN overload, which fetches the node again from the server.
		showPsmFlow(getFlowRoot(),this._MainNode.getRDN());
	}

	public boolean isCreateNew(){
		 DCoreCacheNode node =getMainPoolNode();
		 // A main node whose RDN carries an ID of zero or less counts as new.
		 if(DNParser.getID(node.getRDN())<=0){
			 return true;
		 }
		 return false;
	}
	
	/**
	 * 拖入一个cell
	 */
	@Override
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
			boolean absolute) {
		if((cells==null) || (cells.length<=0)){
			return;
		}
		
		for(int i=0;i<cells.length;++i){
			Object cellObj = cells[i];
			// Only PoolCells are handled; other objects are skipped, and the main node's own cell
			// is left unchanged.
			if (cellObj == null || !(cellObj instanceof PoolCell)) {
				continue;
			}
			PoolCell poolCell = (PoolCell) cellObj;
			try {
				//非根节点
				if (ToolUtilities.compareString(poolCell.getNode().getRDN(), _MainNode.getRDN()) != 0) {
					DCoreCell mainCell = (DCoreCell) getCellByKey(_MainNode.getRDN());
					if (mainCell != null) {
						//判断是否已经存在到根节点的连线
						final List existLink = findLink(poolCell.getKey(), mainCell.getKey());
						if(ToolUtilities.isObjectEmpty(existLink)){
							PipeLink link = new PipeLink(poolCell, mainCell);
							List<DefaultCell> lstCells = new ArrayList<>();
							lstCells.add(link);
							addCellsWithLayout(lstCells);
						}
					}
					//新拖入的cell变为只读
					poolCell.setReadOnly(true);
					// Negative drop coordinates are clamped to 0 on each axis separately.
					if(poolCell.getGeometry().getX()<0){
						poolCell.getGeometry().setX(0.0);
					}
					if(poolCell.getGeometry().getY()<0){
						poolCell.getGeometry().setY(0.0);
					}
					poolCell.initCellStyle(isLayoutVertical());
					replaceCell(poolCell,poolCell);
				}
			}catch (Exception exp) {
				// Exceptions are printed, and the loop goes on with the next dropped cell.
				exp.printStackTrace();
			}
		}
	}
	
	/**
	 * 右击 cell 打开数据依赖视图
	 */
	public boolean OnRightClickCell(DefaultCell cell) {
		if (!(cell instanceof PoolCell))
			return false;
		// Returns true only for PoolCells, after firing the event with the pool's RDN.
		PoolCell poolCell = (PoolCell) cell;
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL, new Object[] { poolCell.getNode().getRDN() }));
		return true;
	}

	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell) {
		if (!(cell instanceof DCoreCell))
			return false;
		DCoreCell coreCell = (DCoreCell)cell;
		// The main node opens the PSM editor for the PSM and job its pool depends on, fetched from
		// the server. Any other node opens a PSM flow editor of its own through a synchronous
		// event.
		if(coreCell.getNode().getRDN().equals(getMainPoolRDN())) {
			//打开主pool定义
			try {
				DCorePool pool = (DCorePool)dfcutil.getDfcIntf().getMo(getMainPoolRDN());
				if(pool !=null) {
					PSMEditorPanel.showEditDialog(pool.getDependPSM(),pool.getDependJob());
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}else {
			//打开上游psm的流定义
			dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.OPEN_PSM_FLOW_EDITOR, new Object[] { coreCell.getNode(),getFlowRoot() }));
		}
		return true;
	}

	@Override
	public void _doChooseJob(DCoreCacheNode selNode, String sNewJobName,TJob_Flow selJob) throws Exception {
		// The selNode argument is overwritten for each cell: the job change applies to every
		// selected DCoreCell, but only where that cell's PSM has a job named sNewJobName.
		List lstCells = getSelectCells();
		if (ToolUtilities.isObjectEmpty(lstCells)) {
			return;
		}
		for (Object selCell : lstCells) {
			if ((selCell == null) || !(selCell instanceof DCoreCell)) {
				continue;
			}
			DCoreCell cell = (DCoreCell) selCell;
			selNode = cell.getNode();
			final Set<String>  allJobs = dfcutil.getDfcIntf().getAllJobNamesofPsm(selNode.getDependenceRDN());
			if(allJobs != null && allJobs.contains(sNewJobName)){
				ManagedData psm = dfcutil.getDfcIntf().getMo(selNode.getDependenceRDN());
				// Edits are made on clones of the node and cell, which then replace the old cell
				// through replaceCell.
				DCoreCacheNode newNode = (DCoreCacheNode) selNode.clone();
				newNode.setDependJob(sNewJobName);
				// The pool name is rebuilt from the PSM and the new job, so it matches the chosen
				// job.
				newNode.setName(PIMBase.getPoolName(psm, sNewJobName));
				DCoreCell newCell = (DCoreCell) cell.clone();
				newCell.setCoreNode(getOpTimeMill(), newNode);
				newCell.initCellStyle(isLayoutVertical());
				replaceCell(cell, newCell);
			}
		}
	}
	
	@Override
	public long getOpTimeMill() {
		// Fixed at 0; this is the value _doChooseJob passes to setCoreNode.
		return 0;
	}
	
	/**
	 * 右击 cell对应创建的菜单
	 * @param jPop
	 * @param selNode
	 * @throws Exception
	 */
	public void createRMenu_ChooseJob(JPopupMenu jPop, DCoreCacheNode selNode) throws Exception {
		// One item per job of the selected node's PSM, and the current job gets the selected icon.
		// Each item carries node, job name and job in its user object, which the listener unpacks
		// in that order for OnChosseJob.
		JMenu jMenu_ChoseJob = new JMenu(dfcutil.getString("Chose PSM Job"));
		Map<String,TJob_Flow>  allJobs = dfcutil.getDfcIntf().getAllJobofPsm(selNode.getDependenceRDN());
		for(TJob_Flow job:allJobs.values()){
			GuiUtil.JUserMenuItem jMItem_Job = new GuiUtil.JUserMenuItem(job.getName(),
					GuiResource.getIcon("dfc/job_16.png"));
			if(ToolUtilities.isStringEqual(selNode.getDependJob(), job.getName())){
				jMItem_Job.setIcon(GuiResource.getIcon("dfc/job_select_16.png"));
			}
			jMItem_Job.setUserObject(new UserParam(new Object[] { selNode,job.getName(), job }));
			jMItem_Job.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					UserParam param = (UserParam) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
					try {
						OnChosseJob((DCoreCacheNode)param.getParam(0), param.getString(1), (TJob_Flow) param.getParam(2));
					} catch (Exception exp) {
						DetailErrorMsg.showError(PsmFlowPanel.this, exp);
					}
				}
			});
			jMenu_ChoseJob.add(jMItem_Job);
		}
		jPop.add(jMenu_ChoseJob);
	}
	
	@Override
	public void createRightClickMenu(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			// Errors are printed. Base items added before a failure stay in the popup.
			super.createRightClickMenu(jPop, selNode);
			jPop.addSeparator();
			createRMenu_ChooseJob(jPop, selNode);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	/**
	 * Empty body, so pasting links does nothing in this view.
	 */
	@Override
	public void pasteLink(List<DefaultLink> links) {
	}
	
	/**
	 * A single overlay, created on first use, flags the main node.
	 */
	mxCellOverlay _RootOverlayExpander = null;
	@Override
	public void updateHighlightNode(){
		if (!ToolUtilities.isStringEmpty(getMainPoolRDN())) {
			Object cell = getCellByKey(getMainPoolRDN());
			if (cell != null) {
				// Once the overlay exists it is first removed from the main cell, so adding it
				// back does not stack two flags.
				if (_RootOverlayExpander != null) {
					graphCmp.removeCellOverlay(cell, _RootOverlayExpander);
				} else {
					_RootOverlayExpander = new mxCellOverlay(GuiResource.getIcon("flag_red_16.png"),
							dfcutil.getString("Current Main Node"));
					_RootOverlayExpander.setAlign("right");
					_RootOverlayExpander.setVerticalAlign("top");
				}
				graphCmp.addCellOverlay(cell, _RootOverlayExpander);
			}
		}
	}
	
	/**
	 * flow名字改变了
	 * @param event
	 */
	public void OnFlowNameChanged(GuiEvent event) {
		final DCoreRoot newFlow = (DCoreRoot)event.getParam(0);
		// Events for other flows are ignored by comparing RDNs. A match takes the new root object
		// and refreshes the title.
		if(!ToolUtilities.isStringEqual(_flowRoot.getRDN(), newFlow.getRDN())) {
			return;
		}
		setFlowRoot(newFlow);
		updateTitle();
	}
}
