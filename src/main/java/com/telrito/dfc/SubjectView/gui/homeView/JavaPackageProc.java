/*
 * Handles the tree node for one Java package under a source folder. A package is not a stored
 * object: VMO_JAVA_PACKAGE is a view object whose name is the package name and whose PDN is the
 * folder RDN. JavaFolderProc.getChildList creates these view objects. The node's icon comes from a
 * compile statistic cached on the view object, and its children are the code and resource entries
 * fetched by project and package name. New classes and imported files go into this package of the
 * parent folder, and importing reuses the static JavaFolderProc.importFile before queuing a
 * rebuild.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class JavaPackageProc extends BaseNodeProc implements ActionListener {

    public static class VMO_JAVA_PACKAGE extends PhysicalTreeView.VMO {

        /**
         * Copied from the owning folder when the view object is built; while true, the right-click
         * menu stays empty.
         */
        public boolean _readonly = false;

        public VMO_JAVA_PACKAGE(String name) throws McValidationException {
            super(name);
        }

        @Override
        public String getRDN() {

            return getRDN(getPDN(), getName());
        }

        /**
         * Joins the two parts with a semicolon. For example, a folder RDN of "dev" and a package
         * "a.b" give "dev;a.b".
         */
        public static String getRDN(String folderRDN, String pkgName) {
            return folderRDN + ";" + pkgName;
        }
        /**
         * Stays null until JavaPackageProc's constructor fills it.
         */
        public CompileStastic _cmpStastic = null;

        public CompileStastic getCompileStastic() {
            return _cmpStastic;
        }

        public void setCompileStastic(CompileStastic _cmpStastic) {
            this._cmpStastic = _cmpStastic;
        }

        public boolean isReadonly() {
            return _readonly;
        }

        public void setReadonly(boolean readonly) {
            _readonly = readonly;
        }

    }

    public CompileStastic getCompileStastic() {
        return ((VMO_JAVA_PACKAGE) getMo()).getCompileStastic();
    }

    JMenuItem jMItem_NewClass = GuiUtil.createMenuItem("dev/newclass.png", dfcutil.getString("New Class"), this);
    JMenuItem jMItem_ImportFile = GuiUtil.createMenuItem("dev/import.png", dfcutil.getString("Import Source Files"), this);

    public JavaPackageProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);

        //取回package的编译流水信息，
        CompileStastic stastic = ((VMO_JAVA_PACKAGE) node.getMo()).getCompileStastic();
        if (stastic == null) {
            // The project RDN is derived from the view object's PDN, which is the folder RDN,
            // through DNParser.
            String pjRDN = DNParser.getRDN(getMo().getPDN());
            String pkg = node.getMo().getName();
            // A non-null result from the server is cached directly. If the call throws, stastic
            // stays null and falls through to the placeholder below.
            try {
                stastic = dfcutil.getDfcIntf().getCompileStastic(pjRDN, pkg);
                ((VMO_JAVA_PACKAGE) node.getMo()).setCompileStastic(stastic);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            if (stastic == null) {
                //取不到编译流水时缓存一个空的在内存里，以备图标显示
                ((VMO_JAVA_PACKAGE) node.getMo()).setCompileStastic(new CompileStastic(node.getMo().getRDN()));
            }
        }

    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        return null;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {

        // Only a single selected node gets menu items.
        if (ToolUtilities.isObjectEmpty(selNode)) {
            return;
        } else if (selNode.size() > 1) {
            return;
        }

        // Unlike the folder menu, the read-only flag is read from this proc's own model object,
        // not from the selected node.
        if (!((VMO_JAVA_PACKAGE) getMo()).isReadonly()) {
            pop.add(jMItem_NewClass);
            pop.add(jMItem_ImportFile);
        }
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dev/package.png"));

        // Errors take precedence over warnings, as for folders.
        if (getCompileStastic() != null) {
            if (getCompileStastic().getError() > 0) {
                renderer.setIcon(GuiResource.getIcon("dev/package_error.png"));
            } else if (getCompileStastic().getWarn() > 0) {
                //有Warning
                renderer.setIcon(GuiResource.getIcon("dev/package_warn.png"));
            }
        }
        renderer.setText(getNodeLable());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            if (jMItem_NewClass.equals(e.getSource())) {
                OnNewClass();
            } else if (jMItem_ImportFile.equals(e.getSource())) {
                OnImportFile();
            }

        } catch (Exception exp) {
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
        }
    }

    public void OnNewClass() throws Exception {
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input class name"), "NewClass");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }

        // The new class belongs to the parent folder node. Its PDN and folder are taken from that
        // node's model object, while the package is this node's name.
        MoNode folderNode = (MoNode) getNode().getParent();

        JavaCode code = new JavaCode();
        code.setPackage(getMo().getName());
        code.setMainClass(sNewName);
        code.initDefaultCode();
        code.setPDN(folderNode.mo.getPDN());
        code.setFolder(folderNode.mo.getRDN());

        code = dfcutil.getDfcIntf().createJavaCode(code);

        // This node is reloaded before the new code's RDN is selected under it, so the new child
        // exists when it is selected and opened.
        _parentTreeView.reloadData(_node, true);

        //选择上新加的节点
        _parentTreeView.selectMoNodeImmediat(_node, code.getRDN());

        //双击
        _parentTreeView.OnDoubleClickTreeNode();
    }

    @Override
    public List getChildList() throws Exception {
        List lstRet = new ArrayList();
        // Both lookups use the project RDN derived from the PDN, plus the package name. Code
        // entries come first, then resource entries, and a null list adds nothing.
        List lstCode = dfcutil.getDfcIntf().getChildCode(DNParser.getRDN(getMo().getPDN()), getMo().getName());
        if (lstCode != null) {
            lstRet.addAll(lstCode);
        }

        List lstRes = dfcutil.getDfcIntf().getChildResFileInfo(DNParser.getRDN(getMo().getPDN()), getMo().getName());
        if (lstRes != null) {
            lstRet.addAll(lstRes);
        }
        return lstRet;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public String getNodeLable() {
        //返回当前包名
        String s = _node + "";
        // A node whose string form is empty is labelled "(default package)".
        if (ToolUtilities.isStringEmpty(s)) {
            s = "(default package)";
        }
        return s;
    }

    public void OnImportFile() throws Exception {

        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(true);
        // Only 0 (APPROVE_OPTION) proceeds. Cancelling or an error leaves the package unchanged.
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }

        File[] files = flChsr.getSelectedFiles();
        if (ToolUtilities.isArrayEmpty(files)) {
            return;
        }
        // The location of the first selected file is remembered for the next chooser.
        GuiUtil.setLastFolder(files[0]);

        JWaitDialog.showWaitDialog(dfcutil.getString("Import Source Files"), CNClientUtil.getTopoWindow(), this, "doImportFile", files);
        _parentTreeView.reloadData(getNode(), true);
    }

    public void doImportFile(File[] files) throws Exception {
        Set<String> impClasses = new TreeSet<>();
        importFile(files, impClasses);
        //异步去重新编译package
        if (!ToolUtilities.isObjectEmpty(impClasses)) {
            dfcutil.getDfcIntf().rebuildJavaCodeLater(getProjectRDN(), impClasses);
        }
    }

    public String getProjectRDN() {
        // The PDN of the parent folder node's model object is used as the project RDN.
        return ((MoNode) getNode().getParent()).getMo().getPDN();
    }

    public void importFile(File[] files, Set<String> impClasses) throws Exception {
        String sPkg = getMo().getName();
        MoNode folderNode = (MoNode) getNode().getParent();
        // The folder RDN comes from the parent node's getMoID, while the package is this node's
        // name.
        String sFolderRDN = folderNode.getMoID();

        JavaFolderProc.importFile(sPkg, getProjectRDN(), sFolderRDN, files, impClasses);
    }

}
