package com.telrito.dfc.mgr.entity;

/**
 * A file entity: the file name (a rule that may hold variables) and the field separator.
 */
public class FileEntity extends MdaEntity implements Cloneable {
	private static final long serialVersionUID = 1L;

	String _fileName = null;
	String _fileSeparator = null;

	public FileEntity() {
	}

	public FileEntity(String fileName) {
		_fileName = fileName;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public String getFileSeparator() {
		return _fileSeparator;
	}

	public void setFileSeparator(String fileSeparator) {
		_fileSeparator = fileSeparator;
	}
}
