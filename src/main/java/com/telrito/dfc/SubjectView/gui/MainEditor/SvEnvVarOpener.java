/*
 * Opens the editor for one environment variable of a subject, keyed by the variable's RDN. The
 * subject is handed to the plugin manager when the view is created, and a new view is built on
 * each call.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.gui.SvEnvVarEditView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.env.EnvVariable;

/**
 * 打开面板
 */
public class SvEnvVarOpener extends AbstractMoOpener {
    String _funcKey = null;
    EnvVariable _var = null;
    SVSubject _subject =null;

    public SvEnvVarOpener(EnvVariable var,SVSubject subject) {
        // The variable must be non-null, since its RDN is read for the key.
        super(var.getRDN());
        _var = var;
        _subject=subject;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        SvEnvVarEditView edito = GuiPluginMgr.newInstance(SvEnvVarEditView.class,_subject);
        edito.showData(_var);
        // When the base opener asks for it, the editor is marked modified right after the data is
        // shown.
        if (isForceModifiedAfterOpen())
            edito.OnModified(true);
        return edito;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Environment Variable Editor");
    }
}
