/*
 * A lazily created singleton for the client-upgrade entry point. It compares a client's version
 * with the server's release version and tells the client where the client archive lives, by
 * relative path, by URL and by byte size.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.GuiEntry.AbstractGuiEntryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;

import java.io.File;
import java.rmi.RemoteException;

public class GuiEntryImpl extends AbstractGuiEntryImpl {

    private static final long serialVersionUID = -516220564685144293L;
    protected static GuiEntryImpl _instance = null;

    /**
     * Locks the class so two first callers can't build two instances; a RemoteException from the
     * constructor comes out unchecked.
     */
    public synchronized static GuiEntryImpl getIntance() {
        if (_instance == null)
            try {
                _instance = new GuiEntryImpl();
            } catch (RemoteException exp) {
                throw new RuntimeException(exp);
            }
        return _instance;
    }

    protected GuiEntryImpl() throws RemoteException {
        super();

    }

    /**
     * 检查客户端版本是否需要更新
     */
    public boolean checkNeedUpgrad(String guiVersion) {
        // Any mismatch means an upgrade is needed, whether the client is older or newer.
        return !ToolUtilities.isStringEqual(ReleaseInfoParser.getInstance().getServerVersion(), guiVersion);
    }

    public String getFileName() {
        return "jsp/download/dfc_client.zip";
    }


    public String getWebUrl(String sIP) {
        return "http://" + sIP + ":" + MppContext.getHttpPort() + "/jsp/download/dfc_client.zip";
    }


    /**
     * The relative path is resolved against the working directory; File.length gives 0 when the
     * file is missing.
     */
    public long getFileLength() {
        return new File("jsp/download/dfc_client.zip").length();
    }

}
