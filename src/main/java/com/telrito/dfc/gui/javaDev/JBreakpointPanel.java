/*
 * Shows every breakpoint held by the shared JavaGuiDebugger as a one-column table in a dockable
 * view, and lets the user refresh, remove or jump to them. The constructor builds the table and
 * toolbar, then fills the rows from the debugger, resolving a display label for each breakpoint
 * that has a code key. The BREAKPOINTS_CHANGED event, the Refresh button and each completed
 * removal all call refresh, so the table is rebuilt from the debugger rather than edited in place.
 * Double-clicking a row picks an editor according to where the breakpoint's code comes from and
 * asks it to show the breakpoint's line.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.dfc.SubjectView.gui.DevMainFrame;
import com.telrito.dfc.SubjectView.gui.MainEditor.EditorOpenerIntf;
import com.telrito.dfc.SubjectView.gui.MainEditor.JavaCodeRdnOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.OpenerListener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvPsmEditView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class JBreakpointPanel  extends BasicDockView    implements ActionListener {

	public static String[] header= { "Breakpoint"};
	/**
	 * Index of the single column named in header; the renderer, the double-click handler and
	 * delete all read this column.
	 */
	public static final int _col_bk=0;

	/**
	 * Cells hold the LvBreakpoint objects themselves, so the renderer and the handlers cast cell
	 * values back to LvBreakpoint.
	 */
	SortButtonRenderer.SortableModel model =new  SortButtonRenderer.SortableModel();
	JTable jTbl=new  JTable( model  );

	JButton jBtn_Refresh=GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"),  this);
	JButton jBtn_Remove=GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove"),  this);
	JButton jBtn_RemoveAll=GuiUtil.createToolButton("remove_all.png", dfcutil.getString("Remove All"),  this);

	public JBreakpointPanel() {
		jbInit();
		refresh();
	}

	@Override
	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();
		dfcutil.addListener(AllGuiEvents.BREAKPOINTS_CHANGED, this, "OnEvtBreakpointsChanged");
	}




	/**
	 * Text comes from the superclass, which shows the value's string form, and the plain
	 * breakpoint icon is always set first. Only in debug mode is the error icon swapped in and the
	 * code key appended, so a breakpoint shown as "Foo:12" with key "K" reads "Foo:12(K)".
	 */
	public class MyRenderer extends  DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value!=null && value instanceof  LvBreakpoint) {
				LvBreakpoint bkp=( LvBreakpoint)value;
				setIcon(GuiResource.getIcon("dfc/breakpoint.png"));
				if (ToolUtilities.isDebug() && bkp.hasError())
					setIcon(GuiResource.getIcon("dfc/breakpoint_error.png"));
				if (ToolUtilities.isDebug() )
					setText(value+"("+bkp.getCodeKey()+")");

			}
			return this;
		}


	}


	/**
	 * Columns are added before the renderer is attached because getColumn(_col_bk) needs column 0
	 * to exist; the constructor calls this before refresh for the same reason.
	 */
	public void jbInit ()  {

		for (String h:header)
			model.addColumn(h);

		Box box=Box.createVerticalBox();
		box.add( MBox.createToolBar(22,    new Component[] { jBtn_Refresh, MBox.HSeperator() ,jBtn_Remove, jBtn_RemoveAll, MBox.HGlue() }));

		jTbl.setGridColor( Color.white ) ;
		jTbl.getTableHeader().setVisible( false);
		// Hiding and then removing the header leaves the scroll pane with no header row above the
		// single column.
		jTbl.setTableHeader(null);

		jTbl.getColumnModel().getColumn(_col_bk).setCellRenderer( new MyRenderer());


		jTbl.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e)  { // double-click jumps to the breakpoint location
				// Navigation errors are shown in an error dialog instead of escaping into the
				// event thread.
				if (e.getClickCount() >= 2) {
					try {
						OnDBClickTable( e);
					} catch (Exception exp) {
						DetailErrorMsg.showError(exp);
					}
				}
			}
		});

		box.add(new JScrollPane(jTbl));
		this.setLayout( new GridLayout(1,1));
		this.add( box);
	}



	public void refresh(){
		refresh(false);
	}
	/**
	 * Clears every row, then re-adds the breakpoints in the order the debugger returns them.
	 * Labels are recomputed only when reloadLabel is true or a label is still empty, so
	 * event-driven refreshes reuse cached labels. A labelling failure is printed and that
	 * breakpoint is still added.
	 */
	public void refresh(boolean reloadLabel){
		while(model.getRowCount()>0 )
			model.removeRow(0);

		List<LvBreakpoint> lst=JavaGuiDebugger.getInstance().getAllBreakpoint();
		for (LvBreakpoint bk:lst ){
			try {
				if ( ToolUtilities.isStringEmpty(bk.getCodeKey())==false )
					if (reloadLabel|| ToolUtilities.isStringEmpty(bk.getExtLabel()))
						updateBreakpointLabel( bk );
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			model.addRow(new Object[] { bk});
		}


	}
	/**
	 * Sets and returns a label based on the breakpoint's source: system code gets a fixed resource
	 * text and temporary code gets "JAVA Tool", both checked before any model lookup. Otherwise
	 * the object found by the code key supplies the label: a PIMBase subclass gives its GUID, a
	 * JavaCodeMo gives its parent's name, anything else gives its own name, and no object gives
	 * "Unknown Source". An empty key returns null and leaves the label unchanged.
	 */
	public String updateBreakpointLabel( LvBreakpoint bk  ) throws Exception{
		if ( ToolUtilities.isStringEmpty(bk.getCodeKey()) )
			return null;

		 if (dfcutil.getDfcIntf().isSystemCode(bk.getCodeKey())) {
			bk.setExtLabel(SrvRes.getString("DSP Open Source"));
			return bk.getExtLabel() ;

		} else if (dfcutil.getDfcIntf().isTempCode(bk.getCodeKey())) {
			bk.setExtLabel(dfcutil.getString("JAVA Tool"));
			return bk.getExtLabel() ;
		}

		 MDBase mo =(MDBase) dfcutil.getDfcIntf().getMo(bk.getCodeKey());

		 if (mo!=null) {
				if (  dfcutil.getDfcIntf().isInheritedFromClass( mo.getModelRDN(), MDUtil.getClassNameForMo( PIMBase.class    ))   ) {
					bk.setExtLabel(PIMBase.getGUID(mo));
				}else if (mo instanceof JavaCodeMo){
					bk.setExtLabel(  dfcutil.getDfcIntf().getMoName(  mo.getPDN() ));
				} else
					bk.setExtLabel ( mo.getName());
		 }else
			 bk.setExtLabel ("Unknown Source");

		return bk.getExtLabel() ;
	}



	public void OnDBClickTable( final MouseEvent e ) throws Exception {

		// The target comes from the table selection, which the first click of the double-click has
		// already set.
		int   iRow = jTbl.getSelectedRow();
		 final LvBreakpoint bk=(LvBreakpoint) model.getValueAt(iRow , _col_bk  );



		//区分三个不同来源
		if ( ToolUtilities.isStringEmpty(bk.getCodeKey())==false   ) {
			String srcKey=bk.getCodeKey();
			String modelRdn=dfcutil.getDfcIntf().getModelRDNByMO(bk.getCodeKey());
			// A non-empty model RDN means the code key names a model object; an empty one means it
			// names an editor tab.
			if (ToolUtilities.isStringEmpty(modelRdn)==false){
				if (  dfcutil.getDfcIntf().isInheritedFromClass( modelRdn, MDUtil.getClassNameForMo( PIMBase.class    ))   ) {
					// The line can only be shown once the PSM editor exists, so it is requested in
					// the open callback using the full class name; checked exceptions there are
					// rethrown as runtime exceptions.
					SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(bk.getCodeKey()), new OpenerListener() {
						public void afterOpen(EditorOpenerIntf opener, Dockable dockable, boolean openNew) {
							SvPsmEditView editView = (SvPsmEditView) dockable;
							try {
								editView.jEditorPanel.showJavaLine(bk.getFullClassName(), bk.getLineNum());

							} catch (Exception exp) {
								ToolUtilities.throwRuntimeException(exp);
							}
						}
					});
				} else {
					JavaCodeRdnOpener.openEditor(bk.getCodeKey());
					// The line is shown through an event keyed by the code key, not by calling the
					// opened editor directly.
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_LINE,bk.getCodeKey(), bk.getLineNum());
				}
			}
			else {
	            // The line is selected and the tab activated only when an open JavaEditView tab
	            // has this key; otherwise the double-click does nothing.
	            Dockable dock=((DevMainFrame)CNClientUtil.getTopoWindow()).findInMainTabPanel( srcKey);
	            if ( dock !=null &&   dock  instanceof JavaEditView ){   //打开的，就不另外打开
	                JavaEditView javaEditor=(JavaEditView)dock;
	                javaEditor.jEditor.selectLine(bk.getLineNum());
					dfcutil.fireSyncGuiEvent(AllGuiEvents.ACTIVATE_MAIN_EDITOR_TAB, srcKey);
					javaEditor.grabFocus();
					return;
	            }
			}




		} else {
			// Without a code key the class name is searched: no match throws, which the mouse
			// handler shows as an error; one match opens directly; several matches offer a popup
			// at the click point, each item named after its code's parent object.
			List<JavaCodeMo> lst=dfcutil.getDfcIntf().searchJavaCode(bk.getFullClassName());
			if ( ToolUtilities.isObjectEmpty(lst) ) {
				throw new Exception(dfcutil.getString("Failed to locate breakpoint"));
			} else if (ToolUtilities.getObjectSize(lst)==1)  {
				String codeRdn=lst.get(0).getRDN();
				JavaCodeRdnOpener.openEditor(codeRdn);
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_LINE,codeRdn, bk.getLineNum());
			}else{
				JPopupMenu pop=new JPopupMenu();
				for (final JavaCodeMo code:lst ) {
		            String pName=dfcutil.getDfcIntf().getMo(code.getPDN()).getName();
		            GuiUtil.JUserMenuItem mitem=new GuiUtil.JUserMenuItem(pName );
		            mitem.setIcon(GuiResource.getIcon("dev/project_java.png"));
		            mitem.setUserObject(code);
		            pop.add(mitem );

		            mitem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The chosen JavaCodeMo travels as the item's user object, while the
							// line number comes from the final bk captured from the enclosing
							// call.
							GuiUtil.JUserMenuItem item=(GuiUtil.JUserMenuItem)e.getSource();
							JavaCodeMo  code=(JavaCodeMo)item.getUserObject();

							JavaCodeRdnOpener.openEditor(code.getRDN() );
							dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_LINE,code.getRDN(), bk.getLineNum());
						}
					});
				}
				pop.show(JBreakpointPanel.this,e.getX(),e.getY());
			}
		}
	}
	public void delete() throws Exception {
		// Removal goes to the debugger, not the model, so the selected row indexes stay valid
		// through the loop until refresh rebuilds the table.
		int[] rows =jTbl.getSelectedRows();
		if (ToolUtilities.isObjectEmpty(rows))
			return ;
		// 0 is the index of the Yes button, so any other answer, including closing the dialog,
		// cancels.
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow() , dfcutil.getString("Are you sure remove selected breakpoints?"), dfcutil.getString("Warning") , JOptionPane.YES_NO_OPTION ))
			return ;
		for (int row: rows ) {
			LvBreakpoint bk=(LvBreakpoint) model.getValueAt( row , 0  );
			JavaGuiDebugger.getInstance().removeBreakpoint(bk);
		}
		refresh();
	}
	public void deleteAll() throws Exception {
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow() , dfcutil.getString("Are you sure remove all breakpoints?"), dfcutil.getString("Warning") , JOptionPane.YES_NO_OPTION ))
			return ;
		JavaGuiDebugger.getInstance().removeAllBreakpoint();
		refresh();
	}

	/**
	 * Registered by this name in initGuiEventLsnr, so the name and signature must stay as they
	 * are.
	 */
	public void OnEvtBreakpointsChanged(GuiEvent evt){
		refresh();
	}

	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource()==this.jBtn_Refresh) {
				// Only the Refresh button passes true, which forces every label to be recomputed.
				refresh(true);
			}else if (e.getSource()==this.jBtn_Remove){
				delete();
			}else if (e.getSource()==this.jBtn_RemoveAll){
				deleteAll();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

}
