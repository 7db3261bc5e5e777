/*
 * A dockable view that lists PSM/job pairs in a sortable table. Each row keeps its PsmJobBean in
 * column 0, and the GUID and job name sit beside it. Rows come from showData, or from the Add
 * button, which opens a PSM filter dialog and adds one row for each job flow of each chosen PSM.
 * Duplicate GUID/job pairs are skipped through findRow. Remove, and a double left-click, delete
 * the selected rows. getSelectRows and getAllRows read the beans back from column 0.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.PsmJobBean;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class PoolTablePanel extends DFCBaseDockView implements ActionListener
{

/**
 * Column 0 stores the bean object itself, so every lookup casts it back to PsmJobBean.
 */
SortButtonRenderer.SortableModel	_tmodel	= new SortButtonRenderer.SortableModel( );
/**
 * Each header string is a key passed through dfcutil.getString; the empty first key heads the icon
 * column.
 */
final String[]	_header	= new String[] {
	"", "PSM", "Job"
	};
final int		_col_mo		= 0;		//psm job bean
final int		_col_guid	= 1;
final int		_col_job	= 2;

JTable			jTable		= new JTable( _tmodel );

JButton			jBtn_Add	= GuiUtil.createToolButton( "add.gif", dfcutil
		.getString( "Import new nodes" ), this );

JButton			jBtn_Remove	= GuiUtil.createToolButton( "remove.png", dfcutil
		.getString( "Remove nodes" ), this );

/**
 * For a PsmJobBean it shows only the pool icon with empty text; any other value gets default
 * rendering. The bean branch skips the superclass call, so that cell gets no selection colours
 * from it.
 */
class MyRender extends DefaultTableCellRenderer
{

	@Override
	public Component getTableCellRendererComponent( JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column )
	{

		if ( value != null && value instanceof PsmJobBean )
		{
			PsmJobBean mo = (PsmJobBean) value;
			setText( "" );
			setIcon( GuiResource.getIcon( "dev/pool.png" ) );
		}
		else
		{
			super.getTableCellRendererComponent( table, value, isSelected,
					hasFocus, row, column );
		}
		return this;
	}
}

public PoolTablePanel( )
{
	jbInit( );
}

public void jbInit( )
{
	Box mainBox = Box.createVerticalBox( );
	mainBox.add( MBox.createToolBar( 22, new Component[] {
		jBtn_Add, jBtn_Remove, MBox.HGlue( )
		} ) );

	for ( String sHeader : _header )
	{
		_tmodel.addColumn( dfcutil.getString( sHeader ) );
	}
	// Narrows the icon column to 22 pixels.
	jTable.getColumnModel( ).getColumn( _col_mo ).setMaxWidth( 22 );
	jTable.getColumnModel( ).getColumn( _col_mo ).setCellRenderer(
			new MyRender( ) );

	jTable.addMouseListener( new MouseAdapter( ) {
		@Override
		public void mouseClicked( MouseEvent e )
		{
			if ( e.getButton( ) == MouseEvent.BUTTON1 && e.getClickCount( ) >= 2 )
			{
				OnDBClickTable( );
			}
		}
	} );
	try
	{
		// A failure to install sortable headers is only printed, and the table still works
		// unsorted.
		SortButtonRenderer.setHeader( jTable );
	}
	catch ( Exception exp )
	{
		exp.printStackTrace( );
	}

	mainBox.add( new JScrollPane( jTable ) );
	setLayout( new GridLayout( 1, 1 ) );
	this.add( mainBox );

}

public void showData( List< PsmJobBean > lstDatas )
		throws RemoteException, McValidationException, McException,
		Exception
{
	// Rows are removed from index 0 until none remain, so each call replaces the contents instead
	// of appending.
	while ( _tmodel.getRowCount( ) > 0 )
	{
		_tmodel.removeRow( 0 );
	}
	// When ToolUtilities.isObjectEmpty reports the list as empty, the table is simply left
	// cleared.
	if ( ToolUtilities.isObjectEmpty( lstDatas ) )
		return;

	for ( PsmJobBean psmJob : lstDatas )
	{
		addRow( psmJob );
	}
}

