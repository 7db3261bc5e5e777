package com.telrito.common.util.javac;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.Compiler;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ImportReference;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;

/**
 * Compiles Java source held in memory with the ecj compiler. Referenced classes come from the
 * class loader set (by default the application's own, so generated code can use the
 * application's classes). The result holds, per compilation unit, the class files and the
 * problems; the compiler keeps the resolved syntax tree of each unit.
 */
public class LvJavac {
	private ClassLoader _loader;
	private final List<CompilationUnitDeclaration> _units = new ArrayList<>();
	private LvCompileResult _lastResult;

	/** The outcome of one compile: the results by unit file name, in compile order. */
	public static class LvCompileResult {
		private final Map<String, CompilationResult> _results = new LinkedHashMap<>();
		private LvJavac _javac;

		LvCompileResult(LvJavac javac) {
			_javac = javac;
		}

		public LvJavac getLvJavac() {
			return _javac;
		}

		/** Results keyed by the unit's file name (as given to the CompilationUnit). */
		public Map<String, CompilationResult> getResults() {
			return _results;
		}

		/** The result of the first unit. */
		public CompilationResult getOneResult() {
			return _results.isEmpty() ? null : _results.values().iterator().next();
		}

		/** Errors and warnings of all units. */
		public List<CategorizedProblem> getAllProblems() {
			List<CategorizedProblem> lst = new ArrayList<>();
			for (CompilationResult rs : _results.values()) {
				CategorizedProblem[] probs = rs.getAllProblems();
				if (probs != null)
					for (CategorizedProblem p : probs)
						lst.add(p);
			}
			return lst;
		}

		/** Drops the compiler's lookup structures still referenced by the syntax trees. */
		public void clearImportRealtion() {
			for (CompilationUnitDeclaration unit : _javac._units)
				unit.scope = null;
		}
	}

	public void setClassLoader(ClassLoader loader) {
		_loader = loader;
	}

	public void setLvClassLoader(LvClassLoader loader) {
		_loader = loader;
	}

	/** The class loader set, when it is an LvClassLoader. */
	public LvClassLoader getClassLoader() {
		return _loader instanceof LvClassLoader ? (LvClassLoader) _loader : null;
	}

	private ClassLoader loader() {
		return _loader != null ? _loader : LvJavac.class.getClassLoader();
	}

	public LvCompileResult compile(List<? extends ICompilationUnit> units) throws IOException {
		return compile(units.toArray(new ICompilationUnit[0]));
	}

	public LvCompileResult compile(ICompilationUnit[] units) throws IOException {
		LvCompileResult rs = new LvCompileResult(this);
		Map<Integer, CompilationUnitDeclaration> decls = new TreeMap<>();
		Map<String, String> opts = new HashMap<>();
		opts.put(CompilerOptions.OPTION_Compliance, CompilerOptions.VERSION_17);
		opts.put(CompilerOptions.OPTION_Source, CompilerOptions.VERSION_17);
		opts.put(CompilerOptions.OPTION_TargetPlatform, CompilerOptions.VERSION_17);
		opts.put(CompilerOptions.OPTION_Encoding, "UTF-8");
		opts.put(CompilerOptions.OPTION_LineNumberAttribute, CompilerOptions.GENERATE);
		opts.put(CompilerOptions.OPTION_SourceFileAttribute, CompilerOptions.GENERATE);
		opts.put(CompilerOptions.OPTION_LocalVariableAttribute, CompilerOptions.GENERATE);
		Compiler compiler = new Compiler(new LoaderEnvironment(loader(), units), DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				new CompilerOptions(opts), result -> rs._results.put(new String(result.getFileName()), result),
				new DefaultProblemFactory(Locale.getDefault())) {
			@Override
			public void process(CompilationUnitDeclaration unit, int i) {
				super.process(unit, i);
				synchronized (decls) {
					decls.put(i, unit);
				}
			}

			@Override
			public boolean shouldCleanup(int index) {
				return false;
			}
		};
		compiler.useSingleThread = true;
		for (ICompilationUnit u : units)
			if (u instanceof CompilationUnit && !new String(u.getFileName()).endsWith(".java"))
				((CompilationUnit) u).mainTypeName = null; // a label such as "temp": the public type need not match it
		compiler.compile(units);
		_units.clear();
		_units.addAll(decls.values());
		_lastResult = rs;
		return rs;
	}

