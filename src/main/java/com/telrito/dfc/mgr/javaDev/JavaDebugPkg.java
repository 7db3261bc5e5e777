package com.telrito.dfc.mgr.javaDev;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * What a debug run of Java code needs where it runs: the project and code, the class path (local
 * runs) or the zipped binaries (remote runs), and classes compiled only for this run.
 */
public class JavaDebugPkg implements Serializable {
	private static final long serialVersionUID = 1L;

	JavaProjectMo projectMo;
	JavaCode code;
	boolean usePlugin = false;
	List<String> classPath = new ArrayList<String>();
	Map<String, byte[]> extClasses = new TreeMap<String, byte[]>();
	byte[] extJarBin;

	public JavaProjectMo getProjectMo() {
		return projectMo;
	}

	public void setProjectMo(JavaProjectMo projectMo) {
		this.projectMo = projectMo;
	}

	public JavaCode getCode() {
		return code;
	}

	public void setCode(JavaCode code) {
		this.code = code;
	}

	public boolean isUsePlugin() {
		return usePlugin;
	}

	public void setUsePlugin(boolean usePlugin) {
		this.usePlugin = usePlugin;
	}

	public List<String> getClassPath() {
		return classPath;
	}

	public void addClassPath(String path) {
		if (!classPath.contains(path))
			classPath.add(path);
	}

	public Map<String, byte[]> getExtClasses() {
		return extClasses;
	}

	public void addExtClasses(String className, byte[] clsByte) {
		extClasses.put(className, clsByte);
	}

	public byte[] getExtJarBin() {
		return extJarBin;
	}

	public void setExtJarBin(byte[] extJarBin) {
		this.extJarBin = extJarBin;
	}
}
