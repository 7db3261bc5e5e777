/*
 * Standalone Swing window for writing and reading license property files. The form holds an expiry
 * date chooser, four numeric limits and a free-text comment, and the Load and Save buttons route
 * through actionPerformed to OnLoad and OnSave. OnSave turns the form into a Properties object
 * under the LcMgr key names and writes it with LcUtil.saveProp. OnLoad reads such a file with
 * LcUtil.loadProps and puts each value back into its field, so both methods must use the same
 * keys. The last used folder is shared through GuiUtil, so each dialog opens where the previous
 * one left off.
 */
package com.telrito.lc;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JbcDateTimeChooser_CK;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 这是个主函数，生成License文件
 */
public class LcTool extends  JFrame implements ActionListener{
	
	/**
	 * Each limit field starts at 1 and is read back as an integer only when saving.
	 */
	JTextField jTxt_CDR = new JTextField("1");
	JTextField jTxt_FLOW = new JTextField("1");
	JTextField jTxt_SchFlow = new JTextField("1");
	JTextField jTxt_Agent = new JTextField("1");
	
	JTextArea jTxt_Comment = new JTextArea();
	JbcDateTimeChooser_CK jTime = new JbcDateTimeChooser_CK();
	
	JButton jBtn_Load = new JButton( dfcutil.getString("Load"), GuiResource.getIcon("folder.png"));
	JButton jBtn_Save = new JButton(dfcutil.getString("Save"),GuiResource.getIcon("save_16.png"));
	
	public LcTool(){
		this.setIconImage( GuiResource.getImage("key.png") );
		this.setTitle( dfcutil.getString("License Tool") );
		jTime.setChooserType( 0 );
		
		Box mainBox = Box.createVerticalBox();
		// inset is used both as the outer margin and as the side strut of each row; iLabel is
		// given to every LeftLabel alike, so the rows line up.
		int inset = 15;
		int iLabel = 120;
		mainBox.add(MBox.createVerticalStrut(10));
		
		//Expired Time
		mainBox.add( MBox.createHBar( 22,  new Component[]{ MBox.HStrut(inset), new GuiUtil.LeftLabel( dfcutil.getString("Expired Time") + " : ", iLabel ), jTime } ), MBox.HStrut(inset) );
		mainBox.add(MBox.createVerticalStrut(10));
		
		//Max CDR
		mainBox.add( MBox.createHBar( 22,  new Component[]{ MBox.HStrut(inset), new GuiUtil.LeftLabel( dfcutil.getString("Max CDR") + " : ", iLabel ), jTxt_CDR } ), MBox.HStrut(inset)  );
		mainBox.add(MBox.createVerticalStrut(5));
				
		//Max Flow
		mainBox.add( MBox.createHBar( 22,  new Component[]{ MBox.HStrut(inset), new GuiUtil.LeftLabel( dfcutil.getString("Max Flow") + " : ", iLabel ), jTxt_FLOW } ), MBox.HStrut(inset) );
		mainBox.add(MBox.createVerticalStrut(5));
				
		//Max Schecule Flow
		mainBox.add( MBox.createHBar( 22,  new Component[]{ MBox.HStrut(inset), new GuiUtil.LeftLabel( dfcutil.getString("Max Schecule Flow") + " : ", iLabel ), jTxt_SchFlow } ), MBox.HStrut(inset)  );
		mainBox.add(MBox.createVerticalStrut(5));
		
		//Max Agent
		mainBox.add( MBox.createHBar( 22,  new Component[]{ MBox.HStrut(inset), new GuiUtil.LeftLabel( dfcutil.getString("Max Agent") + " : " , iLabel ), jTxt_Agent } ), MBox.HStrut(inset) );
		mainBox.add(MBox.createVerticalStrut(10));
		
		//Comment
		mainBox.add( MBox.createHBar( 120,  new Component[]{ MBox.HStrut(inset), new GuiUtil.LeftLabel( dfcutil.getString("Comment") + " : " , iLabel ), jTxt_Comment } ), MBox.HStrut(inset)  );
		mainBox.add(MBox.createVerticalStrut(15));
		
		//load and save
		mainBox.add( MBox.createHBar( 22,  new Component[]{ MBox.HGlue(), jBtn_Load,MBox.HStrut(15), jBtn_Save, MBox.HStrut(inset) } ) );
		mainBox.setBorder( BorderFactory.createEmptyBorder(inset, inset, inset, inset) );
		
		// A 1x1 GridLayout makes mainBox fill the whole content pane.
		getContentPane().setLayout( new GridLayout(1,1) );
		getContentPane().add( mainBox );
		
		
		//action
		this.jBtn_Load.addActionListener(this);
		this.jBtn_Save.addActionListener(this);
		
		// This preferred size is what pack in main uses to size the window.
		this.setPreferredSize( new Dimension(480, 320 ));

	}
	
	
	/**
	 * 保存属性
	 */
	public void OnSave() throws Exception {
		
		JFileChooser flChsr;
		flChsr = new JFileChooser();
		flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileFilter( GuiUtil.newFileFilter( new String[]{ LcLoader.FILE_EXT } )   );
		flChsr.setSelectedFile( new File( LcLoader.FILE_NAME ) );
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if( JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog( CNClientUtil.getTopoWindow() ) ){
			return;  //CANCEL
		}
		File exportFile = flChsr.getSelectedFile();
		// Appends the license extension when the chosen name lacks it; for example, a name "site"
		// becomes "site." followed by FILE_EXT.
		if( !ToolUtilities.isStringEqual( LcLoader.FILE_EXT , ToolUtilities.getExtOfFile( exportFile.getAbsolutePath() ), true) ){
			exportFile = new File( exportFile.getAbsolutePath() + "." + LcLoader.FILE_EXT );
		}
		// A missing target file is first created empty, in UTF-8, before the properties are
		// written into it.
		if( !exportFile.exists() ){
			ToolUtilities.saveFile( exportFile.getAbsolutePath(), "", "UTF-8", false);
		}
		GuiUtil.setLastFolder( exportFile );

		
		
		Properties prop = new Properties();
		// Limits are parsed by ToolUtilities.getInteger and stored back as strings, since these
		// Properties values are kept as text.
		prop.put(LcMgr.KEY_MAX_CDR_COUNT, "" + ToolUtilities.getInteger(this.jTxt_CDR.getText()));
		prop.put(LcMgr.KEY_MAX_FLOW_COUNT, "" + ToolUtilities.getInteger(this.jTxt_FLOW.getText()));
		prop.put(LcMgr.KEY_MAX_SCH_FLOW_COUNT, "" + ToolUtilities.getInteger(this.jTxt_SchFlow.getText()));
		prop.put(LcMgr.KEY_MAX_AGENT_COUNT, "" + ToolUtilities.getInteger(this.jTxt_Agent.getText()));

		// Expiry is stored as the text of the chooser's getTime value; OnLoad parses it back with
		// ToolUtilities.getLong.
		prop.put(LcMgr.KEY_EXPIRED_TIME, "" + jTime.getTime() );
		prop.put(LcMgr.KEY_COMMENT,  this.jTxt_Comment.getText());
		
		LcUtil.saveProp( exportFile.getAbsolutePath(), prop);
	}
	
	

