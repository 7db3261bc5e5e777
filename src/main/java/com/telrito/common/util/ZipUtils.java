package com.telrito.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zips a folder (or a file) and unzips an archive into a folder. */
public class ZipUtils {

	/**
	 * Zips the folder's content (or the file) into the zip file.
	 * @param sEncoding encoding of the entry names (null: UTF-8)
	 */
	public static void zip(String sSrc, String sZipFile, String sEncoding) {
		File src = new File(sSrc);
		File zip = new File(sZipFile);
		if (zip.getAbsoluteFile().getParentFile() != null)
			zip.getAbsoluteFile().getParentFile().mkdirs();
		Charset cs = Charset.forName(sEncoding == null ? "UTF-8" : sEncoding);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), cs)) {
			if (src.isDirectory()) {
				File[] fs = src.listFiles();
				if (fs != null)
					for (File f : fs)
						add(out, f, f.getName(), zip);
			} else {
				add(out, src, src.getName(), zip);
			}
		} catch (IOException e) {
			// no broken zip is left for a later caller to take as done
			zip.delete();
			ToolUtilities.throwRuntimeException(e);
		}
	}

	private static void add(ZipOutputStream out, File f, String name, File zip) throws IOException {
		if (f.getAbsoluteFile().equals(zip.getAbsoluteFile()))
			return;
		if (f.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] fs = f.listFiles();
			if (fs != null)
				for (File c : fs)
					add(out, c, name + "/" + c.getName(), zip);
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(f.toPath(), out);
			out.closeEntry();
		}
	}

	/** Extracts the zip file into the folder. */
	public static void unzip(String sZipFile, String sDstFolder) {
		try {
			unzip(new File(sZipFile), new File(sDstFolder));
		} catch (IOException e) {
			ToolUtilities.throwRuntimeException(e);
		}
	}

	private static void unzip(File zip, File dst) throws IOException {
		dst.mkdirs();
		String root = dst.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				File f = new File(dst, e.getName());
				if (!f.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside the folder : " + e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(f)) {
						copy(in, out);
					}
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
