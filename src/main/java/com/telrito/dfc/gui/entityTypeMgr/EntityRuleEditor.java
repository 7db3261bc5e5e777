/*
 * Form for one entity rule: a name, a type chosen from date, enum or regexp, a value, and
 * read-only help text. showEditorDialog fills the form from an existing rule with showData and
 * shows it in a dialog. On OK, getDataFromGui builds a new EntityRule from the fields. The fields
 * are locked without the ENTITY_RULE_EDIT privilege, and OK appears only when development is
 * writable and that privilege holds for the given rule.
 */
package com.telrito.dfc.gui.entityTypeMgr;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.entity.EntityRule;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
public class EntityRuleEditor extends JPanel
{
	protected JTextField jTxt_Name = new JTextField();
	protected JComboBox jCmb_Type = new JComboBox();
	protected JTextField jTxt_Value = new JTextField();
	protected JTextArea jTxt_Help = new JTextArea(dfcutil.getString("Enity_Rule_Help"));

	public EntityRuleEditor()
	{
		jbInit();
	}

	public Box jbInit()
	{
		Box mainBox = MBox.createVerticalBox();

		// Each item keeps the type code as key and a localized label as value, so the code, e.g.
		// "regexp", is what gets selected and read back.
		jCmb_Type.addItem(new KeyValuePair("date", dfcutil.getString("date")));
		jCmb_Type.addItem(new KeyValuePair("enum", dfcutil.getString("enum")));
		jCmb_Type.addItem(new KeyValuePair("regexp", dfcutil.getString("regexp")));

		// One shared label width keeps the three field rows aligned.
		int iLabelW = 45;

		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Name") + " : ", iLabelW), MBox.HStrut(5), jTxt_Name }));
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Type") + " : ", iLabelW), MBox.HStrut(5), jCmb_Type }));
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Value") + " : ", iLabelW), MBox.HStrut(5), jTxt_Value }));
		mainBox.add(MBox.VStrut(10));

		mainBox.add(MBox.createHBar(new Component[] { MBox.HStrut(5), jTxt_Help, MBox.HStrut(5) }));
		jTxt_Help.setTabSize(4);
		// Disabled, borderless and transparent, the help text reads as a label rather than an
		// input.
		jTxt_Help.setEnabled(false);
		jTxt_Help.setBorder(null);
		jTxt_Help.setOpaque(false);

		// Without the general edit privilege the fields become read-only. The per-rule check in
		// showEditorDialog separately decides whether OK is shown.
		if (!smGuiUtil.hasPrivilege("ENTITY_RULE_EDIT"))
		{// 不可编辑
			jTxt_Name.setEditable(false);
			jCmb_Type.setEnabled(false);
			jTxt_Value.setEditable(false);
		}
		mainBox.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 5));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		this.setPreferredSize(new Dimension(560, 180));
		return mainBox;
	}

	// Holds the rule last passed to showData. getDataFromGui builds a new rule rather than
	// changing this one.
	protected EntityRule _orgRule = null;

	public void showData(EntityRule rule)
	{
		_orgRule = rule;
		jTxt_Name.setText(rule.getName());
		GuiUtil.setComboSelValue(jCmb_Type, rule.getType());
		jTxt_Value.setText(rule.getValue());
	}

	public EntityRule getDataFromGui()
	{
		// Only the name is trimmed. The value keeps its leading and trailing spaces, which count
		// in a regexp.
		EntityRule rule = new EntityRule(jTxt_Name.getText().trim());
		rule.setType((String) GuiUtil.getComboValue(jCmb_Type));
		rule.setValue(jTxt_Value.getText());
		return rule;
	}

	public static EntityRule showEditorDialog(EntityRule rule)
	{
		EntityRuleEditor editor = GuiPluginMgr.newInstance(EntityRuleEditor.class);
		editor.showData(rule);

		try {
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
			dlg.getOkButton().setVisible(dfcutil.isDevelopWritable() && smGuiUtil.hasPrivilege("ENTITY_RULE_EDIT", rule));
			dlg.pack();

			// Returns null when the dialog is cancelled, otherwise the new rule. Checked
			// exceptions from building the dialog are wrapped unchecked.
			if (!dlg.showModel()) return null;
			return editor.getDataFromGui();
		} catch (Exception exp)
		{
			throw new RuntimeException(exp);
		}
	}
}
