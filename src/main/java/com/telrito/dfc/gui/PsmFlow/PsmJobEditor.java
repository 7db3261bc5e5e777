/*
 * Adapts the job editor for PSM flows by placing controls owned by a PsmJobPanelOrg on its toolbar
 * and passing modification and double-click events to that panel. Editing or importing a cell
 * depends on whether the cell's Dpi reports isSaved2JobXML.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.MBox;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;

import java.awt.event.MouseEvent;

import javax.swing.JToolBar;

public class PsmJobEditor extends JobEditor
{

    PsmJobPanelOrg jPsmJobPanel;

    public PsmJobEditor(PsmJobPanelOrg psmJobPanel)
    {
        this.jPsmJobPanel = psmJobPanel;
    }

    @Override
    public JToolBar createToolBar()
    {
        JToolBar bar = super.createToolBar();

        bar.add(jPsmJobPanel.jOpTime);
        bar.add(MBox.newSeparator());
        bar.add(jPsmJobPanel.jAgtSelector);
        bar.add(jPsmJobPanel.jBtn_RemoteLaunch);
        bar.add(jPsmJobPanel.jBtn_Terminate);
        // The terminate button starts disabled.
        jPsmJobPanel.jBtn_Terminate.setEnabled(false);
        return bar;
    }

    @Override
    protected void OnModified()
    {
        jPsmJobPanel.OnModified();
    }

    @Override
    protected boolean startEditCell(ETLCell oldCell)
    {
        // Editing goes to the base editor only when the cell, its Dpi and isSaved2JobXML are all
        // present and true; a null cell or a null Dpi gives false.
        if (oldCell != null)
        {
            if (oldCell.getDpi() != null)
            {
                if (oldCell.getDpi().isSaved2JobXML())
                {
                    return super.startEditCell(oldCell);
                }
            }
        }
        return false;
    }

    @Override
    public void OnDBClickCell(ETLCell cell, MouseEvent e)
    {
        jPsmJobPanel.OnDBClickETLCell(cell, e);
    }

    @Override
    public boolean canImportCell(ETLCell cell)
    {
        if (!super.canImportCell(cell))
        {
            return false;
        }
        // A cell whose name already exists in this editor is rejected unless its Dpi is saved to
        // job XML, so duplicate names pass only for saved cells.
        if (null != this.getCell(cell.getName()) && (!cell.getDpi().isSaved2JobXML()))
        {
            return false;
        }
        return true;
    }
}
