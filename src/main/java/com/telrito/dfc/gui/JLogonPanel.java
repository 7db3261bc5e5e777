/*
 * Collects the server host, port, user, password and an optional engineer code in an undecorated
 * modal dialog painted over a background image, and reports whether the user chose to log in.
 * showLogonWindow builds a fresh panel and copies values from a previous panel when one is given.
 * It then either returns the panel at once for auto-login, or shows the dialog and blocks until
 * the dialog is hidden. Log In, Enter and the safe-mode menu item lead to login, and Exit and
 * Escape lead to OnBtnCancel. Both methods set the shared _isOK flag and hide the owning dialog,
 * and the caller gets the panel back only when that flag is true. Normal login enables the plugin
 * agent manager and safe-mode login disables it.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

public class JLogonPanel extends JPanel {

	public JTextField jTxt_MoIP=new JTextField();
	public JTextField jTxt_MoPort=new JTextField();
	public JTextField jTxt_MoUser=new JTextField();
	public JPasswordField jTxt_MoPwd=new JPasswordField();
	public JLabel jLbl_MoEngineerCode=new JLabel(dfcutil.getString("Engineer_Code")+"  : ");
	public JPasswordField jTxt_MoEngineerCode=new JPasswordField();
	public JButton jBtn_login=new JButton(dfcutil.getString("Log In"));
	public JButton jBtn_loginAdv=GuiUtil.createToolButton("button_down.png", dfcutil.getString("Safe Mode"));	
	public JButton jBtn_cancel=new JButton(dfcutil.getString("Exit"));
	
	Box MoBox=Box.createVerticalBox();
	Box QoBox=Box.createVerticalBox();
	
	/**
	 * A label that right-aligns its text inside a fixed 130 by 22 preferred size.
	 */
	class LeftLabel extends JLabel{
		public LeftLabel(String sText) {
			super(sText);
			setPreferredSize(new Dimension(130,22));
			setHorizontalAlignment(SwingConstants.RIGHT);			
		}
	}
	
	public JLogonPanel() {
		jbInit();
	}				   
		
	public void jbInit() {
		setOpaque(true);
        Box mainBox=Box.createVerticalBox();
        mainBox.setOpaque(false);
		Color c_border=Color.GRAY;
		// Each field gets a fixed size, a 12-point plain font and a gray line border, so the rows
		// line up over the background image.
		GuiUtil.setFixedSize(jTxt_MoIP,150,15);
        jTxt_MoIP.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTxt_MoIP.setBorder(BorderFactory.createLineBorder(c_border));
        GuiUtil.setFixedSize(jTxt_MoPort,115,15);
        jTxt_MoPort.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTxt_MoPort.setBorder(BorderFactory.createLineBorder(c_border));
        GuiUtil.setFixedSize(jTxt_MoUser,150,15);
        GuiUtil.setFixedSize(jTxt_MoPwd,115,15);
        jTxt_MoUser.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTxt_MoPwd.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTxt_MoEngineerCode.setFont(new Font("Dialog", Font.PLAIN, 12));
        jTxt_MoUser.setBorder(BorderFactory.createLineBorder(c_border));
        jTxt_MoPwd.setBorder(BorderFactory.createLineBorder(c_border));
        jTxt_MoEngineerCode.setBorder(BorderFactory.createLineBorder(c_border));

        Color labelColor=new Color(150,150,150);
        JLabel label1 = new JLabel(dfcutil.getString("IP_Port")+"  ");
        label1.setFont(new Font("Dialog", Font.BOLD, 11));
        label1.setForeground(labelColor);
        JLabel label2 = new JLabel(dfcutil.getString("User_Password")+"  ");
        label2.setFont(new Font("Dialog", Font.BOLD, 11));
        label2.setForeground(labelColor);

        jLbl_MoEngineerCode.setFont(new Font("Dialog", Font.BOLD, 11));
        jLbl_MoEngineerCode.setForeground(labelColor);        
        
        
        GuiUtil.setFixedSize(jBtn_login, 80,16);
        jBtn_login.setFont(new Font("Dialog", Font.BOLD, 11));
        jBtn_login.setForeground(new Color(80,80,140));
        GuiUtil.setFixedSize(jBtn_loginAdv, 17,16);
        GuiUtil.setFixedSize(jBtn_cancel, 80,16);
        jBtn_cancel.setFont(new Font("Dialog", Font.PLAIN, 11));

        // The form is placed with struts rather than a layout manager: 15 plus 90 pixels from the
        // top and 350 pixels from the left. Changing the background image or the dialog size means
        // adjusting these numbers.
        MoBox.add(MBox.VStrut(90));
        int iLeft=350;
        MoBox.add(MBox.createHBar(17,MBox.HStrut(iLeft), label1));
        MoBox.add(MBox.createHBar(17,MBox.HStrut(iLeft), 
        		jTxt_MoIP,MBox.HStrut(2), new JLabel(":"), MBox.HStrut(2), 
        		jTxt_MoPort,MBox.HStrut(15)));
        MoBox.add(MBox.VStrut(7));
        MoBox.add(MBox.createHBar(17,MBox.HStrut(iLeft), label2));
        MoBox.add(MBox.createHBar(17,MBox.HStrut(iLeft), 
        		jTxt_MoUser,MBox.HStrut(2), new JLabel(":"), MBox.HStrut(2), 
        		jTxt_MoPwd,MBox.HStrut(15)));
        MoBox.add(MBox.VStrut(7));
        MoBox.add(MBox.createHBar(17,MBox.HStrut(iLeft), jLbl_MoEngineerCode));
        MoBox.add(MBox.createHBar(17,MBox.HStrut(iLeft), MBox.HStrut(2), jTxt_MoEngineerCode,MBox.HStrut(15)));
        MoBox.add(MBox.VStrut(5));
        // The button row starts at 420 pixels, further right than the 350-pixel field column.
        MoBox.add(MBox.createHBar(16,MBox.HStrut(420), 
        		jBtn_login, jBtn_loginAdv,MBox.HStrut(20), jBtn_cancel,
        		MBox.HStrut(15)));
        MoBox.add(MBox.VStrut(5));
        
        mainBox.add(MBox.VStrut(15));
        mainBox.add(MoBox);
        mainBox.add(MBox.VStrut(15));        
        // The previous host, port, user and password are filled in unless a file named by
        // FILE_NO_INIT exists in the working directory.
        if(isShowLastInfo()){
            jTxt_MoIP.setText(CNClientUtil.getBEHost());
            jTxt_MoPort.setText(""+CNClientUtil.getRMIPort());
            jTxt_MoUser.setText(CNClientUtil.getUser());
            jTxt_MoPwd.setText(CNClientUtil.getPassword());
        }
        
        // Selecting all text on focus lets a typed value replace a prefilled one. The engineer
        // code field does not get this listener.
        FocusAdapter focuseSelectAll=new  FocusAdapter(){
			public void focusGained(FocusEvent e) {			
				((JTextComponent)e.getSource()).selectAll();
			}
		};
		jTxt_MoIP.addFocusListener(focuseSelectAll);
		jTxt_MoPort.addFocusListener(focuseSelectAll);
		jTxt_MoUser.addFocusListener(focuseSelectAll);
		jTxt_MoPwd.addFocusListener(focuseSelectAll);
		
		setLayout(new GridLayout(1,1));
		add(mainBox);
	    setBorder(BorderFactory.createLineBorder(Color.black));		
		
	    jBtn_login.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				OnBtnLogin();
			}
		});
	    jBtn_cancel.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				OnBtnCancel();
			}
		});	    
		// The Safe Mode arrow builds a new one-item popup on each click. The x offset is the
		// button width minus the popup width, so the popup's right edge lines up with the button's
		// right edge, and y is one pixel below the button. For example, a 17-pixel button and a
		// 120-pixel popup give x = -103.
		jBtn_loginAdv.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				JMenuItem jM=new JMenuItem(dfcutil.getString("Login Safe Mode"),GuiResource.getIcon("dfc/safe.png"));
				jM.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {
						OnBtnLoginSafeMode();
					}
				});				
				JPopupMenu pop=new JPopupMenu();
				pop.add(jM);
				pop.pack();
				pop.show(jBtn_loginAdv,(int)(jBtn_loginAdv.getWidth()-pop.getPreferredSize().getWidth()
						),jBtn_loginAdv.getHeight()+1);
			}
		});	  
	}
	
	public static  JLogonPanel showLogonWindow(Component parent,JLogonPanel lastPanel){
		// Short form with no auto-login and the engineer code row hidden.
		return showLogonWindow(parent,lastPanel,false,false);
	}
	public static  JLogonPanel showLogonWindow(Component parent,JLogonPanel lastPanel,boolean autoLogin,boolean withEngineerCode){
			JLogonPanel logonPanel=new JLogonPanel();			
			// Copying through getMoPort needs the last panel's port text to parse as an integer,
			// or NumberFormatException is thrown here. The engineer code is always cleared and
			// never carried over.
			if(lastPanel!=null){
				logonPanel.jTxt_MoIP.setText(lastPanel.getMoIP());
				logonPanel.jTxt_MoPort.setText(""+lastPanel.getMoPort());
				logonPanel.jTxt_MoUser.setText(lastPanel.getMoUser());
				logonPanel.jTxt_MoPwd.setText(lastPanel.getMoPwd());
				logonPanel.jTxt_MoEngineerCode.setText("");
			}
			logonPanel.jTxt_MoEngineerCode.setVisible(withEngineerCode);
			logonPanel.jLbl_MoEngineerCode.setVisible(withEngineerCode);
			// With auto-login no dialog is shown and the panel comes back with _isOK still false,
			// so callers on this path should not rely on isOK.
			if(autoLogin){
				return logonPanel;
			}
			JDialog dlg=null;
			// The dialog is owned by the window that holds parent when that window is a Dialog or
			// Frame; otherwise it has no owner.
			if(parent!=null){
				Window p=GuiUtil.getWindowForComponent(parent);				
				if(p instanceof Dialog){
					dlg=new JDialog((Dialog)p);
				}else if(p instanceof Frame){
					dlg=new JDialog((Frame)p);
				}
			}
			if(dlg==null){
				dlg=new JDialog();
			}						
			// Enter and Escape on the panel call login and cancel through ThisKeyAdapter.
			GuiUtil.addKeyAdapterToComponent(new ThisKeyAdapter(logonPanel), logonPanel,true);
			GuiUtil.setDialogUndecorated(dlg, true);
			dlg.setResizable(false);
			dlg.setPreferredSize(new Dimension(640, 380));
			dlg.setContentPane(logonPanel);
			dlg.setModal(true);
			dlg.pack();
			GuiUtil.centerWindow(dlg);			
			// Blocks here until login or OnBtnCancel hides the dialog. If the dialog closes any
			// other way, _isOK stays false and null is returned.
			dlg.show(true);
			if(logonPanel._isOK){
				return logonPanel;
			}
			return null;
	}
	
	public String getMoIP(){
		return jTxt_MoIP.getText();
	}
	
	public int getMoPort(){
		// Throws NumberFormatException when the port text is empty or not a whole number.
		return Integer.parseInt(jTxt_MoPort.getText());
	}
	
	public String getMoUser(){
		return jTxt_MoUser.getText();
	}
	
	public String getMoPwd(){
		// Returns the password as plain String text.
		return jTxt_MoPwd.getText();
	}
	public String getMoEngineerCode(){
		return jTxt_MoEngineerCode.getText();
	}
	
	/**
	 * Maps Enter to OnBtnLogin and Escape to OnBtnCancel for the panel it is given.
	 */
	static class ThisKeyAdapter extends KeyAdapter{
		JLogonPanel _panel;
		ThisKeyAdapter(JLogonPanel panel){
			this._panel=panel;
		}
		
        public void keyPressed(KeyEvent e) {
	        if(e.getKeyCode()==KeyEvent.VK_ENTER){
	            // Consuming the key stops the focused field or button from also acting on it.
	            e.consume();	            
	        	_panel.OnBtnLogin();        	
	        }else if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
	            e.consume();
	            _panel.OnBtnCancel();
	        }
	    }		
	}
	
    /**
     * Written by login and OnBtnCancel and read by showLogonWindow after the modal dialog returns.
     * It starts false, so a dialog closed without either button yields null.
     */
    protected boolean _isOK=false;
    /**
     * Normal login turns the plugin agent manager on; OnBtnLoginSafeMode turns it off before the
     * same login step.
     */
    public void OnBtnLogin()
    {
    	JPluginAgentMgr.setEnable(true);
    	login();
    }
    
    public void OnBtnLoginSafeMode()
    {
    	JPluginAgentMgr.setEnable(false);
    	login();
    }
    public void login(){
	    // The cast needs the panel to sit inside a Dialog, as it does when showLogonWindow shows
	    // it. Hiding that modal dialog releases the blocked show call.
	    Dialog dlg=(Dialog)GuiUtil.getWindowForComponent(this);
	    _isOK=true;
	    dlg.setVisible(false);
    }
    public void OnBtnCancel()
    {
    	Dialog dlg=(Dialog)GuiUtil.getWindowForComponent(this);	    
	    _isOK=false;
	    dlg.setVisible(false);
    }
    
	public boolean isOK(){
		return _isOK;
	}
	
	/**
	 * Re-reads the image on every repaint, preferring a readable conf/userlogin.png over the
	 * bundled login.png. The image is drawn at its own size from the top-left corner, and the
	 * panel background is not filled first.
	 */
	protected void paintComponent(Graphics g) {
		Image img=GuiResource.getIcon("background/login.png").getImage();				
		try {
			File fl=new File("conf/userlogin.png");
			if(fl.exists() && fl.canRead()){
				img=ImageIO.read(fl);
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		
		g.drawImage(img, 0,0,  null);
	}
	
   /**
    * Name of the marker file, relative to the working directory, that isShowLastInfo checks. It is
    * public and not final, so other code can change it before a panel is built.
    */
   public static String FILE_NO_INIT="noinit";
    
    public boolean isShowLastInfo(){
    	if(new File(FILE_NO_INIT).exists()){
    		return false;
    	}
    	return true;
    }
    
}
