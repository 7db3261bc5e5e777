/*
 * Shows the data dependency graph for a root pool under one fixed key, so all such requests share
 * a single tab. A tab that is already open is redrawn with the new pools instead of being
 * replaced.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.gui.SvDataDependView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

/**
 * 数据依赖视图面板打开器
 */
public class SvDataDependViewOpener extends AbstractMoOpener {
    public static final String SV_DATA_DEPEND_VIEW = "_SV_DATA_DEPEND_VIEW_";
    public String _rootPoolRdn = null;
    public String _troublePoolRdn = null;// 可能为空

    /**
     * With this constructor the trouble pool stays null.
     */
    public SvDataDependViewOpener(String rootPoolRdn) {
        super(SV_DATA_DEPEND_VIEW);
        _rootPoolRdn = rootPoolRdn;
    }

    /**
     * The trouble source comes first and the root pool second, which is the reverse of how the
     * fields are declared.
     */
    public SvDataDependViewOpener(String troubleSourceRDN, String rootPoolRdn) {
        super(SV_DATA_DEPEND_VIEW);
        _rootPoolRdn = rootPoolRdn;
        _troublePoolRdn = troubleSourceRDN;
    }

    @Override
    public boolean isForceReopen() {
        return false;
    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        SvDataDependView view = (SvDataDependView) dockable;
        view.showDependent(_rootPoolRdn, _troublePoolRdn);// 刷新图
    }

    @Override
    public Dockable openNewEditor() throws Exception {
        // A new view gets the same root and trouble pools that openExistEditor passes to an
        // existing one.
        SvDataDependView view = GuiPluginMgr.newInstance(SvDataDependView.class);
        view.showDependent(_rootPoolRdn, _troublePoolRdn);
        return view;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open SV data depend view");
    }
}
