/*
 * Captures a file's name, absolute path, length, modification time and read/write access once in
 * the constructor, so the getters report the file as it was at that moment, not as it is now.
 */
package com.project.gui.common;

import java.io.File;
import java.io.Serializable;

/**
 * What a file list shows of a file: name, full path, size, modification time and access.
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String _fileName;
	protected String _fileFullPath;
	protected long _size;
	protected long _lastModify;
	protected boolean _canRead;
	protected boolean _canWrite;

	/**
	 * For a file that does not exist, File reports length and modification time as 0 and both
	 * access checks as false.
	 */
	public FileInfo(File fl) {
		_fileName = fl.getName();
		_fileFullPath = fl.getAbsolutePath();
		_size = fl.length();
		_lastModify = fl.lastModified();
		_canRead = fl.canRead();
		_canWrite = fl.canWrite();
	}

	public String getFileName() {
		return _fileName;
	}

	public String getFileFullPath() {
		return _fileFullPath;
	}

	public long getSize() {
		return _size;
	}

	public long getLastModify() {
		return _lastModify;
	}

	public boolean canRead() {
		return _canRead;
	}

	public boolean canWrite() {
		return _canWrite;
	}

	@Override
	public String toString() {
		return _fileName;
	}
}