public void addRow( PsmJobBean psmJob )
{
	// The cell order must match _col_mo, _col_guid and _col_job.
	_tmodel.addRow( new Object[] {
		psmJob, psmJob.getGUID( ), psmJob.getJobName( )
		} );
}

/**
 * Scans the rows in order and returns the index of the first whose bean matches both GUID and job
 * name under ToolUtilities.isStringEqual, or -1 if none matches.
 */
public int findRow( String sGuid, String job )
{
	for ( int iRow = 0; iRow < _tmodel.getRowCount( ); iRow++ )
	{
		PsmJobBean existBean = (PsmJobBean) _tmodel.getValueAt( iRow, 0 );
		if ( ToolUtilities.isStringEqual( existBean.getGUID( ), sGuid )
				&& ToolUtilities.isStringEqual( existBean.getJobName( ), job ) )
		{
			return iRow;
		}
	}
	return -1;
}

public List< PsmJobBean > getSelectRows( )
{
	List< PsmJobBean > allRows = new ArrayList< PsmJobBean >( );
	int[] iRows = jTable.getSelectedRows( );
	if ( ToolUtilities.isObjectEmpty( iRows ) )
		return allRows;
	for ( int iRow : iRows )
	{
		// The selected indices are read as model rows in column 0.
		PsmJobBean psm = (PsmJobBean) _tmodel.getValueAt( iRow, 0 );
		allRows.add( psm );
	}
	return allRows;
}

public List< PsmJobBean > getAllRows( )
{
	List< PsmJobBean > allRows = new ArrayList< PsmJobBean >( );
	for ( int i = 0; i < _tmodel.getRowCount( ); i++ )
	{
		PsmJobBean psm = (PsmJobBean) _tmodel.getValueAt( i, 0 );
		allRows.add( psm );
	}
	return allRows;
}

public void OnDBClickTable( )
{
	OnBtnRemove( );
}

@Override
public void actionPerformed( ActionEvent e )
{
	try
	{
		// The event source picks the handler, and any Throwable from either one is shown in an
		// error dialog.
		if ( e.getSource( ) == jBtn_Add )
		{
			OnBtnAdd( );
		}
		else if ( e.getSource( ) == jBtn_Remove )
		{
			OnBtnRemove( );
		}
	}
	catch ( Throwable err )
	{
		DetailErrorMsg.showError( this, err );
	}
}

public void OnBtnAdd( ) throws Exception
{
	PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel( );
	filterPanel.showData( null );
	GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog( filterPanel, this,
			dfcutil.getInstance( ), false );
	// A false result means the dialog was cancelled, so nothing is added.
	if ( !dlg.showModel( ) )//cancel button.
		return;

	Set< PsmSimpleObject > setData = filterPanel.getDataFromUI( );
	for ( PsmSimpleObject psm : setData )
	{
		// Fetches the managed object for each chosen PSM by RDN; a PSM whose flow map is empty
		// adds no rows.
		ManagedData psmMo = dfcutil.getDfcIntf( ).getMo( psm.getRDN( ) );
		Map< String, String > flows = PIMBase.getAllFlow( psmMo );
		if ( ToolUtilities.isObjectEmpty( flows ) )
			continue;

		// Each flow key becomes a job name. For example, with flows A and B and a row already
		// present for this GUID and A, only B is added.
		for ( String job : flows.keySet( ) )
		{
			//if exists, then do not add again.
			if ( findRow( PIMBase.getGUID( psmMo ), job ) >= 0 )
				continue;

			PsmJobBean bean = new PsmJobBean( psmMo.getRDN( ), job,
					PIMBase.getGUID( psmMo ) );
			addRow( bean );
		}

	}

}

public void OnBtnRemove( )
{
	int[] selRows = jTable.getSelectedRows( );
	if ( selRows == null )
		return;

	// Removes rows from the last selected index backwards, because removing a lower row first
	// would shift the later ones. With rows 1 and 3 selected, 3 goes first, then 1; going forwards
	// would remove what was row 4.
	for ( int i = selRows.length - 1; i >= 0; i-- )
	{
		_tmodel.removeRow( selRows[i] );
	}
}

}
