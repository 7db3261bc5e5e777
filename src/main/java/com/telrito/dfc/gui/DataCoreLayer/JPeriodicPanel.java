/*
 * Labeled combo box listing every visible periodic with its localized description. A change of
 * selection calls OnSelPeriodicChanged, which is empty here, and exceptions from it are printed.
 * setSelectPeriodic can make a selection quietly by clearing _fireEvent around the change, so the
 * listener skips that one call. setEnabled passes the panel's enabled state on to the combo.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.project.gui.common.GuiUtil;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 用于选择Periodic的通用组件
 */
public class JPeriodicPanel extends JPanel {

	public JComboBox jCmb = new JComboBox<>();

	/**
	 * Cleared only for the duration of a silent setSelectPeriodic; the listener returns at once
	 * while it is false.
	 */
	boolean _fireEvent = true;

	public JPeriodicPanel() {
		Box hBox = MBox.createHorizontalBox();
		JLabel label = new GuiUtil.RightLabel(dfcutil.getString("Select Periodic") + " : ", 120);

		DCorePeriodic[] allPrd = DCorePeriodic.getAllVisiblePeriodic();
		for (int i = 0; i < allPrd.length; i++) {
			// Each item pairs the periodic with its display text; getSelectPeriodic casts the
			// combo's value to DCorePeriodic.
			jCmb.addItem(new KeyValuePair(allPrd[i], dfcutil.getString(allPrd[i].getDesc())));
		}
		hBox.add(label);
		hBox.add(jCmb);

		setLayout(new GridLayout(1, 1));
		add(hBox);
		setPreferredSize(new Dimension(200, 22));

		jCmb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!_fireEvent)
					return;
				try {
					OnSelPeriodicChanged(getSelectPeriodic());
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
	}

	public void setSelectPeriodic(DCorePeriodic periodic) {
		setSelectPeriodic(periodic, true);
	}

	public void setSelectPeriodic(DCorePeriodic periodic, boolean fireEvent) {
		// Reselecting the current periodic does nothing, so no event fires; a null periodic throws
		// NullPointerException here.
		if (periodic.equals(getSelectPeriodic()))
			return;
		_fireEvent = fireEvent;
		GuiUtil.setComboSelValue(jCmb, periodic);
		// Restored so later user selections call OnSelPeriodicChanged again.
		_fireEvent = true;
	}

	public DCorePeriodic getSelectPeriodic() {
		return (DCorePeriodic) GuiUtil.getComboValue(jCmb);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling a Swing container does not disable its children, so the combo is set
		// explicitly.
		jCmb.setEnabled(enabled);
	}

	/**
	 * Called with the new selection after each change not suppressed by setSelectPeriodic; empty
	 * here.
	 */
	public void OnSelPeriodicChanged(DCorePeriodic periodic) {

	}
}
