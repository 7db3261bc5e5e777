/*
 * Chooses which node processor handles a node of the home tree by looking at the managed object
 * the node carries. The static entry point drops nodes without an object, obtains a factory
 * instance from GuiPluginMgr and runs the dispatch on that instance. createNodeProcess first
 * compares the object by identity with the tree view's fixed virtual objects and then tests its
 * type in a fixed order. It returns the processor of the first rule that matches, or null when
 * none does. An object that passes several tests always gets the processor of the earliest one, so
 * moving a test changes which processor some objects receive.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.JavaCodeInfo;
import com.telrito.dfc.mgr.javaDev.ResFileInfo;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;

import javax.swing.tree.TreeNode;

import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.Develop.DevRoot;
import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.component.CmpLibRoot;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfRoot;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.ms.MsRegRoot;
import modeldef.com.telrito.project.ProjectRoot;

/**
 * <p>树节点处理适配器工厂</p>
 *
 */
public class SvHomeNodeFactory {

    /**
     * <p>获取树节点处理节点</p>
     */
    public static NodeProcessor getNodeProcess(SvHomeTreeView homeTreeViewPanel, MoNode _node) {
        // A node with no managed object has nothing to dispatch on, so null is returned before any
        // factory instance is obtained.
        if (_node == null || _node.mo == null)
            return null;
        // The factory comes from GuiPluginMgr rather than from new, and the dispatch runs on
        // whatever instance it returns, cast to this class.
        SvHomeNodeFactory p = (SvHomeNodeFactory) GuiPluginMgr.newInstance(SvHomeNodeFactory.class);
        // The same view and node are passed straight through; the result may be null, as it is
        // from createNodeProcess.
        return p.createNodeProcess(homeTreeViewPanel, _node);
    }

