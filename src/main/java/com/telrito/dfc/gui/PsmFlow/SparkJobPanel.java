/*
 * Spark job editor panel, with tabs for the job graph (plus the palette in debug mode), Spark
 * settings and start conditions. The job name and PSM editor are stored before the sub-panels are
 * built, because the job editor setup reads the PSM from the GUI. Loading and saving pass through
 * the base job panel first and then the Spark config panel, so jobs are expected to be TSparkJob
 * instances.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.RCStaticGetter;
import com.telrito.dfc.gui.model.UC_Default;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.spark.TSparkJob;
import com.telrito.model.inf.ManagedData;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;

import javax.swing.Box;

public class SparkJobPanel extends PsmJobPanelOrg {
	JSparkConfigPanel jConfigPanel ;
	public SparkJobPanel( String sJobName, NewPsmEditorPanel psmEditor ){
		_jobName = sJobName ;
		_psmEditor = psmEditor ;
		initPalatte() ;
		initJobPanel() ;
		initStartCondPanel() ;
		initConfigPanel() ;
		Box vBoxJobPanel = MBox.createVerticalBox() ;
		vBoxJobPanel.add( _jobEditor ) ;
		if( ToolUtilities.isDebug() )
			vBoxJobPanel.add( _palette_t ) ;
		jTabPanel.addTab( dfcutil.getString("Job Define"), vBoxJobPanel ) ;
		jTabPanel.addTab( dfcutil.getString("Spark Config"), jConfigPanel ) ;
		jTabPanel.addTab( dfcutil.getString("Start Condition"), jStartCondPanel ) ; 
			 
		setLayout( new GridLayout( 1, 1 )) ; 
		add( jTabPanel ) ;  
	}
	
	public void initConfigPanel(){
		// Forwards config edits to this panel's modified handler.
		jConfigPanel = new JSparkConfigPanel( _psmEditor ){
			@Override
			protected void OnModified() {
				SparkJobPanel.this.OnModified() ;
			}
		} ;
	}
	
	protected void initJobPanel(){
		_jobEditor = new JobEditor(){
			@Override
			public void initGraph(){
				super.initGraph() ;
				graphCmp.getGraphControl().setGraphBackground( new Color( 236, 221, 255 ) ) ;
				graphCmp.setGridColor( new Color( 190, 190, 220 ) ) ;
				graph.setGridSize(15) ;
			}
			@Override
			protected void OnModified() {
				SparkJobPanel.this.OnModified() ;
			}
			
			// Only cells whose processor is saved into the job XML can be edited in place.
			protected boolean startEditCell( final ETLCell oldCell) {
				if( oldCell == null || oldCell.getDpi() == null || false == oldCell.getDpi().isSaved2JobXML() ) return false ;
				return super.startEditCell( oldCell ) ;
			};
			
			protected void OnDBClickCell(ETLCell cell, MouseEvent e){
				SparkJobPanel.this.OnDBClickETLCell(cell, e) ;
			};
			
			public boolean canImportCell( ETLCell cell ){
				if( !super.canImportCell(cell) ) return false ;
				// Rejects a cell whose name is already in the graph, unless its processor is saved
				// into the job XML.
				if( null != getCell( cell.getName() ) && ! cell.getDpi().isSaved2JobXML() ) return false ;
				return true; 
			}
			
			
		} ;
		
		// Supplies the current PSM on demand. On failure it shows the error and then rethrows it
		// unchecked, so the caller still sees it.
		UC_Default moCtrl = new UC_Default(){ 
			@Override 
			public ManagedData getMO() { 
				try {
					return _psmEditor.getDataMoFromGui() ;
				} catch (Exception exp) { 
					DetailErrorMsg.showError( SparkJobPanel.this, exp ); 
					throw new RuntimeException( exp ) ;
				}  
			}
		} ;
		_jobEditor.setMoAttrCtrl( moCtrl ); 
		
		try {
			// The runtime context is built once, from the PSM as it is when this panel is created,
			// and is not refreshed later. A failure aborts construction.
			_jobEditor.setExtendRC( new RCStaticGetter( prepareRCFromGui( _psmEditor.getDataMoFromGui() ) ) ) ;
		} catch (Exception exp) { 
			throw new RuntimeException( exp ) ;
		} 
		
	}
	
	@Override
	public void showJob( TJob job ) throws RemoteException {
		super.showJob( job ) ;
		// The job must be a TSparkJob, or the cast fails after the base panel has already shown
		// it.
		jConfigPanel.showData( (TSparkJob)job ) ;
		 
	}
	
	public TJob getJobFromGui( )throws Exception{
		TSparkJob job = (TSparkJob) super.getJobFromGui() ; 
		// The Spark settings are added to the job that the base panel builds from the graph.
		job = jConfigPanel.getDataFromGui( job ) ;
		return job ;
	}

}
