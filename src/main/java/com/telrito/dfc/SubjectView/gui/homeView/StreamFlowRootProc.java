/*
 * Serves as the tree-node handler for the streaming-flow root: it supplies the node's children,
 * draws its icon and label, builds its privilege-gated right-click menu and carries out the menu's
 * import, export and create actions. The tree view's stream-flow filter string is the shared
 * state: the search field from getAdtionalPanel writes it, and getChildList and renderNode read it
 * to choose between a name search and the normal child listing. Menu items are fields with this
 * object as listener, and actionPerformed picks a handler by comparing the event source against
 * each field. Most handlers open a JFileChooser, remember the chosen location through GuiUtil's
 * last folder, call dfcutil.getDfcIntf() or DataUtil, then reload the tree. Longer imports run off
 * the event thread behind a progress dialog whose worker signals stop when finished.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Search;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;

public class StreamFlowRootProc extends BaseNodeProc implements ActionListener{

	/**
	 * Each item registers this object as its listener, so each must stay a distinct instance for
	 * actionPerformed to tell the items apart by identity.
	 */
	JMenuItem jMItem_CreateFlow 	   = GuiUtil.createMenuItem("dfc/core_job_16.png", dfcutil.getString("Create Streaming Flow") , this);
	JMenuItem jMItem_CreateFolder 	 = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder") , this);

	JMenuItem jMItem_ImportRelation = GuiUtil.createMenuItem("dfc/importExcel.png", dfcutil.getString("Import Core Relation") , this);
	JMenuItem jMItem_RemoveRelation = GuiUtil.createMenuItem("dfc/remove_excel_16.png", dfcutil.getString("Remove Core Relation By Excel") , this);
	JMenuItem jMItem_ImportStatus = GuiUtil.createMenuItem("dfc/import_status.png", dfcutil.getString("Import Core Status") , this);
	JMenuItem jMItem_ImportQueue = GuiUtil.createMenuItem("dfc/importQueue.png", dfcutil.getString("Import Core Queues") , this);//导入Queue;	
	
	/**
	 * These items use the createMenuItem overload taking text first and an icon object, unlike the
	 * path-based overload above.
	 */
	public JMenuItem jMItem_ImportFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Flows") , GuiResource.getIcon("dfc/import_flow.png") , this);//导入Flow;	
	public JMenuItem jMItem_ExportFolder = GuiUtil.createMenuItem(dfcutil.getString("Export All Folders") , GuiResource.getIcon("dfc/export_folder.png") , this);
	public JMenuItem jMItem_ImportFolders = GuiUtil.createMenuItem(dfcutil.getString("Import Folders") , GuiResource.getIcon("dfc/import_folder.png") , this);;

	public JMenuItem jMItem_ImportWholeFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Whole Flow") , GuiResource.getIcon("dfc/package.png") , this);//导入zip包

	public StreamFlowRootProc(SvHomeTreeView parentTree, MoNode node) {		
		super(parentTree, node);
	}
	
	@Override
	public List getChildList() throws Exception {
		// When the filter is empty, this node's own children are listed; otherwise the listing
		// comes from a server-side name query and not from this node's children.
		if( ToolUtilities.isStringEmpty( _parentTreeView.getStreamFlowFilter() ) ) 
			return dfcutil.getDfcIntf().getChildStreamFlowOrFolder( getMo() );
		else
			return dfcutil.getDfcIntf().getStreamFlowsByName( _parentTreeView.getStreamFlowFilter() );
	}

	/**
	 * Non-DCoreRoot entries such as folders are always kept; a DCoreRoot is kept when its name
	 * contains the filter, ignoring case. For example, filter "Ord" keeps "NewOrders" because
	 * "neworders".indexOf("ord") is 3. A null or empty list, or an empty filter, returns the given
	 * list itself.
	 */
	public static List filterChild( List lstMos , String sFilter ) {
		if( ToolUtilities.isObjectEmpty(lstMos) || ToolUtilities.isStringEmpty( sFilter ) ) return lstMos;
		List lst = new ArrayList();
		for( Object moO : lstMos ) {
			if( moO instanceof DCoreRoot == false ) {
				lst.add( moO );
				continue;
			}
			DCoreRoot flow = (DCoreRoot) moO ;
			
			if( flow.getName().toLowerCase().indexOf( sFilter.toLowerCase() ) >= 0 ) {
				lst.add( moO );
				continue;
			}
		}
		
		return lst;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		// Returning false keeps the node expandable even before its children have been fetched.
		return false;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		
		// The same field instances are added again each time the menu is built, so any state set
		// on an item carries over between popups.
		if( smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE") ) {
			pop.addSeparator();
			pop.add( jMItem_CreateFlow );
		}

		if( smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE") )
			pop.add( jMItem_CreateFolder );

		// Export, status import, flow import and whole-flow import are added without a privilege
		// check; only folder, relation and queue imports are gated.
		JMenu jSubPop = new JMenu( dfcutil.getString("Data Import/Export") );
		jSubPop.add( jMItem_ExportFolder );
		if( smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE") ) {
			jSubPop.add( jMItem_ImportFolders );
		}		

		// Relation import and removal need both writable mode and the flow-node-relation
		// permission.
		if( dfcutil.isNormalWritable() && smGuiUtil.canCreateDeleteFlowNodeRelation() ) {
			jSubPop.addSeparator();
			jSubPop.add( jMItem_ImportRelation );
			jSubPop.add( jMItem_RemoveRelation );
		}
		jSubPop.addSeparator();
		jSubPop.add( jMItem_ImportStatus );
		jSubPop.add( jMItem_ImportFlows );		

		if( smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE") )
			jSubPop.add( jMItem_ImportQueue );

		jSubPop.addSeparator();
		jSubPop.add( jMItem_ImportWholeFlows );

		pop.add( jSubPop );
	}
	
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		// A separate icon marks the node while a filter is active, since the children shown then
		// come from the name search.
		if( ToolUtilities.isStringEmpty( _parentTreeView.getStreamFlowFilter() ) )
			renderer.setIcon(GuiResource.getIcon("dfc/wave_22.png"));
		else 
			renderer.setIcon(GuiResource.getIcon("dfc/wave_filter_22.png"));
		renderer.setText( dfcutil.getString("Streaming Flow") );
	}
	
	@Override
	public String getNodeLable() {
		return dfcutil.getString("Streaming Flow");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Any exception from a handler is shown in an error dialog here rather than
			// propagating to Swing.
			if( e.getSource() == jMItem_CreateFlow ) {
				OnCreateFlow(_parentTreeView,_node);
			} else if( e.getSource() == jMItem_CreateFolder ) {
				OnBtnCreateFlowFolder(_parentTreeView,_node);
			} else if( e.getSource() == jMItem_ImportRelation ) {
				importOrRemoveRelation( false );
			} else if( e.getSource() == jMItem_RemoveRelation ) {
				importOrRemoveRelation( true );
			}else if( e.getSource() == jMItem_ImportStatus ) {
				OnImportStatus();
			}else if( e.getSource() == jMItem_ImportFlows ) {
				OnImportFlows();
			} else if( e.getSource() == jMItem_ImportQueue ) {
				OnImportDQueue();
			}else if( e.getSource() == jMItem_ExportFolder ) {
				OnBtnExportFolders();
			} else if( e.getSource() == jMItem_ImportFolders ) {
				OnBtnImportFolders();
			} else if( e.getSource() == jMItem_ImportWholeFlows ) {
				OnImportWholeFlow();
			}
		} catch ( Exception exp ) {
			DetailErrorMsg.showError(_parentTreeView, exp);	
		}		
	}	
	/**
	 * An empty or cancelled input returns without any server call. newStreamFlow builds the object
	 * and createStreamFlow persists it; the returned object replaces the local one because its RDN
	 * is used for the move and the selection.
	 */
	public static void OnCreateFlow( SvHomeTreeView tree , MoNode treeNode) throws Exception {
		String sNewName = JOptionPane.showInputDialog( tree , dfcutil.getString("Input new name")+" : ");

		if( ToolUtilities.isStringEmpty( sNewName ) ) return;

		DCoreRoot job = dfcutil.getDfcIntf().newStreamFlow( sNewName );
		job = dfcutil.getDfcIntf().createStreamFlow( job );

		// Being static, this is also reachable from folder nodes; in that case the new flow is
		// moved into that folder after creation.
		if( treeNode.getMo() instanceof StreamFlowFolder ) {
			StreamFlowFolder folder = (StreamFlowFolder)treeNode.getMo();
			dfcutil.getDfcIntf().moveFlow2Folder( job.getRDN(), folder.getRDN() , false );
		}

		tree.reloadData( treeNode, true );
		tree.selectMoNode( job.getRDN() );
	}


	/**
	 * The folder's parent is set from the clicked node's ID, so creating from a subfolder nests
	 * the new folder there.
	 */
	public static void OnBtnCreateFlowFolder( SvHomeTreeView tree , MoNode treeNode ) throws Exception{
		String sNewName = JOptionPane.showInputDialog( tree , dfcutil.getString("Input new name") + " : ");

		if( ToolUtilities.isStringEmpty( sNewName ) ) return;

		StreamFlowFolder folder = new StreamFlowFolder();
		folder.setName( sNewName );
		folder.setPDN( treeNode.getMoID() );

		folder = dfcutil.getDfcIntf().createStreamFlowFolder( folder );

		// The deferred reload and select variants are used here, unlike the immediate ones in
		// OnCreateFlow.
		tree.reloadDataLater( treeNode , true );
		tree.selectMoNodeLater( folder.getRDN() );
	}


	//导入或者删除节点关系
	public void importOrRemoveRelation( final boolean blRemove ) throws Exception{

		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null )
			flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY );
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xls" }));
		flChsr.setMultiSelectionEnabled( true ); 

		// A return value of 0 is JFileChooser.APPROVE_OPTION; any other result, such as cancel,
		// ends the action.
		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;

		final File[] selFiles = flChsr.getSelectedFiles();

		if( selFiles == null || selFiles.length <= 0 ) return;

		GuiUtil.setLastFolder( selFiles[0].getAbsoluteFile() );

		final List<File> lstFiles = Arrays.asList(selFiles);

		// The progress controller is created before the worker starts so the worker can report
		// into the dialog shown afterwards.
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress( _parentTreeView , blRemove ? dfcutil.getString("Remove Core Relation") : dfcutil.getString("Import Core Relation") , true );

		GuiUtil.centerWindow( progCtrl.getProgressDialog() );
		// USRunnable carries the values in an array; run reads them back by index, so the array
		// order of controller, files and flag must match getParam(0), getParam(1) and
		// getBoolean(2).
		new Thread( new ToolUtilities.USRunnable( new Object[]{ progCtrl , lstFiles , blRemove } ){
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl)getParam(0);
				List<File> lstFiles = (List) getParam(1);
				boolean blRemove = getBoolean(2);
				try {
					DataUtil.importDCoreRelation(progCtrl, null, lstFiles, blRemove , false , dfcutil.getDfcIntf());
				} catch ( Exception exp ) {
					DetailErrorMsg.showError(_parentTreeView, exp);
				} finally {
					// The refresh event and the stop signal sit in finally, so they happen whether
					// the import succeeds or throws.
					dfcutil.fireAsyncGuiEvent( AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR );
					try {progCtrl.sendStopProcess();} catch (RemoteException exp) {exp.printStackTrace();}
				}	
			}			
		}).start();

		progCtrl.getProgressDialog().setVisible( true );
	}

	public void OnImportStatus() throws Exception{

		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null )
			flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY );
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xml" }));
		flChsr.setMultiSelectionEnabled( false ); 

		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;

		File selFile = flChsr.getSelectedFile();
		if( selFile == null ) return;
		GuiUtil.setLastFolder( selFile.getParentFile() );

		byte[] fileContent = ToolUtilities.readFile( selFile.getAbsolutePath() );

		// The worker method is named as a string, so renaming _doImportFlowStatus breaks this
		// call. Its signature shows that the target receives the progress controller followed by
		// the array entries.
		ProgressCtrlUtil.startProgressDialog( _parentTreeView , dfcutil.getString("Import Core Status") + " : " + selFile.getName() , this , "_doImportFlowStatus" , new Object[]{fileContent} );
	}


	public void _doImportFlowStatus(ProgressControllerFEImpl prog, byte[] fileContent) throws Exception{
		// The server returns its own progress handle, and polling copies that remote progress onto
		// the local dialog.
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().importOneFlowStatus(null, fileContent) ;
		ProgressCtrlUtil.startPollingServerProgress( srvProg , prog );
	}


	public void OnImportFlows() throws Exception{
		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null )
			flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xml" }));
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY );
		flChsr.setMultiSelectionEnabled( false ); 

		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;	
		File selFile = flChsr.getSelectedFile();
		if( selFile == null ) return;

		GuiUtil.setLastFolder( selFile.getParentFile() );		
		byte[] fileContent = ToolUtilities.readFile( selFile.getAbsolutePath() );

		// This import runs on the calling thread with no progress dialog. Every restored entry is
		// cast to DCoreRoot, and entries that are not stream flows are skipped.
		List<ManagedData> lstFlows = dfcutil.getDfcIntf().restoreDatasFromString( MDUtil.getClassNameForMo( DCoreRoot.class ), fileContent , false );
		if( ToolUtilities.isObjectEmpty( lstFlows ) ) return;

		try {
			for( ManagedData flow : lstFlows ) {
				if( ((DCoreRoot)flow).isStreamFlow() == false ) continue;
				dfcutil.getDfcIntf().importFlow( (DCoreRoot)flow );
			}
		} finally {
			// The reload is in finally, so flows imported before a failure still appear in the
			// tree.
			_parentTreeView.reloadDataLater(getNode(), true);
		}		
	}

	public void OnImportDQueue() throws Exception{
		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null )
			flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY );
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xml" }));
		flChsr.setMultiSelectionEnabled( false ); 

		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;

		final File selFile = flChsr.getSelectedFile();
		if( selFile == null ) return;
		GuiUtil.setLastFolder( selFile.getParentFile() );

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress( _parentTreeView , dfcutil.getString("Import Queue") , true );

		GuiUtil.centerWindow( progCtrl.getProgressDialog() );

		new Thread(new ToolUtilities.USRunnable( new Object[]{ progCtrl , selFile } ) {
			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl)getParam(0);
				File selFile = (File)getParam(1);
				try {
					// The single chosen file is wrapped in a list because importDCoreQueues takes
					// a list of files.
					List lstFiles = new ArrayList();
					lstFiles.add( selFile );
					DataUtil.importDCoreQueues( progCtrl, lstFiles ,false,  dfcutil.getDfcIntf());
				} catch(Exception exp) {
					DetailErrorMsg.showError(_parentTreeView, exp);					
				}finally {
					dfcutil.fireAsyncGuiEvent( AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR );	
					try {progCtrl.sendStopProcess();} catch (RemoteException exp) {exp.printStackTrace();}	
				}					
			}			
		}).start();

		progCtrl.getProgressDialog().setVisible( true );

		// This reload runs only after setVisible returns, once the dialog is dismissed.
		_parentTreeView.reloadData( _node , true );
	}

	public void OnBtnExportFolders() throws Exception{
		JFileChooser flChsr = new JFileChooser();
		// The last folder is passed without the null check used elsewhere, and the chosen
		// directory itself becomes the new last folder.
		flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;

		File exportFolder = flChsr.getSelectedFile();

		// A directory typed into the chooser that does not exist yet is created before export.
		if( !exportFolder.exists() ) ToolUtilities.createFolder( exportFolder.getPath() );

		GuiUtil.setLastFolder(exportFolder);

		DataUtil.exportStreamFlowFolders( exportFolder , dfcutil.getDfcIntf( ) );

	}


	/**
	 * This shared static filter limits the import chooser to files matched by the "stream_folder"
	 * filter.
	 */
	public static MdaFileFilter flowFolderFilter = new MdaFileFilter( "stream_folder" );

	public void OnBtnImportFolders() throws Exception {

		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY  );
		flChsr.setMultiSelectionEnabled( false ); 
		flChsr.setFileFilter( flowFolderFilter );

		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;

		File selFile  = flChsr.getSelectedFile();
		if( selFile == null ) return;

		// The selected file itself is stored as the last folder here, not its parent.
		GuiUtil.setLastFolder( selFile );
		
		DataUtil.importStreamFlowFolders( dfcutil.getDfcIntf( ) , selFile , false );

		_parentTreeView.reloadData( _node , true  );
	}


	@Override
	public Component getAdtionalPanel() {
		
		// Pressing Enter stores the text as the tree's filter and reloads this node. Empty text
		// brings back the normal child listing through getChildList, and errors are only printed.
		JTextField_Search jTxt_Search = new JTextField_Search() {
			public void OnKeyEnter(KeyEvent e) {
				try {
					_parentTreeView.setStreamFlowFilter(getText());
					_parentTreeView.reloadData( getNode(), true, true);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			};
		};
		jTxt_Search.setMaximumSize(new Dimension(1024, 22));
		// The field is prefilled with the current filter so a recreated panel still shows the
		// active search.
		jTxt_Search.setText( _parentTreeView.getStreamFlowFilter() );
		jTxt_Search.setHintText( dfcutil.getString("Input find key") );
		return jTxt_Search;
	}

	public void OnBtnImportTmpFlows() {
		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null )
			flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY );
		flChsr.setMultiSelectionEnabled( true ); 

		if ( 0 != flChsr.showOpenDialog( getTree() ) ) return;

		File[] files = flChsr.getSelectedFiles();

		if( ToolUtilities.isObjectEmpty( files ) ) return;

		GuiUtil.setLastFolder( files[0].getParentFile() );

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress( getTree() , dfcutil.getString("Import Temp Flow") , true );

		// _doImportTempFlow is called by name on another thread with the controller and files,
		// while this thread opens the dialog.
		ToolUtilities.asynCallFunction(this, "_doImportTempFlow" , new Object[]{ progCtrl , files } );

		progCtrl.getProgressDialog().setVisible( true );
	}

	public void _doImportTempFlow( ProgressControllerFEIntf prog  , File[] files ) throws Exception {
		try {
			int iPos = 0;
			int iCnt = files.length;
			for ( File file : files ) {
				// The post-increment reports progress before each file. With 3 files the integer
				// division yields 0, 33 and 66, so 100 is never sent before the stop.
				ProgressCtrlUtil.sendProcess( prog , (iPos++) * 100 / iCnt , dfcutil.getString("Import Temp Flow") + " : " + file.getName() , true );
				DataUtil.importTmpFlow( file , dfcutil.getDfcIntf( ) );
			}
		} catch ( Throwable err ) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
			return;
		} finally {
			ProgressCtrlUtil.sendStopProcess( prog );
			_parentTreeView.reloadDataLater( _node , true );
		}
	}

	public void OnImportWholeFlow() throws Exception{

		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null )
			flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileSelectionMode( JFileChooser.FILES_ONLY );
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "zip" }));
		flChsr.setMultiSelectionEnabled( false ); 

		if ( 0 != flChsr.showOpenDialog( _parentTreeView ) ) return;

		File selFile = flChsr.getSelectedFile();
		if( selFile == null ) return;

		GuiUtil.setLastFolder( selFile.getParentFile() );

		boolean isImportStatus = false;
		// A result of 0 is JOptionPane.YES_OPTION; any other answer, including closing the dialog,
		// leaves status import off.
		if( 0 == JOptionPane.showConfirmDialog( CNClientUtil.getTopoWindow() ,  dfcutil.getString("Do you want import status of pools") + " ? " , "" , JOptionPane.YES_NO_OPTION ) )
			isImportStatus = true;

		// As with status import, the worker is found by its method name, and the file and flag
		// follow the progress controller in that order.
		ProgressCtrlUtil.startProgressDialog( _parentTreeView , dfcutil.getString("Import Whole Flow") + " : " + selFile.getName() , this , "_doImportWholeFlow" , new Object[]{ selFile , isImportStatus } );
	}

	public void _doImportWholeFlow( ProgressControllerFEImpl prog ,  File dstZipFile , boolean isImportStatu ) throws Exception {
		// Only the "stream flow" type is requested from the archive. The reload is skipped if
		// importWholeFlow throws.
		DataUtil.importWholeFlow( prog , dstZipFile , dfcutil.getDfcIntf( ) , ToolUtilities.array2List(new String[]{ "stream flow" }),isImportStatu );
		_parentTreeView.reloadDataLater( getNode() , true );		
	}
}
