/*
 * Serializable holder of one jar of an exported project, holding its name and raw file bytes; the
 * array reference is stored and returned exactly as passed.
 */
package bap.plugin;

import java.io.Serializable;

/** One jar of an exported plugin project. */
public class CPluginJarDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private byte[] fileBin;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getFileBin() {
		return fileBin;
	}

	public void setFileBin(byte[] fileBin) {
		this.fileBin = fileBin;
	}
}
