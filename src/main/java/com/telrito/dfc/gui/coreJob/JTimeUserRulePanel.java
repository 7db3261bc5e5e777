/*
 * Edits a TimeUserRule as free text in a scrollable text area under an explanatory label.
 * showValue copies the rule's define text in and keeps the node. getValue wraps the current text
 * in a new rule. Each document change calls the empty OnGuiDataChanged hook.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dcore.TimeUserRule;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;

public class JTimeUserRulePanel extends JPanel
{

JTextArea	jTxt_DefineText	= new JTextArea( );

public JTimeUserRulePanel( )
{
	Box mainBox = Box.createVerticalBox( );

	mainBox.add( MBox.VStrut( 4 ) );

	mainBox.add( MBox.createHBar( 22, new Component[] {
		new JLabel( dfcutil.getString( "Use this rule with system plugin togethor" ) ),
		MBox.HGlue( )
		} ) );

	mainBox.add( MBox.VStrut( 2 ) );

	mainBox.add( MBox.createHBar( 500, new Component[] {
		new JScrollPane( jTxt_DefineText )
		} ) );

	setLayout( new GridLayout( 1, 1 ) );
	this.add( mainBox );
	// Sets a preferred size of 200 by 200 pixels for the panel.
	setPreferredSize( new Dimension( 200, 200 ) );

	jTxt_DefineText.getDocument( ).addDocumentListener(
			new GuiUtil.MyDocumentListener( ) {
				@Override
				public void fireDocumentChanged( DocumentEvent e )
				{
					// Fires for every insert or removal, including the setText in showValue.
					OnGuiDataChanged( _node );
				}
			} );

}

public void OnGuiDataChanged( TimeRulePanel.RuleNode selNode )
{}

TimeRulePanel.RuleNode _node = null;

public void showValue( TimeRulePanel.RuleNode ruleNode )
{
	// Set before setText so the document event raised by loading the text already carries this
	// node.
	_node = ruleNode;
	TimeUserRule rule = (TimeUserRule) ruleNode.getRule( );
	jTxt_DefineText.setText( rule.getDefineText( ) );
}

/**
 * Copies the text as is into a new rule.
 */
public TimeUserRule getValue( ) throws Exception
{
	TimeUserRule rule = new TimeUserRule( );
	rule.setDefineText( jTxt_DefineText.getText( ) );
	return rule;
}

}
