package com.telrito.dfc.gui.javaDev;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The new client of JavaGuiDebuggerTest, started by JavaGuiDebugger.startDebugClient in the debug
 * folder: when the file "go" appears it runs the main of the class it names from the project jars
 * in lib_plugin_ext, as a user does in the new client.
 */
public class DebugClientMain {

	public static void main(String[] args) throws Exception {
		File go = new File("go");
		for (int i = 0; i < 1200 && !go.isFile(); i++)
			Thread.sleep(100);
		List<URL> jars = new ArrayList<URL>();
		for (File f : new File("lib_plugin_ext").listFiles())
			if (f.getName().endsWith(".jar"))
				jars.add(f.toURI().toURL());
		try (URLClassLoader cl = new URLClassLoader(jars.toArray(new URL[0]))) {
			cl.loadClass(Files.readString(go.toPath()).trim()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}
	}
}
