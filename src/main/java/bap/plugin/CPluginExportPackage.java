/*
 * Serializable carrier for a project exported as a plugin, holding its name and its list of jars;
 * both are set and read through plain accessors with no checks, and the list stays null until set.
 */
package bap.plugin;

import java.io.Serializable;
import java.util.List;

/** A project exported as a plugin: its name and jars. */
public class CPluginExportPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String projectName;

	private List<CPluginJarDto> lstJars;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<CPluginJarDto> getLstJars() {
		return lstJars;
	}

	public void setLstJars(List<CPluginJarDto> lstJars) {
		this.lstJars = lstJars;
	}
}
