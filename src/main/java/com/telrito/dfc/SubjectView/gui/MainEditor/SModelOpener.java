/*
 * Opens an SModel tool tab for a file, keyed by the file's absolute path. VMO_File wraps a File as
 * model data: it gets a random ID, and its table and model fields both hold that path. The opener
 * builds its panel once per instance. Depending on the isOpen flag, it either loads the file into
 * the panel or only marks it as the current file.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.gui.model.tool.SModelToolView;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.MDBase;
import com.vlsolutions.swing.docking.Dockable;

import java.io.File;

/**
 * 打开面板
 */
public class SModelOpener extends AbstractMoOpener {
    public static final String SM = "_DFLOW_STASTIC_TABLE_VIEW_";

    /**
     * 虚拟一个文件对象数据放到MO池里
     */
    public static class VMO_File extends MDBase {
        File file;

        /**
         * The file must be non-null. Two wrappers for the same file get different random IDs but
         * the same path.
         */
        public VMO_File(File file) throws McValidationException {
            super("VMO_File");
            setID(ToolUtilities.allocRandomID());
            setDBAccessTable(file.getAbsolutePath());
            setModel(file.getAbsolutePath());
            this.file = file;
        }

        @Override
        public String toString() {
            return file.getAbsolutePath();
        }

        public File getFile() {
            return file;
        }

        public String getPath() {
            return file.getAbsolutePath();
        }
    }

    VMO_File _fileMo = null;
    /**
     * True loads the file's contents into the panel; false only sets it as the current file.
     */
    boolean _isOpen = true;

    /**
     * @param isOpen
     *            是否加载文件内容,否则只设置当前文件
     */
    public SModelOpener(VMO_File vFile, boolean isOpen) {
        // The tab key is the absolute path.
        super(vFile.getPath());
        _fileMo = vFile;
        _isOpen = isOpen;
    }

    @Override
    public boolean isForceReopen() {
        return false;
    }

    SModelToolView _panel = null;

    @Override
    public Dockable openNewEditor() throws Exception {
        // The panel is built only on the first call; later calls on the same opener return it
        // without loading the file again.
        if (_panel == null) {
            _panel = GuiPluginMgr.newInstance(SModelToolView.class);

            if (_isOpen)
                _panel.loadFile(_fileMo.getFile());
            else
                _panel.setCurrentFile(_fileMo.getFile());
        }

        return _panel;
    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        SModelToolView view = (SModelToolView) dockable;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open SModel File");
    }
}
