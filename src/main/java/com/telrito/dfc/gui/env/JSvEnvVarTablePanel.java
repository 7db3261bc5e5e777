/*
 * Variant of the system-aware variable table that opens variables through
 * SvGuiUtil.openEnvVarEditor for both modify and create. It also closes its main tab when the
 * server reports this environment deleted.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllSrvEvents;

import java.awt.Component;

import modeldef.com.telrito.env.EnvVariable;

public class JSvEnvVarTablePanel extends JEnvVarTablePanel_WithSys {

	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();
		// The event's first string is compared with this panel's environment RDN; on a match the
		// tab keyed by that RDN is closed, and false is returned in every case.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_MO_DELETED, new GuiEventListener() {
			public Component getBindComponent() {
				return JSvEnvVarTablePanel.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				if (ToolUtilities.isStringEqual(_env.getRDN(), evt.getString(0))) {
					SvGuiUtil.closeMainTabView(_env.getRDN());
				}
				return false;
			}

		});
	}

	public void OnBtnModifyVar() {
		int iRow = jTbl_Vars.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		try {
			EnvVariable selVar = (EnvVariable) _model.getValueAt(iRow, 0);
			SvGuiUtil.openEnvVarEditor(selVar);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnCreateVar() {
		try {
			EnvVariable newVar = new EnvVariable();
			// The new variable gets a negated random ID, a placeholder name and the current
			// environment as parent before the editor opens; nothing is stored here.
			newVar.setID(-1L * ToolUtilities.allocRandomID());
			newVar.setName("NewVariable");
			newVar.setPDN(_env.getRDN());
			SvGuiUtil.openEnvVarEditor(newVar);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

}
