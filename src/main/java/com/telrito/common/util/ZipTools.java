package com.telrito.common.util;

import java.io.File;
import java.io.IOException;

/** Zips a folder into a file. */
public class ZipTools {

	/**
	 * @param sZipFile the zip file to write
	 * @param sDir the folder to zip
	 * @param sBase folder name the entries get in the zip ("" for none)
	 */
	public void compressDirZipFile(String sZipFile, String sDir, String sBase) throws IOException, InterruptedException {
		if (ToolUtilities.isStringEmpty(sBase)) {
			ZipUtils.zip(sDir, sZipFile, "UTF-8");
			return;
		}
		File tmp = new File(System.getProperty("java.io.tmpdir"), "zip_" + ToolUtilities.allocRandomID());
		try {
			ToolUtilities.copyFile(sDir, new File(tmp, sBase).getPath(), false);
			ZipUtils.zip(tmp.getPath(), sZipFile, "UTF-8");
		} finally {
			ToolUtilities.deleteFileFolder(tmp);
		}
	}
}