	/** A new loader (over the loader set) holding every class compiled, tagged with the source key. */
	public LvClassLoader createClassLoader(String srcKey, boolean includeAll) {
		LvClassLoader ret = new LvClassLoader(loader());
		if (_lastResult != null)
			for (CompilationResult rs : _lastResult._results.values())
				for (ClassFile cf : rs.getClassFiles())
					ret.addClassByte(compoundChar2String(cf.getCompoundName(), "."), saveClassFile(cf, srcKey));
		return ret;
	}

	/** The syntax trees of the units compiled last. */
	public List<CompilationUnitDeclaration> getCompilationUnits() {
		return _units;
	}

	public CompilationUnitDeclaration getOneCompilationUnit() {
		return _units.isEmpty() ? null : _units.get(0);
	}

	/** The package of the first unit ("" for the default package). */
	public String getPackageName() {
		CompilationUnitDeclaration u = getOneCompilationUnit();
		return u == null || u.currentPackage == null ? "" : compoundChar2String(u.currentPackage.getImportName(), ".");
	}

	/** The main type of the first unit: its first public top-level type, else its first type. */
	public String getMainClassName() {
		CompilationUnitDeclaration u = getOneCompilationUnit();
		if (u == null || u.types == null || u.types.length == 0)
			return null;
		for (TypeDeclaration t : u.types)
			if ((t.modifiers & Modifier.PUBLIC) != 0)
				return new String(t.name);
		return new String(u.types[0].name);
	}

	public ImportReference[] getImports() {
		CompilationUnitDeclaration u = getOneCompilationUnit();
		return u == null ? null : u.imports;
	}

	// ---------------------------------------------------------------- static helpers

	public static String compoundChar2String(char[][] names, String sep) {
		return names == null ? "" : new String(CharOperation.concatWith(names, sep.charAt(0)));
	}

	/** "a.b.C" : "C". */
	public static String getClassNameFromFull(String fullClass) {
		return fullClass == null ? null : fullClass.substring(fullClass.lastIndexOf('.') + 1);
	}

	public static String getSimpleName(String fullClass) {
		return getClassNameFromFull(fullClass);
	}

	/** "a.b.C" : "a.b"; "" without a package. */
	public static String getPackageFromFullClass(String fullClass) {
		int i = fullClass == null ? -1 : fullClass.lastIndexOf('.');
		return i < 0 ? "" : fullClass.substring(0, i);
	}

	public static String getFullClassName(String pkg, String cls) {
		return pkg == null || pkg.isEmpty() ? cls : pkg + "." + cls;
	}

	/** "a.b.C$Inner$1" : "a.b.C". */
	public static String getMainClassName(String className) {
		int i = className == null ? -1 : className.indexOf('$');
		return i < 0 ? className : className.substring(0, i);
	}

	/** "/com/x/A.java" : "com.x.A". */
	public static String getMainClassFromFileName(String path) {
		String s = path.replace('\\', '/');
		while (s.startsWith("/"))
			s = s.substring(1);
		if (s.toLowerCase().endsWith(".java"))
			s = s.substring(0, s.length() - 5);
		return s.replace('/', '.');
	}

	/** The full name of the main type the code declares. */
	public static String getFullClassNameByCompile(char[] code) throws IOException {
		LvJavac c = new LvJavac();
		c.compile(new ICompilationUnit[] { new CompilationUnit(code, "temp", "UTF-8") });
		return getFullClassName(c.getPackageName(), c.getMainClassName());
	}

	public static boolean isMemberStatic(Method m) {
		return Modifier.isStatic(m.getModifiers());
	}

	/**
	 * The word before the last '.' of the text ending at {@code pos}: for "t.col" the "t"; ""
	 * when there is none. Spaces around the dot are skipped when {@code skipSpace}; with
	 * {@code allowDotInWord} the word may itself hold dots ("s.t.col" gives "s.t").
	 */
	public static String getPrevPrevWord(char[] code, int pos, boolean skipSpace, boolean allowDotInWord) {
		int i = Math.min(pos, code.length) - 1;
		while (i >= 0 && Character.isJavaIdentifierPart(code[i]))
			i--;
		while (skipSpace && i >= 0 && Character.isWhitespace(code[i]))
			i--;
		if (i < 0 || code[i] != '.')
			return "";
		i--;
		while (skipSpace && i >= 0 && Character.isWhitespace(code[i]))
			i--;
		int end = i + 1;
		while (i >= 0 && (Character.isJavaIdentifierPart(code[i]) || (allowDotInWord && code[i] == '.')))
			i--;
		return new String(code, i + 1, end - i - 1);
	}