    /**
     * create node processor
     */
    public NodeProcessor createNodeProcess(SvHomeTreeView homeTreeViewPanel, MoNode _node) {
        // The null check is repeated because this public method can also be called directly on an
        // instance, bypassing getNodeProcess.
        if (_node == null || _node.mo == null)
            return null;

        // Every rule below reads this local copy of the node's object rather than the node field.
        ManagedData mo = _node.mo;
        TreeNode tn = _node.getParent();
        // The parent is read only by the component rule near the end. A parent that is missing or
        // is not a MoNode is treated as no parent, so that rule cannot match for it.
        MoNode pNode = (tn == null || !(tn instanceof MoNode)) ? null : (MoNode) tn;

        // These identity checks run before any type test, so these particular instances of the
        // view always get their root processors, whatever their class. Every processor is created
        // with the same two arguments, the tree view and the node.
        if (mo == homeTreeViewPanel._vmo_pim)
            return (NodeProcessor) GuiPluginMgr.newInstance(PIMRootProc.class, homeTreeViewPanel, _node);
        if (mo == homeTreeViewPanel._vmo_env)
            return (NodeProcessor) GuiPluginMgr.newInstance(EnvRootProc.class, homeTreeViewPanel, _node);
        if (mo == homeTreeViewPanel._vmo_trdFlowRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(TraditionalFlowRootProc.class, homeTreeViewPanel, _node);
        if (mo == homeTreeViewPanel._vmo_configCenter)
            return (NodeProcessor) GuiPluginMgr.newInstance(ConfigCenterProc.class, homeTreeViewPanel, _node);

        // From here most rules test the object's type. The first one that succeeds ends the
        // search.
        if (mo instanceof Model)
            return (NodeProcessor) GuiPluginMgr.newInstance(PIMNodeProc.class, homeTreeViewPanel, _node);
        if (mo instanceof EnvMO)
            return (NodeProcessor) GuiPluginMgr.newInstance(EnvNodeProc.class, homeTreeViewPanel, _node);
        if (mo instanceof SvHomeTreeView.VMO_ENUM)
            return (NodeProcessor) GuiPluginMgr.newInstance(EnumNodeProc.class, homeTreeViewPanel, _node);
        if (mo instanceof SvHomeTreeView.VMO_Entity)
            return (NodeProcessor) GuiPluginMgr.newInstance(EntityNodeProc.class, homeTreeViewPanel, _node);
        // The entity-rule and table roots are matched by reference to the view's own objects,
        // between type tests, so an instance equal in content but not the same object does not
        // match.
        if (mo == homeTreeViewPanel._vmo_entity_rule)
            return (NodeProcessor) GuiPluginMgr.newInstance(EntityRuleProc.class, homeTreeViewPanel, _node);
        if (mo == homeTreeViewPanel._vmo_gtable_root)
            return (NodeProcessor) GuiPluginMgr.newInstance(GTableProc.class, homeTreeViewPanel, _node);
        if (mo instanceof SvHomeTreeView.VMO_CmpStreamRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(CmpStreamRootProc.class, homeTreeViewPanel, _node);

        if (mo instanceof DevRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(DevRootProc.class, homeTreeViewPanel, _node);
        // The root and its folders share FBomFolderProc, so the top level and every subfolder are
        // handled alike; single FBom objects get FBomProc.
        if (mo instanceof FBomRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(FBomFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof FBomFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(FBomFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof FBom)
            return (NodeProcessor) GuiPluginMgr.newInstance(FBomProc.class, homeTreeViewPanel, _node);
        // Project roots are handed to JavaDevRootProc.
        if (mo instanceof ProjectRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(JavaDevRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof JavaProjectMo)
            return (NodeProcessor) GuiPluginMgr.newInstance(JavaProjectProc.class, homeTreeViewPanel, _node);
        if (mo instanceof DevRequirement)
            return (NodeProcessor) GuiPluginMgr.newInstance(DevRequireProc.class, homeTreeViewPanel, _node);
        if (mo instanceof SvHomeTreeView.VMO_TaglineMgr)
            return (NodeProcessor) GuiPluginMgr.newInstance(TagLineNodeProc.class, homeTreeViewPanel, _node);

        if (mo instanceof SvHomeTreeView.VMO_SysHook)
            return (NodeProcessor) GuiPluginMgr.newInstance(SysHookRootProc.class, homeTreeViewPanel, _node);

        if (mo instanceof PIMFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(PimFolderProc.class, homeTreeViewPanel, _node);


        // Branches are tested before plain flows. A branch object that is also an EFlowMo
        // therefore receives EFlowBranchProc, not EFlowProc.
        if (mo instanceof EFlowBranchMo) {
            return (EFlowBranchProc) GuiPluginMgr.newInstance(EFlowBranchProc.class, homeTreeViewPanel, _node);
        }
        if (mo instanceof EFlowMo) {
            return (NodeProcessor) GuiPluginMgr.newInstance(EFlowProc.class, homeTreeViewPanel, _node);
        }

        if (mo instanceof FixedFlowRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(FlowRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof ScheduledFlow)
            return (NodeProcessor) GuiPluginMgr.newInstance(ScheduledFlowProc.class, homeTreeViewPanel, _node);
        // A DCoreRoot is dispatched on its flow flags in the order fixed, temp, stream, and the
        // first flag that is true wins. For example, with isFixedFlow false and isTempFlow true,
        // TmpFlowNodeProc is chosen whatever isStreamFlow says.
        if (mo instanceof DCoreRoot) {
            if (((DCoreRoot) mo).isFixedFlow())
                return (NodeProcessor) GuiPluginMgr.newInstance(FixFlowNodeProc.class, homeTreeViewPanel, _node);
            else if (((DCoreRoot) mo).isTempFlow())
                return (NodeProcessor) GuiPluginMgr.newInstance(TmpFlowNodeProc.class, homeTreeViewPanel, _node);
            else if (((DCoreRoot) mo).isStreamFlow())
                return (NodeProcessor) GuiPluginMgr.newInstance(StreamFlowProc.class, homeTreeViewPanel, _node);
            // With none of the three flags set, null is returned at once, so no later rule is
            // tried for a DCoreRoot.
            return null;
        }

        if (mo instanceof EFlowRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(EFlowRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof EFlowFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(EflowFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof EFlowQueue)
            return (NodeProcessor) GuiPluginMgr.newInstance(EFQueueNodeProc.class, homeTreeViewPanel, _node);
        // Data core queues and queue groups get separate processors for single queues and for
        // their folders.
        if (mo instanceof DCoreQueue)
            return (NodeProcessor) GuiPluginMgr.newInstance(QueueNodeProc.class, homeTreeViewPanel, _node);
        if (mo instanceof DCQueueGroup)
            return (NodeProcessor) GuiPluginMgr.newInstance(QueueFolderProc.class, homeTreeViewPanel, _node);


        if (mo instanceof ScheduledFlowRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(ScheduleFlowRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof FlowFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(FlowFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof FixFlowFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(FixFlowFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof SystemHookMo)
            return (NodeProcessor) GuiPluginMgr.newInstance(SysHookProc.class, homeTreeViewPanel, _node);
        if (mo instanceof TmpFlowRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(TmpFlowRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof TmpFlowFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(TmpFlowFolderProc.class, homeTreeViewPanel, _node);

        // Java source and resource entries, whose types come from the java development manager
        // package, are tested beside the model types.
        if (mo instanceof JavaCodeInfo)
            return (NodeProcessor) GuiPluginMgr.newInstance(JavaCodeInfoProc.class, homeTreeViewPanel, _node);
        if (mo instanceof JavaFolderMo)
            return (NodeProcessor) GuiPluginMgr.newInstance(JavaFolderProc.class, homeTreeViewPanel, _node);
        // The virtual package and jar-folder types are nested in the processor classes that handle
        // them.
        if (mo instanceof JavaPackageProc.VMO_JAVA_PACKAGE)
            return (NodeProcessor) GuiPluginMgr.newInstance(JavaPackageProc.class, homeTreeViewPanel, _node);


        if (mo instanceof JavaProjectProc.VMO_JarFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(JarFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof JarFileMo)
            return (NodeProcessor) GuiPluginMgr.newInstance(JarFileProc.class, homeTreeViewPanel, _node);
        if (mo instanceof JPluginRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(JPluginRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof JPluginMo)
            return (NodeProcessor) GuiPluginMgr.newInstance(JPluginProc.class, homeTreeViewPanel, _node);
        if (mo instanceof ResFileInfo)
            return (NodeProcessor) GuiPluginMgr.newInstance(ResFileProc.class, homeTreeViewPanel, _node);

        if (mo instanceof StreamFlowRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(StreamFlowRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof StreamFlowFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(StreamFlowFolderProc.class, homeTreeViewPanel, _node);
        // dfp folder and pattern
        if (mo instanceof DFPatternRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(DFPatternRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof DfpFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(DfpFolderProc.class, homeTreeViewPanel, _node);
        if (mo instanceof DFP)
            return (NodeProcessor) GuiPluginMgr.newInstance(DFPatternProc.class, homeTreeViewPanel, _node);

        if (mo instanceof CmpLibRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(CmpRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof CmpFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(CmpFolderProc.class, homeTreeViewPanel, _node);
        // This is the only rule that looks at the parent. Any object that matched nothing above
        // and sits directly under a CmpFolder node is handled as a component, whatever its own
        // type. Because CmpLibRoot and CmpFolder are tested just before it, a folder nested in a
        // folder still gets CmpFolderProc.
        if (pNode != null && pNode.mo != null && pNode.mo instanceof CmpFolder)
            return (NodeProcessor) GuiPluginMgr.newInstance(CmpProc.class, homeTreeViewPanel, _node);

        // These rules run after the parent rule, so an object of these types placed under a
        // CmpFolder node would get CmpProc instead.
        if (mo instanceof UdfRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(UdfRootProc.class, homeTreeViewPanel, _node);
        if (mo instanceof UdfLibrary)
            return (NodeProcessor) GuiPluginMgr.newInstance(UdfLibraryProc.class, homeTreeViewPanel, _node);
        if (mo instanceof MsRegRoot)
            return (NodeProcessor) GuiPluginMgr.newInstance(MsRegRootProc.class, homeTreeViewPanel, _node);

        // No rule matched. The caller receives null, the same result as for a node without an
        // object.
        return null;
    }
}
