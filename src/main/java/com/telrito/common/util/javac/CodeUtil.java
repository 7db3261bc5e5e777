package com.telrito.common.util.javac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans class paths for the names of their classes (top-level ones, by simple name), for class
 * search and code completion. Entries are jars, class folders, or the runtime image of the JDK
 * ({@link #getJDKClassPath}).
 */
public class CodeUtil {
	private static volatile boolean _enable = true;
	private static CodeUtil _instance;

	private Map<String, List<ClassNameInfo>> _allClasses;

	/** Class names found, by simple name. */
	public static class BasiceClassInfoLoader {
		public Map<String, List<ClassNameInfo>> _mapClasses = new TreeMap<>();

		public Map<String, List<ClassNameInfo>> getClassMap() {
			return _mapClasses;
		}

		synchronized void add(String fullName, String srcPath, boolean isInterface) {
			String simple = LvJavac.getSimpleName(fullName);
			ClassNameInfo info = new ClassNameInfo(simple, fullName, srcPath);
			info.setInterface(isInterface);
			_mapClasses.computeIfAbsent(simple, k -> new ArrayList<>()).add(info);
		}

		/** Adds the classes of the jars and folders of the loader (its own, not its basic loader's). */
		public void parseClassLoader(LvClassLoader loader) {
			for (URL u : loader.getURLs()) {
				try {
					ananyseClass(new File(u.toURI()).getAbsolutePath(), this);
				} catch (Exception err) {
					// not a local file
				}
			}
		}
	}

	public static synchronized CodeUtil getInstance() {
		if (_instance == null)
			_instance = new CodeUtil();
		return _instance;
	}

	/** Off (e.g. on agents): no class path is scanned and the class map stays empty. */
	public static void setEnable(boolean enable) {
		_enable = enable;
	}

	/** The classes of the JDK and of the application's class path, scanned once. */
	public synchronized Map<String, List<ClassNameInfo>> getAllClassMap() {
		if (_allClasses == null) {
			BasiceClassInfoLoader info = new BasiceClassInfoLoader();
			if (_enable) {
				ananyseClass(getJDKClassPath(null), info);
				ananyseClass(System.getProperty("java.class.path"), info);
			}
			_allClasses = info._mapClasses;
		}
		return _allClasses;
	}

	/** The class path of the JDK at {@code javaHome} (null: the running one): its runtime image or rt.jar. */
	public static String getJDKClassPath(String javaHome) {
		File home = new File(javaHome == null ? System.getProperty("java.home") : javaHome);
		File modules = new File(home, "lib/modules");
		return modules.isFile() ? modules.getAbsolutePath() : new File(home, "lib/rt.jar").getAbsolutePath();
	}

	/** Adds the classes of every entry of the class path (separated by the path separator) to the loader. */
	public static void ananyseClass(String classPath, BasiceClassInfoLoader loader) {
		if (classPath == null)
			return;
		for (String p : classPath.split(File.pathSeparator)) {
			File f = new File(p);
			try {
				if (f.isDirectory())
					scanFolder(f.toPath(), f.toPath(), f.getAbsolutePath(), loader);
				else if (f.isFile() && f.getName().equals("modules"))
					scanRuntimeImage(f.getAbsolutePath(), loader);
				else if (f.isFile())
					scanJar(f, loader);
			} catch (IOException err) {
				// unreadable entry: skipped
			}
		}
	}

	private static boolean isTopClass(String path) {
		return path.endsWith(".class") && path.indexOf('$') < 0 && !path.endsWith("module-info.class") && !path.endsWith("package-info.class");
	}

	private static String toClassName(String path) {
		return path.substring(0, path.length() - 6).replace('/', '.').replace('\\', '.');
	}

	private static void scanJar(File jar, BasiceClassInfoLoader loader) throws IOException {
		try (ZipFile zip = new ZipFile(jar)) {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				String name = e.getName();
				if (name.startsWith("META-INF/") || !isTopClass(name))
					continue;
				try (InputStream in = zip.getInputStream(e)) {
					loader.add(toClassName(name), jar.getAbsolutePath(), isInterface(in));
				}
			}
		}
	}

	private static void scanFolder(Path root, Path dir, String src, BasiceClassInfoLoader loader) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String rel = root.relativize(p).toString().replace('\\', '/');
				if (!Files.isRegularFile(p) || !isTopClass(rel))
					continue;
				try (InputStream in = Files.newInputStream(p)) {
					loader.add(toClassName(rel), src, isInterface(in));
				}
			}
		}
	}

	/** The classes of the running JDK's runtime image (module name prefix dropped). */
	private static void scanRuntimeImage(String src, BasiceClassInfoLoader loader) throws IOException {
		FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
		try (Stream<Path> mods = Files.list(jrt.getPath("/modules"))) {
			for (Path mod : (Iterable<Path>) mods::iterator)
				scanFolder(mod, mod, src, loader);
		}
	}

	/** Reads the access flags after the constant pool of a class file. */
	static boolean isInterface(InputStream in) throws IOException {
		java.io.DataInputStream d = new java.io.DataInputStream(in);
		d.skipNBytes(8);
		int cpCount = d.readUnsignedShort();
		for (int i = 1; i < cpCount; i++) {
			int tag = d.readUnsignedByte();
			switch (tag) {
			case 1:
				d.skipNBytes(d.readUnsignedShort());
				break;
			case 5:
			case 6:
				d.skipNBytes(8);
				i++;
				break;
			case 7: case 8: case 16: case 19: case 20:
				d.skipNBytes(2);
				break;
			case 15:
				d.skipNBytes(3);
				break;
			default:
				d.skipNBytes(4);
			}
		}
		return (d.readUnsignedShort() & 0x0200) != 0;
	}
}