	/**
	 * The bytes of a class file; with a source key, the key is stored as the class's
	 * SourceDebugExtension, which the debugger reads back ({@code LvJavad.getDebugExtensionInfo}).
	 */
	public static byte[] saveClassFile(ClassFile cf, String srcKey) {
		byte[] b = cf.getBytes();
		return srcKey == null ? b : ClassFileAttr.addSourceDebugExtension(b, srcKey);
	}

	/** Finds referenced types as class files through a class loader. */
	static class LoaderEnvironment implements INameEnvironment {
		private final ClassLoader _cl;
		/** Simple names of the types being compiled: such a name is not taken for a package. */
		private final java.util.Set<String> _unitTypes = new java.util.HashSet<>();

		LoaderEnvironment(ClassLoader cl, ICompilationUnit[] units) {
			_cl = cl;
			for (ICompilationUnit u : units)
				if (u.getMainTypeName() != null)
					_unitTypes.add(new String(u.getMainTypeName()));
		}

		private byte[] bytes(String className) {
			if (_cl instanceof LvClassLoader)
				return ((LvClassLoader) _cl).getClassBytes(className);
			try (InputStream in = _cl.getResourceAsStream(className.replace('.', '/') + ".class")) {
				return in == null ? null : in.readAllBytes();
			} catch (IOException err) {
				return null;
			}
		}

		private NameEnvironmentAnswer find(String className) {
			byte[] b = bytes(className);
			if (b == null)
				return null;
			try {
				return new NameEnvironmentAnswer(new ClassFileReader(b, (className.replace('.', '/') + ".class").toCharArray(), true), null);
			} catch (Exception err) {
				return null;
			}
		}

		public NameEnvironmentAnswer findType(char[][] compoundTypeName) {
			return find(new String(CharOperation.concatWith(compoundTypeName, '.')));
		}

		public NameEnvironmentAnswer findType(char[] typeName, char[][] packageName) {
			return find(new String(CharOperation.concatWith(packageName, typeName, '.')));
		}

		public boolean isPackage(char[][] parentPackageName, char[] packageName) {
			String name = new String(CharOperation.concatWith(parentPackageName, packageName, '.'));
			if (bytes(name) != null)
				return false;
			return Character.isLowerCase(packageName[0]) && !_unitTypes.contains(new String(packageName)) || _cl.getResource(name.replace('.', '/') + "/") != null;
		}

		public void cleanup() {
		}
	}

	/** Adds an attribute to class file bytes. */
	static class ClassFileAttr {
		static byte[] addSourceDebugExtension(byte[] cls, String value) {
			java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(cls);
			in.position(8);
			int cpCount = in.getShort() & 0xFFFF;
			for (int i = 1; i < cpCount; i++) {
				int tag = in.get();
				switch (tag) {
				case 1:
					int len = in.getShort() & 0xFFFF;
					in.position(in.position() + len);
					break;
				case 5:
				case 6:
					in.position(in.position() + 8);
					i++;
					break;
				case 7: case 8: case 16: case 19: case 20:
					in.position(in.position() + 2);
					break;
				case 15:
					in.position(in.position() + 3);
					break;
				default: // 3, 4, 9, 10, 11, 12, 17, 18
					in.position(in.position() + 4);
				}
			}
			int cpEnd = in.position();
			in.position(in.position() + 6);
			int ifaces = in.getShort() & 0xFFFF;
			in.position(in.position() + 2 * ifaces);
			for (int m = 0; m < 2; m++) { // fields, methods
				int n = in.getShort() & 0xFFFF;
				for (int i = 0; i < n; i++) {
					in.position(in.position() + 6);
					skipAttributes(in);
				}
			}
			int attrPos = in.position();
			int attrCount = in.getShort() & 0xFFFF;
			byte[] name = "SourceDebugExtension".getBytes(StandardCharsets.UTF_8);
			byte[] val = value.getBytes(StandardCharsets.UTF_8);
			java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(cls.length + 3 + name.length + 6 + val.length);
			out.put(cls, 0, 8).putShort((short) (cpCount + 1)).put(cls, 10, cpEnd - 10);
			out.put((byte) 1).putShort((short) name.length).put(name);
			out.put(cls, cpEnd, attrPos - cpEnd).putShort((short) (attrCount + 1));
			out.put(cls, attrPos + 2, cls.length - attrPos - 2);
			out.putShort((short) cpCount).putInt(val.length).put(val);
			return out.array();
		}

		private static void skipAttributes(java.nio.ByteBuffer in) {
			int n = in.getShort() & 0xFFFF;
			for (int i = 0; i < n; i++) {
				in.position(in.position() + 2);
				int len = in.getInt();
				in.position(in.position() + len);
			}
		}
	}
}
