/*
 * Edits a SecondCycleRule through a Swing form: an "Ignore Date" checkbox, a standard-time chooser
 * and an integer interval field labelled in seconds. showValue copies a rule from a
 * TimeRulePanel.RuleNode into the widgets and remembers that node in _node. getValue builds a new
 * rule from the current widget state. Each widget listener calls the empty OnGuiDataChanged hook
 * with the remembered node. The checkbox also switches the chooser mode through refreshJbcEnable.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dcore.SecondCycleRule;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Integer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import jbc.beans.JbcDateTimeChooser;

public class JSecondCycleRulePanel extends JPanel
{

JbcDateTimeChooser	jCal			= new JbcDateTimeChooser( );
/**
 * Interval in seconds, going by its label; getValue converts its text back to an integer.
 */
JTextField_Integer	jTxt_Periodic	= new JTextField_Integer( );
JCheckBox			jChk_OnlyTime	= new JCheckBox( dfcutil
		.getString( "Ignore Date" ) );

public JSecondCycleRulePanel( )
{
	Box mainBox = Box.createVerticalBox( );

	mainBox.add( MBox.VStrut( 3 ) );
	mainBox.add( MBox.createHBar( 22, new Component[] {
		MBox.HStrut( 10 ), jChk_OnlyTime, MBox.HGlue( )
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
				dfcutil.getString( "Interval(s)" ) + " : ", 120 ),
		jTxt_Periodic, MBox.HGlue( )
		} ) );

	mainBox.add( MBox.VStrut( 6 ) );

	GuiUtil.setFixSize( jTxt_Periodic, 60, 22 );
	jTxt_Periodic.setBorder( BorderFactory.createLineBorder( Color.DARK_GRAY ) );

	// A 1x1 GridLayout lets the single vertical box take all of the panel's space.
	setLayout( new GridLayout( 1, 1 ) );
	this.add( mainBox );

	jCal.addChangeListener( new ChangeListener( ) {
		@Override
		public void stateChanged( ChangeEvent e )
		{
			// _node stays null until showValue has run, so edits made before that report a null
			// node.
			OnGuiDataChanged( _node );
		}
	} );
	jTxt_Periodic.getDocument( ).addDocumentListener(
			new GuiUtil.MyDocumentListener( ) {
				@Override
				public void fireDocumentChanged( DocumentEvent e )
				{
					OnGuiDataChanged( _node );
				}
			} );

	jChk_OnlyTime.addActionListener( new ActionListener( ) {
		@Override
		public void actionPerformed( ActionEvent e )
		{
			refreshJbcEnable( );
			OnGuiDataChanged( _node );
		}
	} );

}

/**
 * Puts the chooser in mode 1 when the date is ignored and in mode 2 otherwise, then has GuiUtil
 * refresh the chooser's UI later so the new mode is drawn.
 */
public void refreshJbcEnable( )
{
	if ( jChk_OnlyTime.isSelected( ) )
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
 * Empty hook that every listener calls with the node last shown; a subclass overrides it to react
 * to edits.
 */
public void OnGuiDataChanged( TimeRulePanel.RuleNode selNode )
{
}

TimeRulePanel.RuleNode _node = null;

public void showValue( TimeRulePanel.RuleNode ruleNode )
{
	// _node is set before any widget changes because setting the field's text fires its document
	// listener, which must report the new node and not the previous one.
	_node = ruleNode;
	// The node must carry a SecondCycleRule; any other rule type makes this cast throw
	// ClassCastException.
	SecondCycleRule rule = (SecondCycleRule) ruleNode.getRule( );
	jCal.setTime( rule.getStdTime( ) );
	jChk_OnlyTime.setSelected( rule.isIgnoreDate( ) );
	jTxt_Periodic.setText( rule.getPeriodicSecond( ) + "" );
	// setSelected does not fire the checkbox's ActionListener, so the chooser mode has to be
	// refreshed explicitly here.
	refreshJbcEnable( );
}

/**
 * Returns a fresh rule built from the widgets and leaves the shown node's rule untouched;
 * ToolUtilities.getInteger converts the interval text, and anything it throws reaches the caller.
 */
public SecondCycleRule getValue( ) throws Exception
{
	SecondCycleRule rule = new SecondCycleRule( );
	rule.setStdTime( jCal.getTime( ) );
	rule.setIgnoreDate( jChk_OnlyTime.isSelected( ) );
	rule.setPeriodicSecond( ToolUtilities.getInteger( jTxt_Periodic.getText( ) ) );
	return rule;
}

}
