package com.mxgraph.swing.examples;

import org.w3c.dom.Document;

import com.mxgraph.io.mxCodec;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxStylesheet;

/**
 * Home of the editors' shared stylesheet, the classpath resource {@value #STYLE_RESOURCE}.
 */
public final class FreeGraphEditor {
	public static final String STYLE_RESOURCE = "/graph-defult-style.xml";

	private FreeGraphEditor() {
	}

	/** Adds the shared styles to the stylesheet. */
	public static void loadStyle(mxStylesheet stylesheet) {
		Document doc = mxUtils.loadDocument(FreeGraphEditor.class.getResource(STYLE_RESOURCE).toString());
		new mxCodec().decode(doc.getDocumentElement(), stylesheet);
	}
}
