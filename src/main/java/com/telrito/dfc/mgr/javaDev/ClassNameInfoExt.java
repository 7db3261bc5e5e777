/*
 * Extends the shared class-name record with a project name and a code RDN, both defaulting to the
 * empty string. Two factory methods build it: one from a JavaCode (main class, full class name,
 * file path and RDN), the other by copying an existing ClassNameInfo and tagging it with a
 * project.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.javac.ClassNameInfo;

public class ClassNameInfoExt extends ClassNameInfo
{

	public ClassNameInfoExt(ClassNameInfo clazz)
	{
		// Copies the names, the path and the interface flag; projectName and codeRDN keep their
		// empty defaults.
		this(clazz.getClassSimpleName(), clazz.getClassFullName(), clazz.getSrcPath());
		this.setInterface(clazz.isInterface());
	}

	public ClassNameInfoExt(String classSimpleName, String classFullName, String srcPath)
	{
		super(classSimpleName, classFullName, srcPath);
	}

	public ClassNameInfoExt(String classSimpleName, String classFullName, String srcPath, String projectName)
	{
		super(classSimpleName, classFullName, srcPath);
		this.projectName = projectName;
	}

	public String projectName = "";
	public String codeRDN = "";

	public String getProjectName()
	{
		return projectName;
	}

	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	public String getCodeRDN()
	{
		return codeRDN;
	}

	public void setCodeRDN(String codeRDN)
	{
		this.codeRDN = codeRDN;
	}
	
	@Override
	public String toString()
	{
		// Example: simple name Foo, full name a.b.Foo and project P give "Foo - a.b.Foo - P".
		return classSimpleName+" - "+classFullName+" - "+projectName;
	}

	public static ClassNameInfoExt convert(JavaCode code, String projectName)
	{
		ClassNameInfoExt info = new ClassNameInfoExt(code.getMainClass(), code.getFullClassName(), code.getFilePath(),
				projectName);
		info.setCodeRDN(code.getRDN());
		return info;
	}
	
	public static ClassNameInfoExt convert(ClassNameInfo orgInfo, String projectName)
	{
		ClassNameInfoExt info = new ClassNameInfoExt(orgInfo);
		info.setProjectName(projectName);
		return info;
	}
}
