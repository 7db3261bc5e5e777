/*
 * Shows, in a sortable read-only table, the rows for database tables whose names fit a table
 * format. showData hands the work to a wait dialog, which calls doShowData; that stores the data
 * source, schema and format, fetches the header and rows, then rebuilds the table on the event
 * thread with rebuildHeader followed by reloadData. The ResultSet form of reloadData depends on
 * that stored format and on the columns already in the model. It keeps only rows whose second
 * column is a matching table name and, in debug mode, fills the extra model columns from the
 * parsed name.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.entity.DBEntityUtil;
import com.telrito.dfc.mgr.entity.RegXToken;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JWaitingPanel;

import java.awt.GridLayout;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import modeldef.com.telrito.dfc.physical.DBDatasource;

/*
 * 根据table format 查询数据库表
 */
public class DBEntityQueryPanel extends DFCBaseDockView {
	private static final long serialVersionUID = 6566808235985043275L;
	JWaitingPanel jWait = null;
	SortButtonRenderer.SortableModel _model = null;

	JTable jTbl_Data = new JTable(_model);

	Box jBox_ToolBar = null;

	DBDatasource _ds = null;
	String _schema = null;
	String _sTableFormat = "";

	/**
	 * Read once when the class loads, so the debug setting in force then decides whether
	 * reloadData(ResultSet) fills parameter columns.
	 */
	static final boolean isShowParams = ToolUtilities.isDebug();

	public DBEntityQueryPanel() {
		jbInit();
	}

	 
	public void jbInit() {
		// Returns null here, so no tool bar is added below the table unless a subclass overrides
		// createToolBar.
		jBox_ToolBar = createToolBar();

		Box mainBox = MBox.createVerticalBox();
		mainBox.add(new JScrollPane(jTbl_Data));
		if( jBox_ToolBar!=null)
			mainBox.add(jBox_ToolBar);

		jWait = new JWaitingPanel(mainBox);
		this.setLayout(new GridLayout(1, 1));
		this.add(jWait);
	}

	public Box createToolBar() {

		return null;
	}

	/*
	 * 显示数据用一个线程来做，不影响gui
	 */
	public void showData(DBDatasource ds, String schema, String sTableFormat) throws Exception {
		// Passes the method name doShowData and its three arguments to the wait dialog, which
		// makes the call.
		JWaitDialog.showWaitDialog(dfcutil.getString("Query DB entity"), this, this, "doShowData",
				new Object[] { ds, schema, sTableFormat });
	} 
	
	public void doShowData(DBDatasource ds, String schema, String sTableFormat) throws Exception { 
		 
		// These are kept so that reloadData(ResultSet) can later rebuild the name regex from
		// _sTableFormat.
		_ds = ds;
		_schema = schema;
		_sTableFormat = sTableFormat;

		// pair.left holds the column names and pair.right the rows, each a list of cell strings.
		final Pair<List<String>, List<List<String>>> pair = dfcutil.getDfcIntf().queryDBEntityInstance(ds, schema, sTableFormat);
		// The query runs on the wait dialog's worker; the table is changed on the event thread.
		GuiUtil.invokeAndWait(new Runnable() {
			public void run() {
				rebuildHeader(pair.left);
				reloadData(pair.right);
			}
		});
	}

	/*
	 * 添加并重绘表格头。在对话框中添加表头
	 */
	public void rebuildHeader(java.util.List<String> colums) { 
		
		// Each call installs a fresh model, so old columns and rows are dropped and no cell can be
		// edited.
		this._model = new SortButtonRenderer.SortableModel() {
			private static final long serialVersionUID = 3074250604030376652L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}

		};
		this.jTbl_Data.setModel(this._model);

		// Columns are added in list order, and rows are later placed under them by position.
		for (String col : colums) {
			_model.addColumn(col);
		}
		
		try {
			// Set after the columns exist; if it fails, only the stack trace is printed and the
			// table still shows.
			SortButtonRenderer.setHeader(this.jTbl_Data);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/*
	 * 重新加载数据，这里必需保证_model已经添加了对应的表头
	 */
	public void reloadData(java.util.List<java.util.List<String>> rows) {
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}

		for (java.util.List<String> row : rows) {
			// Each list becomes one row array whose cells land in the columns from rebuildHeader
			// by index.
			_model.addRow(ToolUtilities.list2Array(row));
		}
		GuiUtil.adjustTableColumnWidth(this.jTbl_Data);

	}

	/*
	 * reload 数据，这里通过regex表达式进整列和自动加载。如果是要使用param1，那么表字段里必需有table_name
	 */
	public void reloadData(ResultSet rs) throws Exception {
		  
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		
		// A null result set or null metadata leaves the table empty after the rows above are
		// cleared.
		if( rs==null || rs.getMetaData()==null )
			return;
		
		int iColCnt = rs.getMetaData().getColumnCount();
		if (iColCnt <= 0) {
			return;
		}

		// Row arrays are sized to the model, not the result set, so model columns past the result
		// columns stay null unless a token fills them.
		int iColTotal = _model.getColumnCount();
		String sRegX = DBEntityUtil.getTableRegularExp(this._sTableFormat, true, dfcutil.getDfcIntf());
		while (rs.next()) {
			Object row[] = new Object[iColTotal]; 
			String sTableName = null;
			int icol = 0;
			// JDBC columns are 1-based: result column 1 goes to row[0], and column 2 is also read
			// as the table name. For columns (schema, table, count), row[1] holds the table and
			// sTableName is set from it.
			for (int i = 0; i < iColCnt; i++) {
				icol = (i + 1);
				row[i] = rs.getObject(icol); 
				if ( icol ==2) {
					sTableName = rs.getString(icol);//TODO getstring 并不兼容所有类型，如果要统一在这里和SQLTableParamData 相应的方法统一。
				}
			}

			// Rows with an empty table name are skipped.
			if( ToolUtilities.isStringEmpty(sTableName)) {
				continue; //(未知表名)防错，理论上不会发生
			}
			
			// Lowercased and trimmed before matching, so " ORDERS_01 " is tested as "orders_01".
			sTableName= sTableName.toLowerCase().trim();
			if (!sTableName.matches(sRegX)) {
				continue; // 所有不匹配的都不要
			}

			if (isShowParams) {  
				Collection<RegXToken> tokenList =  DBEntityUtil.getRegularExpToken(this._sTableFormat, sTableName, dfcutil.getDfcIntf());
				// After the copy loop icol equals iColCnt, so the search starts at the first model
				// column past the result columns. With 3 result columns and 5 model columns, only
				// columns 3 and 4 are searched. icol2 is never reset, so tokens fill columns only
				// in left-to-right order.
				int icol2 = icol;
				
				for(Iterator<RegXToken> itToken = tokenList.iterator(); itToken.hasNext(); ) {
					RegXToken token= itToken.next();
					itToken.remove();
					
					// Only NORMAL tokens with a key are written, into the first later column whose
					// header equals that key.
					if (token.getType().equals("NORMAL") && token.getKey()!=null) {
						
						/* 参数值代入对应的列*/
						for (; icol2 < iColTotal; icol2++) { 
							String sColumnName = this._model.getColumnName( icol2 );
							if (sColumnName.equals(  token.getKey() ) ) {
								row[icol2] = token.getValue();
								break;
							}
						}
					}
				}
			}

			this._model.addRow(row);
		} 
		// Widths are adjusted once, after all rows are added.
		GuiUtil.adjustTableColumnWidth(this.jTbl_Data);

	}
}
