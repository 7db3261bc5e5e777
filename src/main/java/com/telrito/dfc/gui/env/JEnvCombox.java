/*
 * Lists environment names fetched from the dfc service in a combo box, with buttons to create,
 * delete, export and import environments. Every action that needs an environment fetches it again
 * from the service by the selected name. Create, delete and import end by refreshing the combo,
 * which selects the first name, and then selecting the affected environment where there is one.
 * Export writes one environment's variables to an XML file. Import reads such a file and saves
 * each variable into the selected environment. Both run through JWaitDialog, which is given the
 * worker method's name as a string.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modeldef.com.telrito.env.EnvVariable;

public class JEnvCombox extends JPanel {
	public JButton jBtn_Add = new JButton(dfcutil.getString("New Environment"),
			GuiResource.getIcon("add.gif"));
	public JButton jBtn_Modify = new JButton(dfcutil.getString("Modify"),
			GuiResource.getIcon("modify.png"));

	public JButton jBtn_Delete = new JButton(dfcutil.getString("Delete"),
			GuiResource.getIcon("remove.png"));
	public JButton jBtn_Dump = new JButton(dfcutil.getString("Export"),
			GuiResource.getIcon("export_16.png"));

	public JButton jBtn_Import = new JButton(dfcutil.getString("Import"),
			GuiResource.getIcon("import_16.png"));

	public JComboBox jCmb_Env = new JComboBox();

	public JEnvCombox(boolean blModifyable) {
		JLabel lcmb = new JLabel(dfcutil.getString("Select Environment"));
		this.setLayout(new GridLayout(1, 1));

		MBox.createHBar(22, new Component[] { this.jCmb_Env, MBox.HStrut(5) });

		// When modifiable, only the combo and the Add and Delete buttons are laid out; otherwise
		// the combo is shown alone.
		if (blModifyable) {
			this.add(MBox.createHBar(22, new Component[] { this.jCmb_Env, MBox.HStrut(3),
					this.jBtn_Add, MBox.HStrut(1), this.jBtn_Delete }));
		} else {
			this.add(MBox.createHBar(22, new Component[] { this.jCmb_Env }));
		}
		this.jBtn_Add.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JEnvCombox.this.OnBtnCreate();

			}
		});
		this.jBtn_Modify.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JEnvCombox.this.OnBtnModify();

			}
		});
		this.jBtn_Delete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JEnvCombox.this.OnBtnDelete();
			}
		});

		this.jBtn_Dump.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					JEnvCombox.this.OnBtnDump();

				} catch (Exception exp) {
					DetailErrorMsg.showError(JEnvCombox.this, exp);
				}
			}
		});
		this.jBtn_Import.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					JEnvCombox.this.OnBtnImport();
				} catch (Exception exp) {
					DetailErrorMsg.showError(JEnvCombox.this, exp);
				}
			}
		});
		// Loading names here leaves the first environment selected as soon as the panel exists.
		this.refreshData();
	}

	public void OnBtnCreate() {
		String sNewName = JOptionPane.showInputDialog(this,
				dfcutil.getString("Input name of environment"), "env");
		// Cancel returns null and an empty entry is also rejected, so nothing is sent to the
		// service.
		if (ToolUtilities.isStringEmpty(sNewName))
			return;
		try {
			dfcutil.getDfcIntf().createEnv(sNewName, sNewName);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		} finally {
			// The refresh and reselect run even if creation fails; a non-editable JComboBox
			// ignores a name that is not in its list, so the first entry then stays selected.
			this.refreshData();
			this.setSelectEnv(sNewName);
		}
	}

	public void OnBtnModify() {
		Env oldsel = this.getSelectEnv();
		String sNewName = JOptionPane.showInputDialog(this,dfcutil.getString("Input name of environment"),
				oldsel == null ? "env" : oldsel.getName());
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

	}

	public void OnBtnDelete() {

		Env oldsel = this.getSelectEnv();
		if (oldsel == null) {
			return;
		}

		// Anything other than 0, the Yes answer, including closing the dialog, cancels the delete.
		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure want to delete all selected items") + "?\n"
						+ dfcutil.getString("This is a dangerous operation") + " ! ! !", dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		try {
			dfcutil.getDfcIntf().removeEnv(oldsel.getName());
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		} finally {
			this.refreshData();
		}
	}

	/**
	 * Static and shared by every instance; keeps the folder chosen for the most recent export.
	 */
	static File _exportFolder = null;

	/**
	 * 导出
	 * 
	 * @throws Exception
	 */
	public void OnBtnDump() throws Exception {
		Env selEnv = this.getSelectEnv();
		if (selEnv == null) {
			JOptionPane.showMessageDialog(this,
					dfcutil.getString("Please select one environment to export") + "!", dfcutil.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		JFileChooser flChsr = new JFileChooser();

		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
			return;
		}
		_exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(_exportFolder);
		// A folder typed into the chooser that does not exist yet is created before the export
		// writes into it.
		if (!_exportFolder.exists()) {
			ToolUtilities.createFolder(_exportFolder.getPath());
		}

		// The worker is named by string, so renaming doExportEnv or changing its parameters must
		// be matched here and in the argument array.
		JWaitDialog.showWaitDialog(dfcutil.getString("Export Environment"), this, this, "doExportEnv", new Object[] {
				selEnv, _exportFolder });
	}

	/**
	 * Writes all variables of the environment as UTF-8 XML to a file named after it; an
	 * environment named prod exported to /tmp/out becomes /tmp/out/prod.xml and overwrites any
	 * file already there.
	 */
	public static void doExportEnv(Env selEnv, File exportFolder) throws RemoteException, Exception {
		List lstVars = selEnv.getAllVars();

		String sXml = dfcutil.getDfcIntf().dumpDatasToString(lstVars, "UTF-8", true);
		ToolUtilities.createFile(exportFolder.getAbsolutePath() + "/" + selEnv.getName() + ".xml", sXml, "UTF-8");
	}

	/**
	 * 导入
	 * 
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void OnBtnImport() throws RemoteException, Exception {

		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
			return;
		}
		File localFile = flChsr.getSelectedFile();
		if (localFile == null) {
			return;
		}
		GuiUtil.setLastFolder(localFile);

		JWaitDialog.showWaitDialog(dfcutil.getString("Import Environment"), this, this, "doImportEnv",
				new Object[] { localFile });
	}

	public void doImportEnv(File envFile) throws RemoteException, Exception {

		// Reads the whole file into memory and asks the service to rebuild objects of the
		// EnvVariable class from it.
		byte[] fileContent = ToolUtilities.readFile(envFile.getAbsolutePath());
		List<ManagedData> lstMOs = dfcutil.getDfcIntf()
				.restoreDatasFromString(MDUtil.getClassNameForMo(EnvVariable.class), fileContent, false);

		this.pasteVars(lstMOs);
	}

	/**
	 * 将列表中的对象当做参数，应用到此环境中
	 * 
	 * @param mos
	 */
	public void pasteVars(List<ManagedData> mos) {

		// A null or empty list, or no selected environment, returns without saving anything.
		if (ToolUtilities.isCollectionEmpty(mos)) {
			return;
		}
		Env env = this.getSelectEnv();
		if (env == null)
			return;
		try {

			for (ManagedData mo : mos) {

				// Objects of any other type are skipped rather than saved.
				if (!(mo instanceof EnvVariable)) {
					continue;
				}

				try {
					// Each variable is moved under the selected environment's object before
					// saving; a failure on one variable is printed and the loop goes on to the
					// next.
					mo.setPDN(env.getEnvMo().getRDN());
					dfcutil.getDfcIntf().saveEnvVar(env.getName(), (EnvVariable) mo);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		} finally {

			// These run in the finally block, so they happen even if saving stops early; the
			// reselect is queued after the refresh because refreshData always selects the first
			// name.
			GuiUtil.invokeLater(this, "refreshData",new Object[0]);
			GuiUtil.invokeLater(this, "setSelectEnv",new Object[] { env.getName() });

		}
	}

	public void refreshData() {
		// The combo is cleared first, so an empty result or a service error leaves it with no
		// items and nothing selected.
		this.jCmb_Env.removeAllItems();
		Set<String> allEnvs = null;
		try {
			allEnvs = dfcutil.getDfcIntf().getAllEnvNames(null);

			if (ToolUtilities.isCollectionEmpty(allEnvs)) {
				return;
			}

			Iterator<String> iter = allEnvs.iterator();
			while (iter.hasNext()) {
				this.jCmb_Env.addItem(iter.next());
			}
			if (this.jCmb_Env.getItemCount() > 0) {
				this.jCmb_Env.setSelectedIndex(0);
			}
		} catch (RemoteException exp) {
			exp.printStackTrace();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Returns null when no name is selected or when the lookup throws; each call asks the service
	 * afresh.
	 */
	public Env getSelectEnv() {
		String sEnvName = (String) this.jCmb_Env.getSelectedItem();
		if (ToolUtilities.isStringEmpty(sEnvName))
			return null;
		try {
			return dfcutil.getDfcIntf().getEnv(sEnvName);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return null;
	}

	public void setSelectEnv(String sEnv) {
		this.jCmb_Env.setSelectedItem(sEnv);
	}
}
