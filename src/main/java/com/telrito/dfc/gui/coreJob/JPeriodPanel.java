/*
 * Offers a combo of the visible DCorePeriodic values plus the scheduled entry, which is added
 * last. showValue and getValue select and read the combo by its DCorePeriodic key, and
 * removeScheduleItem can drop the scheduled entry.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class JPeriodPanel extends JPanel {
    JComboBox jCmb_Periodic = new JComboBox();
    /**
     * Kept as a field so removeScheduleItem removes this same instance from the combo.
     */
    KeyValuePair _scheduledItem = new KeyValuePair(DCorePeriodic.PERIODIC_SCHEDULED, dfcutil.getString(DCorePeriodic.PERIODIC_SCHEDULED.getDesc()));

    public JPeriodPanel() {
        jbInit();
    }

    public void jbInit() {
        for (DCorePeriodic prd : DCorePeriodic.getAllVisiblePeriodic())
            jCmb_Periodic.addItem(new KeyValuePair(prd, dfcutil.getString(prd.getDesc())));

        jCmb_Periodic.addItem(_scheduledItem);

        Box mainBox = MBox.createHBar(22, new Component[]{jCmb_Periodic});

        this.setLayout(new GridLayout(1, 1));
        add(mainBox);
    }

    public void showValue(DCorePeriodic period) {
        GuiUtil.setComboSelValue(jCmb_Periodic, period);
    }

    public DCorePeriodic getValue() throws Exception {
        return (DCorePeriodic) GuiUtil.getComboValue(jCmb_Periodic);
    }

    public void removeScheduleItem() {
        jCmb_Periodic.removeItem(_scheduledItem);
    }

	/**
	 * Only enables or disables the combo.
	 */
	public void setEditable(boolean isEditable) {
		jCmb_Periodic.setEnabled(isEditable);
	}
}
