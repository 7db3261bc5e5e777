/*
 * Lists the files that a file entity matches in an environment, in a sortable table with five
 * fixed columns. showData has the JWaitingPanel call doShowData asynchronously. doShowData clears
 * the rows, queries the file list, and adds one row per file with its directory, name, formatted
 * modification time, formatted size and access flags. Errors are shown in a dialog rather than
 * thrown.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.project.gui.common.FileInfo;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitingPanel;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import modeldef.com.telrito.env.EnvMO;

/*
 * 根据env路径以及 filter 过滤条件 获取对应文件
 */
public class FileEntityQueryPanel extends DFCBaseDockView {
	private static final long serialVersionUID = 1310284671659951021L;

	JWaitingPanel jWait = null;
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTbl_Data = new JTable(_model);

	/**
	 * Each label is passed through dfcutil.getString for display, and the order must match the
	 * cells built in doShowData.
	 */
	public static final String _header[] = { "Path", "File Name", "Last Modify", "File Size", "ReadWrite" };

	FileEntity _entity = null;

	public FileEntityQueryPanel() {
		jbInit();
	}

	public void jbInit() {

		Box mainBox = MBox.createVerticalBox();
		mainBox.add(new JScrollPane(jTbl_Data));

		for (String header : _header) {
			this._model.addColumn(dfcutil.getString(header));
		}
		try {
			SortButtonRenderer.setHeader(this.jTbl_Data);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		// Auto-resize is off, so the columns keep the widths set by adjustTableColumnWidth and the
		// table scrolls sideways.
		jTbl_Data.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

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
	public void showData(FileEntity entity, EnvMO env) throws Exception {
		// The method is named as a string, so renaming doShowData means changing it here too.
		jWait.beginAsynchCall(this, "doShowData", new Object[] { entity, env });
	}

	public void doShowData(FileEntity entity, EnvMO env) throws Exception {

		_entity = entity;
		// Rows are cleared before the query, so an empty result or an error leaves an empty table.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		try {
			List<FileInfo> lstFile = dfcutil.getDfcIntf().queryFileEntityInstanc(entity, env);
			if( ToolUtilities.isCollectionEmpty(lstFile)) {
				return;
			}
			for(FileInfo file :  lstFile) {
				// The access cell is "R/W" for readable and writable, "R/" for read-only, "W" for
				// write-only and empty for neither.
				_model.addRow(new Object[] {						
						ToolUtilities.getDirectory(file.getFileFullPath()),
						file.getFileName(),
						ToolUtilities.time2String(file.getLastModify(), false),
						ToolUtilities.fileSize2String(file.getSize()),
						(file.canRead()?"R/":"")+(file.canWrite()?"W":"")
						
				});
			}
			// Widths are adjusted only when at least one file was added.
			GuiUtil.adjustTableColumnWidth(this.jTbl_Data);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}

	} 
	
}
