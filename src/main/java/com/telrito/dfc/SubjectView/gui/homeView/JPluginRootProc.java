/*
 * Manages the root node of the plugin tree, whose children are all plugins returned by the dfc
 * interface. Its context menu creates, imports, exports and publishes plugins, dispatched from
 * actionPerformed by identity of the menu item. Both the icon and the label depend on the root's
 * dirty flag and publish tag. A dirty root shows a warning icon and a "needs publishing" label in
 * place of the publish time. Each action reloads the tree node afterward so new or changed
 * children become visible.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;

public class JPluginRootProc extends BaseNodeProc implements ActionListener {
	
	/**
	 * All four items share this object as listener, and actionPerformed compares the event source
	 * by reference.
	 */
	JMenuItem jMItem_NewPlugin = GuiUtil.createMenuItem("add.gif", dfcutil.getString("New Plugin"), this);
	JMenuItem jMItem_PublishPlugin = GuiUtil.createMenuItem("dev/publish.png", dfcutil.getString("Publish Plugin"), this);
	JMenuItem jMItem_ImportPlugin = GuiUtil.createMenuItem("dev/import.png", dfcutil.getString("Import Plugin"), this);
	JMenuItem jMItem_ExportFile = GuiUtil.createMenuItem("dev/export.png", dfcutil.getString("Export Files"),this);
	
	public JPluginRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// The menu is the same whatever is selected, since the selection list is not consulted.
		pop.add(jMItem_NewPlugin);
		pop.add(jMItem_ImportPlugin);
		pop.add(jMItem_ExportFile);
		pop.addSeparator();
		pop.add(jMItem_PublishPlugin);
	}
	
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		// The dirty flag picks the warning icon here and also replaces the whole label in
		// getNodeLable.
		if (((JPluginRoot)_node.getMo()).isDirty()) {
			renderer.setIcon(GuiResource.getIcon("warning.png"));
		}else
			renderer.setIcon(GuiResource.getIcon("dev/plugin.png"));
		
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == jMItem_NewPlugin){
				OnCreatePlugin();
			}else if(e.getSource() == jMItem_PublishPlugin){
				OnPublishPlugin();
			}else if(e.getSource()==jMItem_ExportFile){
				OnExportFiles();
			}else if (e.getSource()==jMItem_ImportPlugin) {
				OnImportPlugin();
			}
			
		} catch (Exception exp) {
			// Exceptions from any of the four actions are shown in a dialog on the topology
			// window.
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}


	/**
	 * 发布插件
	 */
	public void OnPublishPlugin() throws Exception {
		// Before publishing, jar names from every plugin are gathered to find jars that two or
		// more plugins share.
		List lstChildPlugin = getChildList();
		// A set keyed by jar name only, so equal names count as duplicates even when they come
		// from different plugins.
		Set<String> jarName = new TreeSet<String>();
		if (lstChildPlugin != null) {
			for (Object plug : lstChildPlugin) {
				List<JarFileMo> lstJars = dfcutil.getDfcIntf().getPluginJarFiles(((ManagedData) plug).getRDN());
				if(lstJars!=null){
					for(JarFileMo jarMo : lstJars){
						// Example: plugins A and B both hold x.jar; A adds the name, then B's
						// x.jar hits this check and the user is asked. Answering anything but Yes
						// aborts the whole publish.
						if(jarName.contains(jarMo.getName())){
							if (0 != JOptionPane.showConfirmDialog(
									CNClientUtil.getTopoWindow(),
									dfcutil.getString("Found duplicate JAR file")+" : "+jarMo.getName()+"\n"+dfcutil.getString("Do you want to continue")+" ? ",
									dfcutil.getString("Warning"),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE))
								return;
						}
						// The name is added after the check, so the first occurrence never
						// prompts, and each further occurrence prompts again.
						jarName.add(jarMo.getName());
					}
				}
			}
		}
		
		// Publishing runs only once every duplicate prompt has been confirmed, and the root is
		// then reloaded to show the new publish state.
		dfcutil.getDfcIntf().publishPlugin("");
		_parentTreeView.reloadData(_node, false);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public String getNodeLable() {
		String sTime = dfcutil.getString("Unpublished");
		JPluginRoot plugRoot = (JPluginRoot) _node.getMo();
		// A dirty root returns this message alone, without the node name or publish time.
		if(plugRoot.isDirty()){
			return dfcutil.getString("There are some dirty files need to be published!");
		}
		// A tag of zero or below counts as unpublished, and a positive tag is formatted as the
		// publish time.
		if (plugRoot.getPublishTagID() <= 0)
			sTime = dfcutil.getString("Unpublished");
		else
			sTime = dfcutil.getString("Publish Time") +" - "+ ToolUtilities.time2String(plugRoot.getPublishTagID(), false);
		// The node text with the status in parentheses is passed through dfcutil.getString as a
		// whole.
		return dfcutil.getString("" + _node + " (" + sTime + ")");
	}

	@Override
	public List getChildList() throws Exception {
		return dfcutil.getDfcIntf().getAllPlugin();
	}
	
	public void OnCreatePlugin() throws Exception{
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), "Plug-in Name");
		// A cancelled dialog gives null, which is treated the same as an empty name and creates
		// nothing.
		if (ToolUtilities.isStringEmpty(sNewName))
			return;
	
		JPluginMo plugin = new JPluginMo();
		plugin.setName(sNewName);
		// The object returned by createPlugin replaces the local one, and its RDN is what gets
		// selected after the reload.
		plugin = dfcutil.getDfcIntf().createPlugin(plugin);
	
		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNodeLater(plugin.getRDN());
	}
	
	public void OnExportFiles() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// Cancelling the folder chooser exports nothing.
		if (0 != flChsr.showSaveDialog(_parentTreeView ))
			return ;

		File selFolder = flChsr.getSelectedFile();
		if (selFolder == null) return ;
		
		GuiUtil.setLastFolder(selFolder);
		// doExportFiles is named here as a string with its argument array, so renaming it or
		// changing its parameter would not be caught by the compiler.
		JWaitDialog.showWaitDialog(dfcutil.getString("Export Files"), CNClientUtil.getTopoWindow(),this, "doExportFiles", new Object[]{selFolder});
		_parentTreeView.reloadData(getNode(), true);
	}

	public void doExportFiles(File folder) throws Exception {
		DataUtil.exportAllPlugin(folder,dfcutil.getDfcIntf());
	}
	
	public void OnImportPlugin() throws Exception{
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The chooser filter admits only files with this exact name.
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "PluginManagedData.telrito"}));
		flChsr.setMultiSelectionEnabled(false);

		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;

		File selFile = flChsr.getSelectedFile();
		if (selFile == null)return;
		
		GuiUtil.setLastFolder(selFile);

		// The finally block schedules a reload and restores the cursor whether or not the import
		// throws.
		GuiUtil.setWaitCursor(_parentTreeView);
		try {
			DataUtil.importPlugin(selFile,dfcutil.getDfcIntf());
		} finally {
			_parentTreeView.reloadDataLater(getNode(), true);
			GuiUtil.setDefaultCursor(_parentTreeView);
		}
	}
}
