/*
 * A docked Swing editor that shows a component's streams as table cells in a graph and maps fields
 * between them with edges. showData rebuilds the graph from a ManagedData in three columns:
 * external streams, then internal streams, then output streams, and draws the stored input and
 * output maps as edges. setDataFromGui reverses this: it reads the cells and edges back into the
 * same object. Toolbar buttons add or delete cells or run automatic meta generation, which is
 * redisplayed through showData. Graph changes reach the owning MoAttributePanel through _onChange.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.examples.editor.BasicTableGraphCmp;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpStreamMapEditor extends BasicDockView implements ActionListener{
	JButton jBtn_AutoMeta = GuiUtil.createButton(dfcutil.getString("Auto Meta"), "start_16.png", this);
	
	JButton jBtn_NewInternal = GuiUtil.createButton(
			dfcutil.getString("New Internal Stream"), "dfp/importField.png", this);
	JButton jBtn_NewOutput = GuiUtil.createButton(
			dfcutil.getString("New Output Stream"), "dfp/exportTable.png", this);
	JButton jBtn_NewGlobalTable = GuiUtil.createButton(
			dfcutil.getString("New Global Table")/*New Global Table*/, "dfc/fixedTable.png", this);
	JButton jBtn_Delete = GuiUtil.createButton(
			dfcutil.getString("Delete")/*Delete*/, "remove.png", this);
	
	/**
	 * Cells cannot be edited in place; names and fields change only through the table components
	 * and the toolbar.
	 */
	BaseGraph _graph = new BaseGraph(){
		public boolean isCellEditable(Object cell)
		{
			return false;
		}
	};
	
	/**
	 * Each CmpStreamCell is drawn by a CmpStreamTableRender, and getOutputFrmGui and
	 * getInternalFrmGui rely on this when they cast getCellComponent back to that class.
	 */
	BasicTableGraphCmp _graphCmp = new BasicTableGraphCmp(_graph){
		public Component[] createComponents(mxCellState state)
		{
			if (state.getCell() instanceof CmpStreamCell)
			{
				return new Component[]{new CmpStreamTableRender((CmpStreamCell)state.getCell(), this)};
			}
			return super.createComponents(state);
		}
		
		public void OnChanged()
		{
			// The change handler is deferred to the event queue and named here as the string
			// "_onChange", so renaming that method means changing this string too.
			GuiUtil.invokeLater(CmpStreamMapEditor.this, "_onChange", null);
		}
	};
	
	public void _onChange()
	{
		// Notifies the owner only when the graph reports a modification and an owner exists; with
		// a null owner, changes go unreported.
		if (_graphCmp.isModified() && _psmEditor != null)
		{
			_psmEditor.fireChangedNotify(this);
		}
	}
	
	public BaseGraph getGraph()
	{
		return getGraphCmp().getGraph();
	}
	
	public BasicTableGraphCmp getGraphCmp()
	{
		return _graphCmp;
	}
	
	/**
	 * Owner panel that supplies the original managed object and the full UI data; showData and
	 * onBtnAutoMeta dereference it without a null check.
	 */
	MoAttributePanel _psmEditor = null;
	public CmpStreamMapEditor(final MoAttributePanel psmEditor)
	{
		this._psmEditor = psmEditor;
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createToolBar(22, new Component[]{jBtn_AutoMeta, MBox.newSeparator(), jBtn_NewInternal,jBtn_NewOutput,jBtn_NewGlobalTable,jBtn_Delete, MBox.HGlue()}));
		mainBox.add(_graphCmp);
		add(mainBox);
		
		// A 1x1 grid makes the single vertical box fill the whole view.
		setLayout(new GridLayout(1,1));
	}
	
	public void initDemoData()
	{
		// Inserts three fixed vertices in one model update; endUpdate sits in finally so a failed
		// insert cannot leave the update open.
		mxGraph graph = getGraphCmp().getGraph();
		Object parent = graph.getDefaultParent();
		graph.getModel().beginUpdate();
		try
		{
			mxCell v1 = (mxCell) graph.insertVertex(parent, null, "Ouside MS-01", 20, 20, 200, 180);
			mxCell v2 = (mxCell) graph.insertVertex(parent, null, "Ouside MS-02", 20, 220, 200, 180);
			mxCell cell = (mxCell) graph.insertVertex(parent, null, "Input", 480, 20, 200, 280);
		}
		finally
		{
			graph.getModel().endUpdate();
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Internal and output buttons open a model menu with types 2 and 1; the global-table
		// button skips the menu and creates a type 1 stream from the global table model; any
		// exception is shown in an error dialog.
		try
		{
			if (e.getSource() == jBtn_NewInternal)
				showPopStreamType(jBtn_NewInternal, 2);
			else if (e.getSource() == jBtn_NewOutput)
				showPopStreamType(jBtn_NewOutput, 1);
			else if (e.getSource() == jBtn_NewGlobalTable)
				newStream(CmpUtil.getGlobalTableModel(), 1);
			else if (e.getSource() == jBtn_Delete)
				onBtnDelete();
			else if (e.getSource() == jBtn_AutoMeta)
				onBtnAutoMeta();
		}
		catch(Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	public void showPopStreamType(JButton jbtn, final int type) throws Exception
	{
		JPopupMenu pop = new JPopupMenu();
		
		// One menu item per model from getAllCmpStreamClass(true); the model rides on the item as
		// its user object, so one shared listener can tell which was chosen.
		Set<Model> lstModels = dfcutil.getDfcIntf().getAllCmpStreamClass(true);
		for(Model m : lstModels)
		{
			GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString(m.getNameText()));
			item.setUserObject(m);
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					GuiUtil.JUserMenuItem item = (GuiUtil.JUserMenuItem)e.getSource();
					Model model = (Model) item.getUserObject();
					try
					{
						newStream(model, type);
					}
					catch(Exception exp)
					{
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
					}
				}
			});
			pop.add(item);
		}
		// Opens the menu below the button by adding the button height to the y offset.
		pop.show(jbtn, jbtn.getX(), jbtn.getY() + jbtn.getHeight());
	}
	
	public void newStream(Model streamModel, int streamType) throws Exception
	{
		String name = JOptionPane.showInputDialog(this,
				dfcutil.getString("Type Stream Name"));
		// A name that isStringEmpty rejects ends the action without creating a stream or cell.
		if(ToolUtilities.isStringEmpty(name))
			return;
		CStreamData cmpStream = CmpUtil.newCmpStream(streamModel);
		cmpStream.setName(name);
		CmpStreamCell cell = new CmpStreamCell(cmpStream);
		cell.setType(streamType);
		getGraph().addCell(cell);
		
	}
	
	public void newInputStream() throws Exception
	{
		// The third argument is the dialog's initial text, so the field starts as "Internal";
		// unlike newStream, the stream comes from the no-argument CmpUtil.newCmpStream.
		String name = JOptionPane.showInputDialog(this, "InputName", "Internal");
		if(ToolUtilities.isStringEmpty(name))
			return;
		CStreamData cmpStream = CmpUtil.newCmpStream();
		cmpStream.setName(name);
		CmpStreamCell cell = new CmpStreamCell(cmpStream);
		cell.setType(2);
		getGraph().addCell(cell);
	}
	
	public void newOutputStream() throws Exception
	{
		String name = JOptionPane.showInputDialog(this, "InputName", "Output");
		if(ToolUtilities.isStringEmpty(name))
			return;
		
		CStreamData cmpStream = CmpUtil.newCmpStream();
		cmpStream.setName(name);
		CmpStreamCell cell = new CmpStreamCell(cmpStream);
		cell.setType(1);
		getGraph().addCell(cell);
	}
	
	public void showData(ManagedData psm) throws Exception
	{
		showData(psm, true);
	}
	public final int DefaultHeight = 140;
	/**
	 * With ignoreUndo true, the undo monitor pauses during the rebuild, and the finally block
	 * clears the undo history, so loading data cannot be undone; with false, as in onBtnAutoMeta,
	 * undo handling is left as it is.
	 */
	public void showData(ManagedData psm, boolean ignoreUndo) throws Exception
	{
		if(ignoreUndo)
			getGraphCmp().pauseUndoMonitor();
		try
		{
			getGraph().removeAll();
			
			// External streams are grouped by GUID; each cell keeps its GUID so the input map can
			// find it later by a combined name.
			Map<String, List<CStreamData>> mapExternal = CmpUtil.getExternalStream(_psmEditor.getOriginalMO(), _psmEditor.getOriginalMO());
			int x = 30;
			int y = 30;
			int xSpace = 120;
			int maxRight = 0;
			// Cells stack down one column with a 20 pixel gap, e.g. heights 140 and 100 give y
			// values 30, 190 and then 310, while maxRight tracks the widest right edge.
			for(Map.Entry<String, List<CStreamData>> entryS : mapExternal.entrySet())
			{
				String sGuid = entryS.getKey();
				List<CStreamData> lstOut = entryS.getValue();
				
				for(CStreamData cmpS : lstOut)
				{
					CmpStreamCell cell = new CmpStreamCell(cmpS, sGuid);
					cell.setType(3);
					
					cell.setGeometry(new mxGeometry(x, y, cmpS.getValidWidth(), cmpS.getValidHeight()));
					getGraph().addCell(cell);
					y += cell.getGeometry().getHeight() + 20;
					maxRight = (int) Math.max(maxRight, cell.getGeometry().getX() + cell.getGeometry().getWidth());
				}
			}
			
			
			
			// The next column starts xSpace to the right of the widest cell so far, e.g. a 200
			// wide cell at x 30 gives maxRight 230, so the internal column starts at x 350.
			x = maxRight + xSpace;
			y = 30;
			
			
			String internalText = CPIMBase.getInternal(psm);
			List<CStreamData> lstInternal = CmpUtil.convertStreamXml(internalText);
			
			for(CStreamData cmpS : lstInternal)
			{
				CmpStreamCell cell = new CmpStreamCell(cmpS);
				cell.setType(2);
				cell.setGeometry(new mxGeometry(x, y, cmpS.getValidWidth(), cmpS.getValidHeight()));
				getGraph().addCell(cell);
				
				y += (cell.getGeometry().getHeight() + 20);
				
				maxRight = (int) Math.max(maxRight, cell.getGeometry().getX() + cell.getGeometry().getWidth());
			}
			
			x = maxRight + xSpace;
			y = 30;
			
			
			// Output cells form the last column, so maxRight is not updated here.
			List<CStreamData> lstOutputs = CPIMBase.getOutput(psm);
			for(CStreamData cmpS : lstOutputs)
			{
				CmpStreamCell cell = new CmpStreamCell(cmpS);
				cell.setType(1);

				cell.setGeometry(new mxGeometry(x, y, cmpS.getValidWidth(), cmpS.getValidHeight()));
				getGraph().addCell(cell);
				
				y += (cell.getGeometry().getHeight() + 20);
			}
			
			
			CStreamMap outMap = CPIMBase.getOutputMap(psm);
			if(outMap != null)
			{
				// Output map edges find both ends by plain stream name; a pair is skipped if
				// either cell is missing.
				for(Pair<CStreamKey,CStreamKey> pair : outMap)
				{
					
					CmpStreamCell srcCell = findCellByName(pair.left.getStream());
					if(srcCell == null)
						continue;
					CmpStreamCell dstCell = findCellByName(pair.right.getStream());
					if(dstCell == null)
						continue;

					addEdge(srcCell, pair.left.getField(), dstCell, pair.right.getField());
				}
			}
			
			CStreamMap inputMap = CPIMBase.getInputMap(psm);
			if(inputMap != null)
			{
				for(Pair<CStreamKey,CStreamKey> pair : inputMap)
				{
					// External source cells are looked up by the name that getGraphCellName builds
					// from GUID and stream, matching cells made with the GUID above; internal
					// targets use the plain name.
					CmpStreamCell srcCell = findCellByName(CStreamKey.getGraphCellName(pair.left.getGUID(), pair.left.getStream()));
					if(srcCell == null)
						continue;
					CmpStreamCell dstCell = findCellByName(pair.right.getStream());
					if(dstCell == null)
						continue;
					
					addEdge(srcCell, pair.left.getField(), dstCell, pair.right.getField());
				}
			}
		}
		finally
		{
			if(ignoreUndo)
			{
				getGraphCmp().resetUndoManager();
				getGraphCmp().resumeUndoLater();
			}
		}
	}
	
	public mxCell addEdge(mxCell srcCell, String srcField, mxCell dstCell, String dstField)
	{
		// The field names are stored in the edge style under sourceRow and targetRow, where
		// getOutputSMap and getInputSMap read them back.
		String style = com.mxgraph.util.mxUtils.setStyle("", "sourceRow", "" + srcField);
		style = com.mxgraph.util.mxUtils.setStyle(style, "targetRow", "" + dstField);
		Object edge = getGraph().insertEdge(null, null, null, srcCell, dstCell, style);
		return (mxCell)edge;
	}
	
	public CmpStreamCell findCellByName(String streamName)
	{
		// Returns the first CmpStreamCell whose name matches; if several share a name, Hashtable
		// iteration order decides which, and null means no match.
		Hashtable allCells = getGraph().getAllCells();
		for(Object obj : allCells.values())
		{
			if(obj == null || !(obj instanceof CmpStreamCell))
				continue;
			if(ToolUtilities.isStringEqual(((CmpStreamCell)obj).getName(), streamName))
			{
				return (CmpStreamCell)obj;
			}
		}
		return null;
	}
	
	/**
	 * Only cells with isOutput true are read, and each yields its stream definition from its table
	 * component, which may throw a validation exception.
	 */
	public List<CStreamData> getOutputFrmGui() throws McValidationException
	{
		List<CStreamData> lstOutput = new ArrayList<CStreamData>();
		List<CmpStreamCell> allCells = getAllCells();
		for(CmpStreamCell cell : allCells)
		{
			if(cell.isOutput())
			{
				CmpStreamTableRender cmp = (CmpStreamTableRender)getGraphCmp().getCellComponent(cell);
				CStreamData streamDef = cmp.getDataFrmGui();
				lstOutput.add(streamDef);
			}
		}
		
		return lstOutput;
	}
	
	public List<CmpStreamCell> getAllCells()
	{
		List<CmpStreamCell> lstRet = new ArrayList<CmpStreamCell>();
		Hashtable allCells = getGraph().getAllCells();
		
		if(allCells != null)
		{
			for(Object obj : allCells.values())
			{
				if(obj == null || !(obj instanceof CmpStreamCell))
					continue;
				lstRet.add((CmpStreamCell)obj);
			}
			
			// order cells top to bottom, then left to right
			Collections.sort(lstRet, new Comparator<CmpStreamCell>() {
				
				public int compare(CmpStreamCell o1, CmpStreamCell o2) {
					int cmpY = ToolUtilities.compareLong((long)o1.getGeometry().getY(), (long)o2.getGeometry().getY());
					if(cmpY != 0)
						return cmpY;
					return ToolUtilities.compareLong((long)o1.getGeometry().getX(), (long)o2.getGeometry().getX());
				}
			});
		}
		return lstRet;
	}
	
	public List<CStreamData> getInternalFrmGui() throws McValidationException
	{
		List<CStreamData> lstRet = new ArrayList<CStreamData>();
		List<CmpStreamCell> allCells = getAllCells();
		for(CmpStreamCell cell : allCells)
		{
			// Picks cells of type 2, the type given to cells built from the internal stream text
			// and from the internal menu.
			if(cell.getType() == 2)
			{
				CmpStreamTableRender cmp = (CmpStreamTableRender)getGraphCmp().getCellComponent(cell);
				CStreamData streamDef = cmp.getDataFrmGui();
				lstRet.add(streamDef);
			}
		}
		
		return lstRet;
	}
	
	public List<mxCell> getAllEdge()
	{
		List<mxCell> lstRet = new ArrayList<mxCell>();
		Hashtable allCells = getGraph().getAllCells();
		for(Object obj : allCells.values())
		{
			// Keeps only edges that join two CmpStreamCell ends, which lets the map builders cast
			// source and target without checks.
			if(getGraph().getModel().isEdge(obj) == false || !(obj instanceof mxCell) )
				continue;
			if(((mxCell)obj).getSource() instanceof CmpStreamCell && ((mxCell)obj).getTarget() instanceof CmpStreamCell)
				lstRet.add((mxCell)obj);
		}
		return lstRet;
	}
	
	public CStreamMap getOutputSMap() throws McValidationException
	{
		CStreamMap map = new CStreamMap();
		List<mxCell> lstEdges = getAllEdge();
		for(mxCell edge : lstEdges)
		{
			CmpStreamCell src = (CmpStreamCell)edge.getSource();
			CmpStreamCell dst = (CmpStreamCell)edge.getTarget();
			// Only internal-to-output edges belong in the output map; all other edges are skipped.
			if(src.isInternal() == false || dst.isOutput() == false)
				continue;
			
			Hashtable edgeStyle = getGraph().getCellStyle(edge);
			String srcFieldName = com.mxgraph.util.mxUtils.getString(edgeStyle, "sourceRow");	
			String dstFieldName = com.mxgraph.util.mxUtils.getString(edgeStyle, "targetRow");	
			map.addOutput(src.getStream().getName(), srcFieldName, dst.getName(), dstFieldName);
		}
		return map;
	}
	
	public CStreamMap getInputSMap() throws McValidationException
	{
		CStreamMap map = new CStreamMap();
		List<mxCell> lstEdges = getAllEdge();
		for(mxCell edge : lstEdges)
		{
			CmpStreamCell src = (CmpStreamCell)edge.getSource();
			CmpStreamCell dst = (CmpStreamCell)edge.getTarget();
			// Only external-to-internal edges go into the input map, which also records the source
			// GUID and whether the source is a global table.
			if(src.isExternal() == false || dst.isInternal() == false)
				continue;
			
			Hashtable edgeStyle = getGraph().getCellStyle(edge);
			String srcFieldName = com.mxgraph.util.mxUtils.getString(edgeStyle, "sourceRow");	
			String dstFieldName = com.mxgraph.util.mxUtils.getString(edgeStyle, "targetRow");	
			map.addInput(src.getExtGuid(), src.getStream().getName(), src.isGlobalTable(), srcFieldName, dst.getStream().getName(), dstFieldName);
		}
		return map;
	}
	
	public void onBtnDelete()
	{
		Object[] objs = getGraph().getSelectionCells();
		// Does nothing when no cells are selected.
		if(objs == null || objs.length <= 0)
			return;
		getGraph().removeCells(objs);
	}
	
	public void onBtnAutoMeta() throws Exception
	{
		// Generates meta from the original object and the full current UI data, then collects
		// every verify message into one text block, one per line.
		ManagedData newPsm = CmpUtil.autoGenerateMeta(_psmEditor.getOriginalMO(), _psmEditor.getDataFrmUI_Total(), true);
		List<CmpVerifyResult> lstRs = CPIMBase.getVerifyResult(newPsm);
		String sMsg = "";
		boolean hasError = false;
		if(ToolUtilities.isObjectEmpty(lstRs) == false)
		{
			for(CmpVerifyResult rs : lstRs)
			{
				if(rs.isError())
					hasError = true;
				sMsg += rs.getMsg() + "\n";
			}
			
			// Any error result shows an error dialog and blocks redisplay; warnings alone are
			// shown and the generated data is then loaded with undo kept.
			if(hasError)
				DetailErrorMsg.showError(this, sMsg, ToolUtilities.logString(lstRs, true));
			else
				DetailErrorMsg.showMessage(this, sMsg, ToolUtilities.logString(lstRs, true), dfcutil.getString("Warning"), 2, true);
		}
		
		if(hasError == false)
			showData(newPsm, false);
	}
	
	public void setDataFromGui(ManagedData mo)
	throws Exception
	{
		// Writes outputs, internals, the output map and the input map in turn; a validation
		// failure part-way leaves the earlier parts already set on mo.
		List<CStreamData> lstOutput = getOutputFrmGui();
		CPIMBase.setOutput(mo, CmpUtil.convertStreamXml(lstOutput));
		
		List<CStreamData> lstInternal = getInternalFrmGui();
		CPIMBase.setInternal(mo, CmpUtil.convertStreamXml(lstInternal));
		
		
		CStreamMap outputMap = getOutputSMap();
		CPIMBase.setOutputMap(mo, outputMap);
		
		CStreamMap inputMap = getInputSMap();
		CPIMBase.setInputMap(mo, inputMap);
	}
	
}
