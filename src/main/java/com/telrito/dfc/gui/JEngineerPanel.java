/*
 * Shows a description of engineer mode and a checkbox that switches it on or off, inside a modal
 * dialog that cannot be resized. The checkbox starts from ToolUtilities.isDebug(). Ticking it
 * first asks for a password, and only a matching entry lets the change reach
 * ToolUtilities.setDebug and an asynchronous SWITCH_ENGINEER_MODE GUI event. Unticking needs no
 * password.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JEngineerPanel extends JPanel {			
	JCheckBox jChk_Engineer=new JCheckBox(dfcutil.getString("Enable_Disable Engineer Mode"));
		
	public JEngineerPanel() {
		jbInit();
	}
			
	public void jbInit() {
        Box mainBox=Box.createVerticalBox();		
		        
        JLabel bkgImage=new JLabel(GuiResource.getIcon("engineer.png"));        
        // The label text is HTML, so newlines in the localized description are replaced with br
        // tags to keep its line breaks.
        String s="<html><b>"+dfcutil.getString("Engineer Mode")+" : </b><br>"+ToolUtilities.replaceAll(dfcutil.getString("Engineer_Mode_Description"), "\n", "<br>");		        
        bkgImage.setText(s+"</html>");        
        mainBox.add(MBox.createHBar(MBox.HStrut(10), bkgImage, MBox.HStrut(10)));
        
        String sVer="?";
        try {
            sVer=ReleaseInfoParser.getInstance().getServerVersion();
		} catch (Throwable exp) {
			exp.printStackTrace();			
		}
        
        mainBox.add(MBox.VStrut(5));
        mainBox.add(MBox.createHBar(22, MBox.HStrut(5), jChk_Engineer, MBox.HGlue()));        
        mainBox.add(MBox.VGlue());
        jChk_Engineer.setSelected(ToolUtilities.isDebug());
        jChk_Engineer.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				if(jChk_Engineer.isSelected()){
					String sPwd=JOptionPane.showInputDialog(JEngineerPanel.this, dfcutil.getString("Input engineer password"));
					// A cancelled prompt returns null. On any entry that does not match, the box
					// is unticked later on the event thread and the method returns before the
					// debug flag or the event changes.
					if(!ToolUtilities.isStringEqual(sPwd, "ENGINEER_PASSWORD_PLACEHOLDER")){				
						GuiUtil.invokeLater(jChk_Engineer,"setSelected",false);
						return;
					}
				}				
				// Reached when unticking, or when ticking with the right password; the flag and
				// the event both carry the checkbox's current state.
				ToolUtilities.setDebug(jChk_Engineer.isSelected());
				dfcutil.fireAsyncGuiEvent("SWITCH_ENGINEER_MODE",jChk_Engineer.isSelected());
			}
		});        
        		
		setLayout(new GridLayout(1,1));
		add(mainBox);
	    setBorder(null);
	    this.setPreferredSize(new Dimension(490, 220));	    			
	}	
	
	public static  JEngineerPanel showDialog(Component parent){
			JEngineerPanel logonPanel=new JEngineerPanel();						
			GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(logonPanel, parent, 0, 0, dfcutil.getInstance(), true);
			dlg.getButtonBar().setVisible(false);
			dlg.pack();
			GuiUtil.centerWindow(dlg);
			dlg.setModal(true);			
			dlg.setResizable(false);
			dlg.show(true);
			return logonPanel;
	}	
}
