/*
 * Builds an about panel with a header image, a server version line and a read-only scrolling text
 * of fixed bugs and new features, then shows it in a modal dialog. The constructor calls jbInit
 * once, and jbInit stacks every part in one vertical box. showAboutDialog wraps a new panel in a
 * simple dialog with its button bar hidden. The user image, the version and the feature text are
 * each read in their own try block, so a failure prints a stack trace and keeps the default value.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JAboutPanel extends JPanel {		
	JTextArea jTxt_FeatureBug=new JTextArea();
		
	public JAboutPanel() {
		jbInit();
	}
		
	//Component initialization
	public void jbInit() {
        Box mainBox=Box.createVerticalBox();
		//Image 
		ImageIcon img=GuiResource.getIcon("background/about_mini.png");
		try {
			// A readable conf/userabout.png, resolved against the working directory, replaces the
			// bundled icon; when it is absent the bundled image stays.
			File fl=new File("conf/userabout.png");
			if(fl.exists() && fl.canRead()){
				img=new ImageIcon(ImageIO.read(fl));
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		
		JLabel bkgImage=new JLabel(img);		        
        Box imgBar=MBox.createHBar(bkgImage);
        
        JPanel panelBar=new JPanel();
        panelBar.setLayout(new GridLayout(1,1));
        panelBar.add(imgBar);
        panelBar.setOpaque(true);
        panelBar.setBackground(Color.white);
        // Caps the header at 80 pixels high so the vertical box gives the remaining height to the
        // text area below.
        panelBar.setMaximumSize(new Dimension(5000,80));  
        mainBox.add(panelBar);
        
        //Label
        String sVer="?";
        // If the lookup throws anything at all, "?" stays as the shown version.
        try {
            sVer=ReleaseInfoParser.getInstance().getServerVersion();
		} catch (Throwable exp) {
			exp.printStackTrace();			
		}
        
        JLabel labVer=new JLabel(dfcutil.getString("Version")+" : "+sVer);        
        mainBox.add(MBox.VStrut(5));
        mainBox.add(MBox.createHBar(22, MBox.HStrut(5), labVer, MBox.HGlue()));        
        mainBox.add(MBox.VStrut(5));
        //Feature and Bug
        try{
	        String sText="";
	        String sFeature=dfcutil.getDfcIntf().getNewFeatures();
	        String sBug=dfcutil.getDfcIntf().getFixBugs();
	        // Bugs are listed before features, and a section whose text is empty is skipped, so
	        // with both empty the text area is blank.
	        if(!ToolUtilities.isStringEmpty(sBug)){
	            sText+=dfcutil.getString("Fix Bugs")+" : \n"+sBug+"\n";
	        }            
	        if(!ToolUtilities.isStringEmpty(sFeature)){
	            sText+=dfcutil.getString("New Features")+" : \n"+sFeature+"\n";
	        }            
	        
	        jTxt_FeatureBug.setText(sText);
        }catch (Throwable exp) {
			exp.printStackTrace();			
		}
        jTxt_FeatureBug.setEditable(false);
        jTxt_FeatureBug.setTabSize(4);
        mainBox.add(new JScrollPane(jTxt_FeatureBug));
                		
		setLayout(new GridLayout(1,1));
		add(mainBox);
	    setBorder(null);
	    this.setPreferredSize(new Dimension(530, 460));				
	}	
	
	public static  JAboutPanel showAboutDialog(Component parent){
			JAboutPanel logonPanel=new JAboutPanel();						
			GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(logonPanel, parent, 0, 0, dfcutil.getInstance(), true);
			dlg.getButtonBar().setVisible(false);
			dlg.pack();
			GuiUtil.centerWindow(dlg);
			// The dialog is modal, so show blocks until it closes and the panel is returned only
			// after that.
			dlg.setModal(true);
			dlg.show(true);
			return logonPanel;
	}	
}
