package ms.cmn.util;

import java.io.File;

/** A temporary file (or folder) deleted when closed: try (TempFile f = new TempFile(path)) {...}. */
public class TempFile implements AutoCloseable {
	private final File _file;

	public TempFile(String sPath) {
		_file = new File(sPath);
		if (_file.getAbsoluteFile().getParentFile() != null)
			_file.getAbsoluteFile().getParentFile().mkdirs();
	}

	public String getAbsolutePath() {
		return _file.getAbsolutePath();
	}

	public File getFile() {
		return _file;
	}

	public void close() {
		delete(_file);
	}

	private static void delete(File f) {
		File[] fs = f.listFiles();
		if (fs != null)
			for (File c : fs)
				delete(c);
		f.delete();
	}
}
