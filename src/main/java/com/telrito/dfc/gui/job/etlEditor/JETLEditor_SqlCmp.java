/*
 * Edits a T_SqlCmp step with a SQL component map editor that is built again on every showData
 * call. showData keeps the cell's step, creates a new SqlCmpMapEditor and shows the step's
 * SCmpBase, or a new empty one when the step has none. The map editor adds two kinds of stream: a
 * global output that must be named "Output" and is rejected when that name is taken, and a
 * set-operation output built with union all. getETLFromGui reads the edited component back and
 * stores it in a clone of the kept step, or in a new one.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.component.SqlCmpMapEditor;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpBlackSql;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.component.T_SqlCmp;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.ModifyListener;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JComponent;

import modeldef.com.telrito.dfc.mda.SCmpBase;

public class JETLEditor_SqlCmp extends JBasicETLEditor implements ActionListener {

    protected SqlCmpMapEditor jMainEditor;
    protected T_SqlCmp _etlSqlCmp;

    /**
     * Does nothing until a listener has been set.
     */
    public void fireModified() {
        if (getModifyListener() == null){
			return;
		}
		getModifyListener().OnListenerModified();
    }

    @Override
    public JComponent getETLComponent() {
        setLayout(new GridLayout(1, 1));

        return this;
    }

    @Override
    public TEtl getETLFromGui() throws Exception {
        // jMainEditor exists only after showData, and its data is cast to SCmpBase.
        SCmpBase sqlCmp = (SCmpBase) jMainEditor.getDataFromGui();
        // Without a stored step, a new T_SqlCmp receives the edited component.
        T_SqlCmp etl = _etlSqlCmp == null ? new T_SqlCmp() : (T_SqlCmp) _etlSqlCmp.clone();
        etl.setSqlCmp(sqlCmp);
        return etl;
    }

    /**
     * Returns the stored component, a new SCmpBase when the step has none, or null after printing
     * a McValidationException thrown while reading it.
     */
    public SCmpBase getSqlCmp() {
        try {
            SCmpBase cmp = _etlSqlCmp == null ? null : _etlSqlCmp.getSqlCmp();
            if (cmp != null) {
				return cmp;
			}
            return new SCmpBase();
        } catch (McValidationException exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public void initSqlMapEditor() {
        jMainEditor = new SqlCmpMapEditor() {
            @Override
            public JComponent createToolBar() {
                // Toolbar buttons are grouped by separators; a glue pushes the op-time panel and
                // the label switch to the right end.
                return MBox.createToolBar(22, new Component[]{jBtn_NewInternalView, jBtn_NewSetOperation, jBtn_NewGlobalTable,jBtn_NewSetOpOutput, MBox.HSeperator(), jBtn_NewBlackSql, MBox.HSeperator(), jBtn_AutoLayout, jBtn_Delete, MBox.HSeperator(), jBtn_RepaireMeta, jBtn_CheckSetting, MBox.HSeperator(), jBtn_BuildSql, MBox.HGlue(), jOptimePanel, MBox.HSeperator(),
                        jSwt_ShowLabel});
            }

            @Override
            public void actionPerformed(ActionEvent e) {
				try {
					// Only the global-table and set-op-output buttons are handled here, and each
					// returns once its stream is created; errors go to a dialog, and every other
					// source goes to the parent's handler.
					if (e.getSource() == jBtn_NewGlobalTable) {
						newStream(CmpUtil.getBasicCStreamModel(), 1);
						return;
					} else if(e.getSource() == jBtn_NewSetOpOutput){
                        // A type-1 stream carrying a union-all set operation and no black SQL.
                        newStream(CmpUtil.getBasicCStreamModel(), 1,new CmpSetOperation(CmpSetOperation.OpType.union_all),null);
                        return;
                    }
				} catch (Exception exp) {
					DetailErrorMsg.showError(this, exp);
					return;
				}
				super.actionPerformed(e);
			}

            @Override
            public void newStream(Model streamModel, int streamType, CmpSetOperation setOp, CmpBlackSql blkSql) throws Exception {
                // A second type-1 stream after "Output" exists throws "Found duplicate output view
                // : Output", because the name is fixed; other types use the parent's naming.
                if (streamType == 1) {
					// 全局输出容器增加时，作为本ETL组件的输出容器
					CStreamMap csMap = this.getViewMapFromGui();
					Set<String> allName = csMap.getNameMap().keySet();
					if (ToolUtilities.containString(allName,"Output", true)) {
						throw new Exception(dfcutil.getString("Found duplicate output view") + " : " + "Output");
					}
                    createNewStream("Output", streamModel, streamType, setOp, blkSql, null);
                } else {
                    super.newStream(streamModel, streamType, setOp, blkSql);
                }
            }

            @Override
            public void fireChangedNotify() {
                // Change notices go through the action panel's PSM editor panel rather than
                // straight to the modify listener.
                JETLEditor_SqlCmp.this.jActionPanel.getPsmEditorPanel().fireModified();
            }

            @Override
            public ManagedData getOriginalMO() {
                // The original object the map editor sees is the stored component, or an empty
                // one, as returned by getSqlCmp.
                return JETLEditor_SqlCmp.this.getSqlCmp();
            }

            @Override
            public ManagedData getPsm() {
                return JETLEditor_SqlCmp.this.getMo();
            }
        };
    }

    @Override
    public void showData(JobEditor jobEditor, ETLCell cell) {
        this._etlSqlCmp = (T_SqlCmp) cell.getDpi();

        // Earlier children are removed before the new map editor is built, so only one map editor
        // is ever shown.
        this.removeAll();

        initSqlMapEditor();

        GuiUtil.setGridLayout(this, jMainEditor);
        try {
            // Errors while the component is shown are reported in a dialog instead of being passed
            // to the caller.
            jMainEditor.showData(this.getSqlCmp(), true);
        } catch (Exception exp) {
            DetailErrorMsg.showError(exp);
        }
    }

    ModifyListener _lsnr = null;

    @Override
    public ModifyListener getModifyListener() {
        return _lsnr;
    }

    @Override
    public void setModifyListener(ModifyListener lsnr) {
        _lsnr = lsnr;
    }

    @Override
    public void setModifyEnable(boolean blEditable) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

}
