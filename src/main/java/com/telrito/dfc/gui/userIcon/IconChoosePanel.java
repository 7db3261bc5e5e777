/*
 * Lets the user enter an icon name and pick an image file. Clicking the framed icon area opens a
 * file chooser and shows the chosen file as the label's icon. showData prefills both values, and
 * getName and getIcon read them back.
 */
package com.telrito.dfc.gui.userIcon;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 选择Icon的控件
 *
 */
public class IconChoosePanel extends JPanel
{

	JTextField jTxt_Name = new JTextField();
	JLabel jLab_Icon = new JLabel();

	public IconChoosePanel()
	{
		super();
		jbInit();
	}

	public void jbInit()
	{
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.VStrut(10));
		mainBox.add(MBox.createHBar(22, MBox.HStrut(5), new JLabel(dfcutil.getString("Name") + " : "), jTxt_Name, MBox.HStrut(5)));
		mainBox.add(MBox.VStrut(8));

		Box iconBox = Box.createVerticalBox();
		iconBox.add(MBox.VGlue());
		iconBox.add(MBox.createHBar(MBox.HGlue(), jLab_Icon, MBox.HGlue()));
		iconBox.add(MBox.VGlue());
		iconBox.setBorder(BorderFactory.createEtchedBorder());
		// The whole framed area, not only the image, reacts to clicks.
		iconBox.setCursor(new Cursor(Cursor.HAND_CURSOR));
		iconBox.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				try {
					OnChangeIcon();
				} catch (IOException exp) {
					DetailErrorMsg.showError(IconChoosePanel.this, exp);
				}
			}
		});

		JPanel bkPanel = new JPanel();
		bkPanel.setLayout(new GridLayout(1, 1));
		bkPanel.add(iconBox);
		bkPanel.setOpaque(true);
		bkPanel.setBackground(Color.white);

		mainBox.add(MBox.createHBar(MBox.HStrut(5), bkPanel, MBox.HStrut(5)));

		setLayout(new GridLayout(1, 1));
		add(mainBox);
		setPreferredSize(new Dimension(190, 140));
	}

	public void OnChangeIcon() throws IOException
	{
		JFileChooser flChsr = new JFileChooser();
		// The chooser opens in the last folder used, and a successful choice updates that folder.
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		// Any result other than APPROVE_OPTION (0) leaves the current icon unchanged.
		if (0 != flChsr.showOpenDialog(this)) {
			return;
		}
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile);

		// The image is built from the file's raw bytes.
		byte[] bt = ToolUtilities.readFile(selFile.getAbsolutePath());
		ImageIcon icon = new ImageIcon(bt);
		jLab_Icon.setIcon(icon);
	}

	public void showData(String name, ImageIcon icon)
	{
		jTxt_Name.setText(name);
		// A null icon keeps whatever image is already shown.
		if (icon != null) {
			jLab_Icon.setIcon(icon);
		}
	}

	/**
	 * Overrides Component.getName to return the typed text instead of the component's name.
	 */
	public String getName()
	{
		return jTxt_Name.getText();
	}

	public ImageIcon getIcon()
	{
		if (jLab_Icon.getIcon() != null || jLab_Icon.getIcon() instanceof ImageIcon) {
			return (ImageIcon) jLab_Icon.getIcon();
		} else {
			return null;
		}
	}

}
