package com.telrito.common.util.javac;

import java.io.Serializable;

/** A class found on a class path: simple and full name, where it was found, interface or not. */
public class ClassNameInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String classSimpleName;
	protected String classFullName;
	protected String srcPath;
	protected boolean isInterface = false;

	public ClassNameInfo(String classSimpleName, String classFullName, String srcPath) {
		this.classSimpleName = classSimpleName;
		this.classFullName = classFullName;
		this.srcPath = srcPath;
	}

	public String getClassSimpleName() {
		return classSimpleName;
	}

	public String getClassFullName() {
		return classFullName;
	}

	/** The jar, folder or runtime image the class was found in. */
	public String getSrcPath() {
		return srcPath;
	}

	public boolean isInterface() {
		return isInterface;
	}

	public void setInterface(boolean isInterface) {
		this.isInterface = isInterface;
	}

	public String toString() {
		return classSimpleName + " - " + classFullName;
	}
}
