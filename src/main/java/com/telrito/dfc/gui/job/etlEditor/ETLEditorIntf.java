/*
 * Contract for an editor of one ETL cell: showData loads a cell into the GUI, a modify listener
 * and enable flag govern edits, and getETLFromGui builds a data processor back from the edited
 * fields.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.project.gui.common.ModifyListener;

import javax.swing.JComponent;

public interface ETLEditorIntf
{
	public abstract void showData(JobEditor jobEditor, ETLCell cell) throws Exception;

	public abstract void setModifyEnable(boolean blModifyEnable);

	public abstract void setModifyListener(ModifyListener listener);

	public abstract ModifyListener getModifyListener();

	public abstract JComponent getETLComponent();
	
	public abstract DataProcessorIntf getETLFromGui() throws Exception;
}
