/*
 * Creates a uniquely named TEMP_ folder in the current directory when constructed and keeps it as
 * a File; the constructor declares IOException.
 */
package com.telrito.dfc.mgr.importExport;

import com.telrito.common.util.ToolUtilities;

import java.io.File;
import java.io.IOException;

public class RcvTempFolder {

    /**
     * 临时目录
     */
    File _tempFolder;

    /**
     * 构造器 创建一个temp目录并且记录下来;
     */
    public RcvTempFolder() throws IOException {
        String path = ToolUtilities.getCurrentDirectory() + "/" + "TEMP_" + ToolUtilities.allocRandomID() + "/";
        ToolUtilities.createFolder(path);
        _tempFolder = new File(path);
    }

}
