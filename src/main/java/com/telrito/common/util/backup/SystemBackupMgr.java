/*
 * Copies every file under the working directory's conf folder into one zip in a given folder, and
 * writes them back from it. doExport gathers the tree with collect and stores each file under its
 * path relative to conf. doImport recreates those entries under conf. Both check for cancellation
 * before each entry and report progress through the progress helper.
 */
package com.telrito.common.util.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;

/**
 * Backs up the system's own files (the settings folder {@link #SYSTEM_FOLDER} of the working
 * directory) as one zip in a dump folder, and restores them from it.
 */
public class SystemBackupMgr {
	public static final String SYSTEM_FOLDER = "conf";

	public static String getZipName() {
		return "SystemBackup.zip";
	}

	/** Zips the system folder into {@code folder}/{@link #getZipName()}. */
	public static void doExport(SrvProgressImpl prog, String folder) throws IOException {
		File src = new File(SYSTEM_FOLDER).getAbsoluteFile();
		List<File> files = new ArrayList<>();
		collect(src, files);
		new File(folder).mkdirs();
		// The maximum is the file count plus one, while the loop reports only steps 1 to n.
		ProgressCtrlUtil.setMaximum(prog, files.size() + 1);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, getZipName())))) {
			int i = 0;
			for (File f : files) {
				ProgressCtrlUtil.assertCancel(prog);
				// Backslashes become slashes, so conf\db\app.xml is stored as db/app.xml on any
				// platform.
				String name = src.toPath().relativize(f.toPath()).toString().replace('\\', '/');
				ProgressCtrlUtil.sendProcess(prog, ++i, "Export " + name, true);
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	/** Unzips {@code folder}/{@link #getZipName()} over the system folder. */
	public static void doImport(SrvProgressImpl prog, String folder) throws IOException {
		File dst = new File(SYSTEM_FOLDER).getAbsoluteFile();
		try (InputStream in = new FileInputStream(new File(folder, getZipName())); ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry e;
			while ((e = zip.getNextEntry()) != null) {
				ProgressCtrlUtil.assertCancel(prog);
				File f = new File(dst, e.getName()).getCanonicalFile();
				// Both paths are canonical, so an entry such as ../x resolves outside conf and
				// aborts the import with an IOException instead of being written.
				if (!f.toPath().startsWith(dst.getCanonicalFile().toPath()))
					throw new IOException("Entry outside the system folder : " + e.getName());
				ProgressCtrlUtil.setMessage(prog, "Import " + e.getName(), true);
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parents are created here because export writes only file entries, never
				// directory entries.
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					zip.transferTo(out);
				}
			}
		}
	}

	private static void collect(File f, List<File> out) {
		File[] fs = f.listFiles();
		// listFiles gives null for a missing or unreadable folder, so a missing conf produces an
		// empty zip.
		if (fs == null)
			return;
		for (File c : fs) {
			if (c.isDirectory())
				collect(c, out);
			else
				out.add(c);
		}
	}
}
