/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui;

import dr.rice.cs.drjava.model.definitions.DefinitionsEditorKit;

/** Holds the editor kit code panes take by default. */
public class DefinitionsPane {
	private static DefinitionsEditorKit editorKit = new DefinitionsEditorKit();

	public static void setEditorKit(DefinitionsEditorKit kit) {
		editorKit = kit;
	}

	public static DefinitionsEditorKit getEditorKit() {
		return editorKit;
	}
}
