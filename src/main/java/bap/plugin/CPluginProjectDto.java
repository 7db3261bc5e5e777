/*
 * Serializable result of a plugin export, holding the plugin's name and its rdn text; both stay
 * null until set, and neither is checked.
 */
package bap.plugin;

import java.io.Serializable;

/** The plugin made from an exported project. */
public class CPluginProjectDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String rdn;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRdn() {
		return rdn;
	}

	public void setRdn(String rdn) {
		this.rdn = rdn;
	}
}
