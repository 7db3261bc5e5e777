package com.project.gui.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import com.telrito.dfc.gui.ResourceMgr.LoadingWidget;
import com.telrito.lc.LcTool;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The licence tool and the loading widget start from their main methods and show their windows. */
public class ToolWindowsTest {

	static Frame showingFrame(Class<?> cls) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && (cls.isInstance(f) || containsA(f, cls))) {
				return f;
			}
		}
		return null;
	}

	static boolean containsA(java.awt.Container c, Class<?> cls) {
		for (java.awt.Component x : c.getComponents()) {
			if (cls.isInstance(x) || (x instanceof java.awt.Container && containsA((java.awt.Container) x, cls))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void licenceToolAndLoadingWidgetShowTheirWindows() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			LcTool.main(new String[0]);
			LoadingWidget.main(new String[0]);
		});
		Frame lc = showingFrame(LcTool.class);
		Frame lw = showingFrame(LoadingWidget.class);
		assertNotNull(lc);
		assertNotNull(lw);
		lc.dispose();
		lw.dispose();
	}
}