	/**
	 * 读取属性
	 */
	public void OnLoad() throws IOException, Exception {
		JFileChooser flChsr;
		flChsr = new JFileChooser();
		flChsr.setCurrentDirectory( GuiUtil.getLastFolder() );
		flChsr.setFileFilter( GuiUtil.newFileFilter( new String[]{ LcLoader.FILE_EXT } )   );
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if( JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog( CNClientUtil.getTopoWindow() ) ){
			return;  //CANCEL
		}
		File importFile = flChsr.getSelectedFile();
		GuiUtil.setLastFolder( importFile );
		
		
		// Values are read under the same keys that OnSave writes, so a file produced elsewhere
		// must carry these keys to fill the form.
		Properties prop = LcUtil.loadProps( importFile.getAbsolutePath() );
		
		this.jTxt_CDR.setText(  prop.getProperty(LcMgr.KEY_MAX_CDR_COUNT) );
		this.jTxt_Agent.setText(  prop.getProperty(LcMgr.KEY_MAX_AGENT_COUNT) );
		this.jTxt_FLOW.setText(  prop.getProperty(LcMgr.KEY_MAX_FLOW_COUNT) );
		this.jTxt_SchFlow.setText(  prop.getProperty(LcMgr.KEY_MAX_SCH_FLOW_COUNT) );
		this.jTxt_Comment.setText(  prop.getProperty( LcMgr.KEY_COMMENT) );
		this.jTime.setTime(ToolUtilities.getLong(prop.getProperty( LcMgr.KEY_EXPIRED_TIME)));
	}
	
	
	public static void main(String[] args) {
		LcTool frm = new LcTool();
		frm.pack();
		GuiUtil.centerWindow( frm );
		// Closing this window exits the whole program.
		frm.setDefaultCloseOperation( javax.swing.WindowConstants.EXIT_ON_CLOSE );
		frm.setVisible( true );
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The event source is compared by identity against the two buttons, and any exception
			// from either handler is shown in an error dialog rather than leaving the event
			// handler.
			if( e.getSource()== this.jBtn_Save ){
				this.OnSave();
			}else if( e.getSource()== this.jBtn_Load ){
				this.OnLoad();
			}
		}catch(Exception exp){
			DetailErrorMsg.showError( this, exp);
		}
		
	}

}
