/*
 * Compares the client version with the server product version and, on mismatch, shows a message
 * ending with the server home page address; any error during the check is shown and ends the
 * process with exit code 1. downloadGui copies a URL's content in 1024-byte blocks to
 * dfc_client.zip in the working directory, creating a temporary folder first and deleting it in a
 * finally block.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

public class GuiVersionMgr {

	public static void checkVersion() {
		try {
			//检查版本
			String srvVersion = dfcutil.getDfcIntf().getProductVersion();

			String guiVersion = ReleaseInfoParser.getInstance().getServerVersion();

			if (ToolUtilities.isStringEqual(guiVersion, srvVersion, true)){
				return;
			}

			// The address is built from the backend host and the server's base.httpServerPort
			// setting.
			String sUrlHomePage="http://" + CNClientUtil.getBEHost()
					+ ":" + dfcutil.getDfcIntf().getServerConfig("base.httpServerPort");

			JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Client_Version_Unmatched")+sUrlHomePage);
			return ;
		} catch (Throwable err) {
			DetailErrorMsg.showError(null, err);
			// Exit happens only on an error; a version mismatch returns normally after the
			// message.
			System.exit(1);
		}
	}

	public static void downloadGui(URL urlFile) throws RemoteException,Exception {

		File tmpDownload=new File("../download_dfcgui_tmp");
		try {
			ToolUtilities.createFolder(tmpDownload.getAbsolutePath());

			InputStream fin = urlFile.openStream();
			urlFile.openConnection().getContentLength();

			FileOutputStream fout = new FileOutputStream(new File("dfc_client.zip"));

			int iBlockSize = 1024;
			while (true) {
				byte[] b = new byte[iBlockSize];
				// A read of zero or -1 ends the copy.
				int iRealLength = fin.read(b, 0, iBlockSize);
				if (iRealLength <= 0) {
					break;
				}

				fout.write(b, 0, iRealLength);
				System.out.println(b);
			}

			fin.close();
			fout.close();
		} finally {
			ToolUtilities.deleteFileFolder(tmpDownload);
		}
	}

}
