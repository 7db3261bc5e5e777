/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.model.definitions;

import javax.swing.text.StyledEditorKit;

public class DefinitionsEditorKit extends StyledEditorKit {
	private boolean autoWrapped = false;

	public void setAutoWrapped(boolean autoWrapped) {
		this.autoWrapped = autoWrapped;
	}

	public boolean isAutoWrapped() {
		return autoWrapped;
	}
}
