/*
 * Opens the variable table for one environment of a subject, keyed by the environment's RDN. Each
 * environment therefore gets its own tab, and each call builds a new view.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.gui.SvEnvVarTableView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;

/**
 * 打开环境变量表格面板
 */
public class SvEnvVarTableOpener extends AbstractMoOpener {

    SVSubject _subject = null;

    SVEnvMo _env = null;

    public SvEnvVarTableOpener(SVSubject subject, SVEnvMo env) {
        // The environment must be non-null, since its RDN becomes the tab key.
        super(env.getRDN());
        _subject = subject;
        _env = env;
    }

    public boolean isCreate() {
        return false;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        SvEnvVarTableView edito = GuiPluginMgr.newInstance(SvEnvVarTableView.class);
        // The view receives both the subject and the environment whose variables it lists.
        edito.showEnvVarList(_subject, _env);
        return edito;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Variable Table");
    }
}
