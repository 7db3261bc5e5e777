/*
 * Edits a TimePointRule: an "Ignore Date" checkbox, a standard-time chooser and a combo of
 * comparison operators. The combo holds KeyValuePair entries whose key is the Integer operator
 * code and whose value is TimePointRule.getOperatorText for that code. showValue selects the
 * rule's operator and time and keeps the node. getValue reads them back into a new rule. Changes
 * to any widget call the empty OnGuiDataChanged hook.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dcore.TimePointRule;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jbc.beans.JbcDateTimeChooser;

public class JTimePointRulePanel extends JPanel
{

JbcDateTimeChooser					jCal			= new JbcDateTimeChooser( );
JComboBox< KeyValuePair >			jCmb_Operator	= new JComboBox< KeyValuePair >( );
JCheckBox							jChk_IgnoreDate	= new JCheckBox(
		dfcutil.getString( "Ignore Date" ) );

/**
 * Wraps the code as an Integer key so GuiUtil can match it against rule.getOperator() in showValue
 * and read it back in getValue.
 */
public void addCmbItem( int op )
{
	jCmb_Operator.addItem( new KeyValuePair( Integer.valueOf( op ), TimePointRule
			.getOperatorText( op ) ) );
}

public JTimePointRulePanel( )
{
	Box mainBox = Box.createVerticalBox( );

	// operator codes as defined by TimePointRule
	addCmbItem( 2 );
	// The order of these calls is the order shown in the list; the first entry added, code 2, is
	// the selection before showValue runs.
	addCmbItem( 1 );
	addCmbItem( 3 );
	addCmbItem( 6 );
	addCmbItem( 4 );
	addCmbItem( 5 );

	mainBox.add( MBox.VStrut( 3 ) );
	mainBox.add( MBox.createHBar( 22, new Component[] {
		MBox.HStrut( 10 ), jChk_IgnoreDate, MBox.HGlue( )
		} ) );

	mainBox.add( MBox.VStrut( 3 ) );
	mainBox.add( MBox.createHBar( 22, new Component[] {
		MBox.HStrut( 25 ), new GuiUtil.LeftLabel(
				dfcutil.getString( "STD TIME" ) + " : ", 120 ), jCal,
		MBox.HGlue( )
		} ) );

	mainBox.add( MBox.VStrut( 5 ) );
	mainBox.add( MBox.createHBar( 22, new Component[] {
		MBox.HStrut( 25 ), new GuiUtil.LeftLabel(
				dfcutil.getString( "Interval(min)" ) + " : ", 120 ),
		jCmb_Operator, MBox.HGlue( )
		} ) );

	mainBox.add( MBox.VStrut( 6 ) );

	setLayout( new GridLayout( 1, 1 ) );
	this.add( mainBox );

	// The listeners are registered only after the combo is filled, so adding the items fires no
	// callbacks.
	jCal.addChangeListener( new ChangeListener( ) {
		@Override
		public void stateChanged( ChangeEvent e )
		{
			OnGuiDataChanged( _node );
		}
	} );
	// Selecting an operator also refreshes the chooser mode and then reports the change with the
	// current node.
	jCmb_Operator.addActionListener( new ActionListener( ) {
		@Override
		public void actionPerformed( ActionEvent e )
		{
			refreshJbcEnable( );
			OnGuiDataChanged( _node );
		}
	} );

	jChk_IgnoreDate.addActionListener( new ActionListener( ) {
		@Override
		public void actionPerformed( ActionEvent e )
		{
			refreshJbcEnable( );
			OnGuiDataChanged( _node );
		}
	} );

}

/**
 * Uses chooser mode 1 while the date is ignored and mode 2 otherwise, then queues a UI refresh of
 * the chooser through GuiUtil.
 */
public void refreshJbcEnable( )
{
	if ( jChk_IgnoreDate.isSelected( ) )
	{
		jCal.setChooserType( 1 );
	}
	else
	{
		jCal.setChooserType( 2 );// date&time
	}
	GuiUtil.updateUILater( jCal );
}

/**
 * Empty hook called by every widget listener with the node last shown; a subclass overrides it.
 */
public void OnGuiDataChanged( TimeRulePanel.RuleNode selNode )
{}

TimeRulePanel.RuleNode _node = null;

public void showValue( TimeRulePanel.RuleNode ruleNode )
{
	// Stored before the widgets change so that any listener the updates trigger reports this node.
	_node = ruleNode;
	// The node must hold a TimePointRule, or this cast throws ClassCastException.
	TimePointRule rule = (TimePointRule) ruleNode.getRule( );
	jCal.setTime( rule.getStdTime( ) );
	jChk_IgnoreDate.setSelected( rule.isIgnoreDate( ) );
	GuiUtil.setComboSelValue( jCmb_Operator, rule.getOperator( ) );
	// The checkbox's setSelected raises no ActionEvent, so the chooser mode is synced here
	// explicitly.
	refreshJbcEnable( );
}

public TimePointRule getValue( ) throws Exception
{
	TimePointRule rule = new TimePointRule( );
	rule.setStdTime( jCal.getTime( ) );
	rule.setIgnoreDate( jChk_IgnoreDate.isSelected( ) );
	// The selected entry's value from GuiUtil.getComboValue is converted with
	// ToolUtilities.getInteger; anything either call throws reaches the caller.
	rule.setOperator( ToolUtilities.getInteger( GuiUtil.getComboValue( jCmb_Operator ) ) );
	return rule;
}

}
