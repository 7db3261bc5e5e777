/*
 * Each instance owns one project's in-memory code map and compile problems, both guarded by one
 * reentrant lock. It also holds two volatile references, the jar class index and the last build
 * loader, which readers take without the lock. reloadCache fills the state from storage. Every
 * edit goes through storeCode and then, when asked, through rebuildAll, which recompiles all code
 * in one pass against the dependencies' output and jars and the project's own jars. Dependencies
 * are looked up at call time through JavaProjectMgr._instance. Editor questions reparse the code
 * as given on each call, and the longer searches run on their own daemon threads, reporting
 * through a progress object.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassNameInfo;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ASTVisitor;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.lookup.BlockScope;
import org.eclipse.jdt.internal.compiler.parser.Parser;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.jdt.internal.compiler.problem.ProblemReporter;

/**
 * The build of one open Java project: keeps its code in memory, compiles it with the project's jars
 * and the output of the projects it depends on, writes the classes and resource files to
 * {@link #getDstPath()}, keeps the compile problems and exports the result as a jar. It also answers
 * the code editor's questions (outline, declarations, references, call hierarchy, completion) from
 * the parsed code.
 * <p>
 * Files: javaBuild/&lt;project&gt;/bin (classes and resources), javaBuild/&lt;project&gt;/lib (jars).
 */
public class JavaPJBuilder {
	public static final String LOG = "JavaPJBuilder";
	/**
	 * A relative path, so every project folder lies under the process's working directory.
	 */
	public static final String BUILD_ROOT = "javaBuild";

	/** CodeDeclareInfo types. */
	public static final int DEC_TYPE = 1, DEC_FIELD = 2, DEC_METHOD = 3, DEC_TEXT = 4;

	/** Rebuilds asked for later run one after another on this thread. */
	static final ExecutorService _laterPool = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Java project rebuild");
		// A daemon thread, so queued rebuilds do not keep the process alive at exit.
		t.setDaemon(true);
		return t;
	});

	/**
	 * Its RDN names the build folder and is the parent of the project's records in storage;
	 * updateProjectMo swaps the object without moving any files.
	 */
	JavaProjectMo _project;
	/** code by full class name */
	final Map<String, JavaCode> _codes = new TreeMap<String, JavaCode>();
	/** compile problems by full class name */
	final Map<String, List<CategorizedProblem>> _problems = new TreeMap<String, List<CategorizedProblem>>();
	/**
	 * Reentrant because locked methods call each other. reloadCache calls cleanBuild and
	 * rebuildAll, and deleteCode(Set) calls deleteCode, each locking again on the same thread; a
	 * non-reentrant lock would deadlock there.
	 */
	final ReentrantLock _lock = new ReentrantLock();
	/** class names of the jars, for searchCode */
	volatile CodeUtil.BasiceClassInfoLoader _jarInfoLoader = null;
	/** loader of the last build (jars, dependencies, output) */
	volatile LvClassLoader _buildLoader = null;

	/**
	 * Builds and loads nothing; the code map stays empty until reloadCache.
	 */
	public JavaPJBuilder(JavaProjectMo project) {
		_project = project;
	}

	public JavaProjectMo getProject() {
		return _project;
	}

	public void updateProjectMo(JavaProjectMo project) {
		_project = project;
	}

	// ------------------------------------------------------------------ paths

	File getRootFolder() {
		// Characters other than letters, digits, '_', '.' and '-' become '_', so an RDN such as
		// "a/b:c" gives the folder javaBuild/a_b_c.
		return new File(BUILD_ROOT, _project.getRDN().replaceAll("[^A-Za-z0-9_.-]", "_"));
	}

	/** Folder of the compiled classes and resource files. */
	public String getDstPath() {
		return new File(getRootFolder(), "bin").getAbsolutePath();
	}

	File getLibFolder() {
		return new File(getRootFolder(), "lib");
	}

	/** The project's own jar files. */
	public File[] getAllJarPaths() {
		// The extension test ignores case, so "X.JAR" counts. listFiles gives null when the lib
		// folder does not exist, and that becomes an empty array.
		File[] fs = getLibFolder().listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
		return fs == null ? new File[0] : fs;
	}

	/** The project's jar files, and with includeDepend those of the projects it depends on. */
	public List<File> getAllJarPaths(boolean includeDepend) throws Exception {
		List<File> lst = new ArrayList<File>();
		for (File f : getAllJarPaths())
			lst.add(f);
		if (includeDepend) {
			// Only each dependency's own lib folder is added, not its compiled output.
			for (JavaPJBuilder dep : getDependBuilders()) {
				for (File f : dep.getAllJarPaths())
					lst.add(f);
			}
		}
		return lst;
	}

	/** The folders a run of this project's classes needs; built first when nothing is built yet. */
	public List<File> prepareDstPath(boolean buildIfEmpty) throws Exception {
		File dst = new File(getDstPath());
		String[] content = dst.list();
		// Builds only when asked, when the output folder is missing or empty, and when there is
		// code to compile. A folder holding only resource files counts as not empty.
		if (buildIfEmpty && (content == null || content.length == 0) && !_codes.isEmpty()) {
			rebuildAll();
		}
		// Created afterwards, so the returned folder exists even when nothing was built.
		dst.mkdirs();
		List<File> lst = new ArrayList<File>();
		lst.add(dst);
		return lst;
	}

	/** Deletes the whole build output (classes, resources and jars). */
	public void cleanBuild() {
		_lock.lock();
		try {
			// This removes the lib jars too; they stay gone until reloadCache or saveJarFile
			// writes them again. _jarInfoLoader is not reset here.
			ToolUtilities.deleteFileFolder(getRootFolder());
			_problems.clear();
			// Dropping the loader makes compileExtendCode build a fresh one.
			_buildLoader = null;
		} finally {
			_lock.unlock();
		}
	}

	/** Builders of the projects this one depends on; none while the manager is still loading. */
	List<JavaPJBuilder> getDependBuilders() throws Exception {
		List<JavaPJBuilder> lst = new ArrayList<JavaPJBuilder>();
		// Null while the manager is still being set up, which yields no dependencies.
		JavaProjectMgr mgr = JavaProjectMgr._instance;
		if (mgr == null)
			return lst;
		for (JavaProjectMo dep : mgr.getAllDependProjects(_project)) {
			JavaPJBuilder b = mgr.getBuilder(dep.getRDN());
			// A dependency without a builder is skipped without notice.
			if (b != null)
				lst.add(b);
		}
		return lst;
	}

	// ------------------------------------------------------------------ cache

	/** Reads the project's code, jars and resource files from storage and builds everything. */
	public void reloadCache() throws Exception {
		_lock.lock();
		try {
			_codes.clear();
			// The order matters. cleanBuild empties bin and lib, and the loops below write jars
			// and resources back. reloadJarInfo then scans the fresh lib folder. rebuildAll runs
			// last and deletes only class files, so the resources just written stay.
			cleanBuild();
			for (JavaCodeMo mo : JavaProjectMgr.getAllCodeMos(_project)) {
				JavaCode code = JavaCode.fromMo(mo);
				_codes.put(code.getFullClassName(), code);
			}
			// System and temporary projects load no jars or resource files from storage.
			if (!JavaProjectMgr.isSystemProject(_project.getRDN()) && !JavaProjectMgr.isTempProject(_project.getRDN())) {
				MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
				try {
					for (ManagedData mo : childMos(JarFileMo.class)) {
						JarFileMo jar = (JarFileMo) mo;
						writeFile(new File(getLibFolder(), jar.getName()), jar.getJarFile(conn).getBytes());
					}
					for (ManagedData mo : childMos(ResourceFileMo.class)) {
						ResourceFileMo res = (ResourceFileMo) mo;
						writeFile(resFile(res), res.getFile(conn).getBytes());
					}
				} finally {
					// The storage connection is released even when a write fails.
					BaseMgr.getInstance().releaseMoMgr(conn);
				}
			}
			reloadJarInfo();
			rebuildAll();
		} finally {
			_lock.unlock();
		}
	}

	List<ManagedData> childMos(Class<?> moClass) throws Exception {
		// Fetches every child record of that class, from index 0 up to Integer.MAX_VALUE; a null
		// answer becomes an empty list.
		List<ManagedData> mos = BaseMgr.getInstance().getChildMos(_project.getRDN(), MDUtil.getClassNameForMo(moClass), null, null, 0, Integer.MAX_VALUE);
		return mos == null ? new ArrayList<ManagedData>() : mos;
	}

	void reloadJarInfo() {
		CodeUtil.BasiceClassInfoLoader info = new CodeUtil.BasiceClassInfoLoader();
		for (File jar : getAllJarPaths()) {
			// A jar that cannot be read is logged and left out of the index instead of stopping
			// the reload.
			try {
				CodeUtil.ananyseClass(jar.getAbsolutePath(), info);
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
		}
		// The index is filled completely before the volatile field is swapped, so searchCode sees
		// either the old index or the new one, never a half-built one.
		_jarInfoLoader = info;
	}

	static void writeFile(File f, byte[] bt) throws IOException {
		// Missing parent folders are created; null content is written as an empty file.
		f.getParentFile().mkdirs();
		ToolUtilities.saveFile(f.getAbsolutePath(), bt == null ? new byte[0] : bt, false);
	}

	File resFile(ResourceFileMo res) {
		// Resources sit in the output folder next to the classes, under their package path, which
		// is why rebuildAll deletes only class files.
		return new File(new File(getDstPath(), ResourceFileMo.packageName2Path(res.getPackage())), res.getName());
	}

	public List<JavaCode> getAllCode() {
		_lock.lock();
		try {
			// Returns a copy, so callers can iterate without holding the lock while edits go on.
			return new ArrayList<JavaCode>(_codes.values());
		} finally {
			_lock.unlock();
		}
	}

	public JavaCode getCode(String fullClassName) {
		_lock.lock();
		try {
			return _codes.get(fullClassName);
		} finally {
			_lock.unlock();
		}
	}

	public JavaCode getCodeByRDN(String rdn) {
		// A linear scan of a snapshot; the first code with an equal RDN wins.
		for (JavaCode code : getAllCode()) {
			if (ToolUtilities.isStringEqual(code.getRDN(), rdn))
				return code;
		}
		return null;
	}

	/** Packages of the code in a folder; the default package is "". */
	public Set<String> getAllPackages(String folderRDN) {
		Set<String> set = new TreeSet<String>();
		for (JavaCode code : getAllCode()) {
			if (ToolUtilities.isStringEqual(code.getFolder(), folderRDN))
				set.add(code.getPackage());
		}
		return set;
	}

	public List<JavaCodeInfo> getChildCode(String folderRDN, String sPackage) {
		List<JavaCodeInfo> lst = new ArrayList<JavaCodeInfo>();
		// A null package means the default package "".
		String pkg = sPackage == null ? "" : sPackage;
		for (JavaCode code : getAllCode()) {
			if (ToolUtilities.isStringEqual(code.getFolder(), folderRDN) && pkg.equals(code.getPackage())) {
				JavaCodeInfo info = JavaCodeInfo.fromJavaCode(code);
				// With the full class name as key, getStastic counts that class and any name
				// nested under it.
				info.setCompileStastic(getStastic(folderRDN, code.getFullClassName()));
				lst.add(info);
			}
		}
		return lst;
	}

	// ------------------------------------------------------------------ code changes

	public JavaCode createJavaCode(JavaCode code, boolean rebuild) throws Exception {
		_lock.lock();
		try {
			// Rejected before anything is stored, so a duplicate leaves storage and cache as they
			// were.
			if (_codes.containsKey(code.getFullClassName()))
				throw new Exception("Class already exists : " + code.getFullClassName());
			JavaCode newCode = storeCode(code, true);
			if (rebuild)
				rebuildAll();
			return newCode;
		} finally {
			_lock.unlock();
		}
	}

	public JavaCode saveJavaCode(JavaCode code, boolean rebuild) throws Exception {
		_lock.lock();
		try {
			JavaCode old = getCodeByRDN(code.getRDN());
			// A rename keeps the RDN but changes the key. Saving RDN x, held as "a.Foo", as
			// "a.Bar" removes "a.Foo" here, and storeCode then puts "a.Bar", so no stale entry
			// remains.
			if (old != null && !old.getFullClassName().equals(code.getFullClassName()))
				_codes.remove(old.getFullClassName());
			// Code without an RDN is created in storage; code with one is updated.
			JavaCode newCode = storeCode(code, ToolUtilities.isStringEmpty(code.getRDN()));
			if (rebuild)
				rebuildAll();
			return newCode;
		} finally {
			_lock.unlock();
		}
	}

	public JavaCode saveJavaCode(String codeRDN, String sCode, boolean rebuild) throws Exception {
		JavaCode code = getCodeByRDN(codeRDN);
		if (code == null)
			throw new Exception("Can not find java code : " + codeRDN);
		// The clone is edited instead of the cached object, and saveJavaCode then replaces the
		// cache entry.
		code = (JavaCode) code.clone();
		code.setCode(sCode.toCharArray());
		return saveJavaCode(code, rebuild);
	}

	/** An existing class of the same name is overwritten, keeping its folder. */
	public void importJavaCode(JavaCode impCode) throws Exception {
		_lock.lock();
		try {
			// Matched by full class name, not by RDN.
			JavaCode exist = _codes.get(impCode.getFullClassName());
			JavaCode code = (JavaCode) impCode.clone();
			// The imported code always belongs to this project, whatever project it came from.
			code.setPDN(_project.getRDN());
			if (exist != null) {
				code.setRDN(exist.getRDN());
				code.setFolder(exist.getFolder());
				storeCode(code, false);
			} else {
				// Cleared so the source's RDN is not carried into the newly created record.
				code.setRDN(null);
				storeCode(code, true);
			}
			// Rebuilds on every import; unlike the other edit methods, there is no flag to skip
			// it.
			rebuildAll();
		} finally {
			_lock.unlock();
		}
	}

	/** Writes the code to storage (temporary and system code stay in memory) and caches it. */
	JavaCode storeCode(JavaCode code, boolean isNew) throws Exception {
		// Checked first, so read-only code reaches neither storage nor the cache.
		if (code.isReadOnly())
			throw new Exception("Java code is read only : " + code.getFullClassName());
		JavaCode stored = code;
		if (!JavaProjectMgr.isTempProject(_project.getRDN()) && !JavaProjectMgr.isSystemProject(_project.getRDN())) {
			JavaCodeMo mo = code.toMo();
			mo = (JavaCodeMo) (isNew ? BaseMgr.getInstance().createMo(mo) : BaseMgr.getInstance().updateMo(mo));
			// The cache keeps what storage returned, such as the RDN given to new code, rather
			// than the object passed in.
			stored = JavaCode.fromMo(mo);
		}
		_codes.put(stored.getFullClassName(), stored);
		return stored;
	}

	public boolean deleteCode(String fullClass, boolean rebuild) throws Exception {
		_lock.lock();
		try {
			// Cache and problems are cleared first. The deleted class's files stay on disk in the
			// output folder until the next rebuildAll, so with rebuild false they remain there for
			// now.
			JavaCode code = _codes.remove(fullClass);
			if (code == null)
				return false;
			_problems.remove(fullClass);
			// Storage is touched only for code with an RDN, in a project that is not temporary.
			if (!ToolUtilities.isStringEmpty(code.getRDN()) && !JavaProjectMgr.isTempProject(_project.getRDN()))
				BaseMgr.getInstance().deleteMo(code.getRDN());
			if (rebuild)
				rebuildAll();
			return true;
		} finally {
			_lock.unlock();
		}
	}

	public boolean deleteCode(Set<String> fullClasses) throws Exception {
		_lock.lock();
		try {
			boolean any = false;
			for (String c : fullClasses)
				any |= deleteCode(c, false);
			if (any)
				rebuildAll();
			return any;
		} finally {
			_lock.unlock();
		}
	}

	/** Deletes the code and resource files of a folder, then the folder itself. */
	public void deleteFolder(String folderRDN) throws Exception {
		_lock.lock();
		try {
			for (JavaCode code : getAllCode()) {
				// Classes are matched against folderRDN itself, while the resource files below are
				// matched against DNParser.getRDN(folderRDN).
				if (ToolUtilities.isStringEqual(code.getFolder(), folderRDN))
					deleteCode(code.getFullClassName(), false);
			}
			for (ManagedData mo : childMos(ResourceFileMo.class)) {
				ResourceFileMo res = (ResourceFileMo) mo;
				if (ToolUtilities.isStringEqual(res.getFolder(), DNParser.getRDN(folderRDN))) {
					deleteResFile(res);
					BaseMgr.getInstance().deleteMo(res.getRDN());
				}
			}
			// The folder record goes last, after everything in it, followed by one rebuild.
			BaseMgr.getInstance().deleteMo(folderRDN);
			rebuildAll();
		} finally {
			_lock.unlock();
		}
	}

	public void saveJarFile(JarFileMo jarMo) throws Exception {
		MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
		try {
			// Not locked here; rebuildAll below takes the lock. The jar index is rescanned and all
			// code recompiled, since classes may resolve differently against the new jar.
			writeFile(new File(getLibFolder(), jarMo.getName()), jarMo.getJarFile(conn).getBytes());
		} finally {
			BaseMgr.getInstance().releaseMoMgr(conn);
		}
		reloadJarInfo();
		rebuildAll();
	}

	public void deleteJarFile(JarFileMo jarMo) throws Exception {
		// Same follow-up as saveJarFile: the index is rescanned and the code recompiled without
		// the jar.
		ToolUtilities.deleteFileFolder(new File(getLibFolder(), jarMo.getName()));
		reloadJarInfo();
		rebuildAll();
	}

	public void saveResFile(ResourceFileMo resMo) throws Exception {
		MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
		try {
			// Only written to disk; resources are not compiled, so no rebuild follows.
			writeFile(resFile(resMo), resMo.getFile(conn).getBytes());
		} finally {
			BaseMgr.getInstance().releaseMoMgr(conn);
		}
	}

	public void deleteResFile(ResourceFileMo resMo) {
		ToolUtilities.deleteFileFolder(resFile(resMo));
	}

	// ------------------------------------------------------------------ build

	/** Class loader for compiling and running: dependencies' output and jars, own jars, own output. */
	LvClassLoader newBuildLoader() throws Exception {
		// The platform plugin loader becomes the parent only when the project depends on the
		// platform and that loader is available; otherwise a default loader is used.
		LvClassLoader loader = _project.isDependPlatform() && JPluginAgentMgr.getInstance().getValidClassLoader() != null
				? new LvClassLoader(JPluginAgentMgr.getInstance().getValidClassLoader())
				: new LvClassLoader();
		for (JavaPJBuilder dep : getDependBuilders()) {
			// Each dependency's output folder and jars are added first, then the project's own
			// jars. The project's own output is not added here but by the callers, once it exists.
			loader.addFilePath(dep.getDstPath() + "/");
			for (File jar : dep.getAllJarPaths())
				loader.addFilePath(jar.getAbsolutePath());
		}
		for (File jar : getAllJarPaths())
			loader.addFilePath(jar.getAbsolutePath());
		return loader;
	}

	static CompilationUnit toUnit(JavaCode code) {
		// The unit name is the code's file path without its leading '/' plus ".java"; for example,
		// "/com/x/Foo" gives "com/x/Foo.java". rebuildAll relies on this name to map results back
		// to code.
		return new CompilationUnit(code.getCode(), code.getFilePath().replaceFirst("^/", "") + ".java",
				ToolUtilities.getString(code.getEncoding(), "UTF-8"));
	}

	LvJavac.LvCompileResult compile(Collection<JavaCode> codes, ClassLoader loader) throws IOException {
		LvJavac c = new LvJavac();
		if (loader != null)
			c.setClassLoader(loader);
		List<CompilationUnit> units = new ArrayList<CompilationUnit>();
		for (JavaCode code : codes)
			units.add(toUnit(code));
		// All units go to a single compile call so they can refer to each other.
		return c.compile(units);
	}

	/** Compiles all code again, writes the classes and keeps the problems of each class. */
	public void rebuildAll() throws Exception {
		_lock.lock();
		try {
			// Deleting first means a class removed from the code leaves no class file behind.
			File dst = new File(getDstPath());
			// classes go, resource files stay
			deleteClassFiles(dst);
			dst.mkdirs();
			// Cleared before compiling, so a compile that throws leaves no stale problems.
			_problems.clear();
			// A new loader for each build, so no class from an earlier build stays cached in it.
			LvClassLoader loader = newBuildLoader();
			if (!_codes.isEmpty()) {
				// Compile results carry only the unit's file name, so this map leads each result
				// back to its code.
				Map<String, JavaCode> byFile = new HashMap<String, JavaCode>();
				for (JavaCode code : _codes.values())
					byFile.put(new String(toUnit(code).getFileName()), code);
				LvJavac.LvCompileResult rs = compile(_codes.values(), loader);
				for (CompilationResult one : rs.getResults().values()) {
					JavaCode code = byFile.get(new String(one.getFileName()));
					// A result that matches no code gets no problem entry, and its classes are
					// written without an RDN.
					if (code != null)
						_problems.put(code.getFullClassName(), toList(one.getAllProblems()));
					for (ClassFile cf : one.getClassFiles()) {
						// Each class file of the unit, inner ones included, goes to a path built
						// from its compound name; com/x/Foo becomes bin/com/x/Foo.class.
						String cls = LvJavac.compoundChar2String(cf.getCompoundName(), "/");
						writeFile(new File(dst, cls + ".class"), LvJavac.saveClassFile(cf, code == null ? null : code.getRDN()));
					}
				}
			}
			// The output folder joins the loader only after the classes are written, and the
			// loader is published last, so the loader stored in _buildLoader always includes this
			// build's output.
			loader.addFilePath(getDstPath() + "/");
			_buildLoader = loader;
		} finally {
			_lock.unlock();
		}
	}

	static List<CategorizedProblem> toList(CategorizedProblem[] probs) {
		List<CategorizedProblem> lst = new ArrayList<CategorizedProblem>();
		if (probs != null)
			for (CategorizedProblem p : probs)
				lst.add(p);
		return lst;
	}

	static void deleteClassFiles(File folder) {
		// Walks the tree and deletes only .class files; folders and resource files stay. A missing
		// folder makes listFiles return null and is skipped.
		File[] fs = folder.listFiles();
		if (fs == null)
			return;
		for (File f : fs) {
			if (f.isDirectory())
				deleteClassFiles(f);
			else if (f.getName().endsWith(".class"))
				f.delete();
		}
	}

	/** Runs rebuildAll on the rebuild thread; the changed classes are rebuilt with all the others. */
	public void rebuildPartiallyLater(Set<String> classNames) {
		// Returns at once. The single-thread pool queues requests, so rebuilds from this pool
		// never overlap. Errors are only logged, since nothing waits on the result.
		_laterPool.submit(() -> {
			try {
				rebuildAll();
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
		});
	}

	/** Compiles the code as given (for example unsaved editor text) against the built project. */
	public LvJavac.LvCompileResult compileExtendCode(JavaCode code) throws Exception {
		// The volatile field is read once, so a concurrent reset cannot change the loader
		// mid-call. Without a cached loader, a new one is made that includes the current output
		// folder, so the code compiles against the last written classes. Nothing is locked or
		// written to disk; only the result is returned.
		LvClassLoader loader = _buildLoader;
		if (loader == null) {
			loader = newBuildLoader();
			loader.addFilePath(getDstPath() + "/");
		}
		List<JavaCode> lst = new ArrayList<JavaCode>();
		lst.add(code);
		return compile(lst, loader);
	}

	/** Problems of the code as given; useCache reuses the last build's class loader. */
	public List<LvProblem> compileSingleCode(JavaCode code, boolean useCache) throws Exception {
		// The loader built by compileExtendCode is not stored back. After useCache false,
		// _buildLoader stays null until the next rebuildAll, and resolveClass falls back to this
		// class's own loader in the meantime.
		if (!useCache)
			_buildLoader = null;
		LvJavac.LvCompileResult rs = compileExtendCode(code);
		return toLvProblems(rs.getAllProblems());
	}

	public List<LvProblem> getProblems(String fullClass) {
		_lock.lock();
		try {
			// A class with no entry, whether unknown or not yet compiled, gives an empty list.
			return toLvProblems(_problems.get(fullClass));
		} finally {
			_lock.unlock();
		}
	}

	static List<LvProblem> toLvProblems(List<CategorizedProblem> probs) {
		List<LvProblem> lst = new ArrayList<LvProblem>();
		if (probs != null)
			for (CategorizedProblem p : probs)
				lst.add(new LvProblem(p));
		return lst;
	}

	/** Error and warning counts of the folder's classes that are sKey or lie inside sKey (all of them for a null sKey). */
	public CompileStastic getStastic(String folderRDN, String sKey) {
		CompileStastic st = new CompileStastic(sKey);
		int err = 0, warn = 0;
		_lock.lock();
		try {
			for (JavaCode code : _codes.values()) {
				if (!ToolUtilities.isStringEqual(code.getFolder(), folderRDN))
					continue;
				String cls = code.getFullClassName();
				// A key counts the class of that name, every class of that package, and any class
				// whose name starts with the key plus '.'. Key "com.a" counts "com.a.Foo" and
				// "com.a.b.Bar" but not "com.ab.Foo".
				boolean inKey = sKey == null || cls.equals(sKey) || code.getPackage().equals(sKey) || cls.startsWith(sKey + ".");
				if (!inKey)
					continue;
				List<CategorizedProblem> probs = _problems.get(cls);
				if (probs == null)
					continue;
				for (CategorizedProblem p : probs) {
					// Classes with no problem entry add nothing, and problems that are neither
					// errors nor warnings are not counted.
					if (p.isError())
						err++;
					else if (p.isWarning())
						warn++;
				}
			}
		} finally {
			_lock.unlock();
		}
		st.setError(err);
		st.setWarn(warn);
		return st;
	}

	public CompileStastic getFolderStastic(String folderRDN) {
		return getStastic(folderRDN, null);
	}

	/** Writes the built classes and resource files as a jar. */
	public void exportJar(String dstFile) throws Exception {
		File dst = new File(getDstPath());
		// Builds only when the output folder is missing entirely; an existing folder is exported
		// as it is, even if empty.
		if (!dst.exists())
			rebuildAll();
		File out = new File(dstFile);
		if (out.getParentFile() != null)
			out.getParentFile().mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// try-with-resources closes the stream even when adding a file fails.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), mf)) {
			addToJar(jar, dst, "");
		}
	}

	static void addToJar(JarOutputStream jar, File folder, String prefix) throws IOException {
		File[] fs = folder.listFiles();
		if (fs == null)
			return;
		for (File f : fs) {
			// Each folder gets its own entry ending in '/' before its files. Entry names are
			// relative to the output folder, so bin/com/x/Foo.class becomes com/x/Foo.class.
			if (f.isDirectory()) {
				jar.putNextEntry(new JarEntry(prefix + f.getName() + "/"));
				jar.closeEntry();
				addToJar(jar, f, prefix + f.getName() + "/");
			} else {
				jar.putNextEntry(new JarEntry(prefix + f.getName()));
				// Reads each file whole into memory.
				jar.write(ToolUtilities.readFile(f.getAbsolutePath()));
				jar.closeEntry();
			}
		}
	}

	// ------------------------------------------------------------------ search

	static boolean nameMatches(String simpleName, String sKey) {
		String low = simpleName.toLowerCase();
		String key = sKey.toLowerCase();
		// A case-insensitive prefix match is tried first; key "str" matches "StringUtil".
		// Otherwise the key is turned into a regular expression, and a null expression means no
		// match.
		if (low.startsWith(key))
			return true;
		String reg = ToolUtilities.convertString2Regular(key, true);
		return reg != null && low.matches(reg);
	}

	/** Classes of this project (and of its jars) whose simple name matches the key. */
	public List<ClassNameInfoExt> searchCode(String sKey, boolean searchInJar, int countLimit) {
		List<ClassNameInfoExt> lst = new ArrayList<ClassNameInfoExt>();
		// An empty key or a limit of zero or less gives an empty list.
		if (ToolUtilities.isStringEmpty(sKey) || countLimit <= 0)
			return lst;
		for (JavaCode code : getAllCode()) {
			// The limit is checked before each add, so the list never grows past countLimit;
			// project classes fill it before jar classes.
			if (lst.size() >= countLimit)
				return lst;
			if (nameMatches(code.getMainClass(), sKey))
				lst.add(ClassNameInfoExt.convert(code, _project.getName()));
		}
		// The jar index stays null until reloadCache or a jar change has scanned the lib folder.
		if (searchInJar && _jarInfoLoader != null) {
			for (ClassNameInfo info : ClassSearchEngine.getInstance().searchClass(sKey, _jarInfoLoader)) {
				if (lst.size() >= countLimit)
					break;
				lst.add(ClassNameInfoExt.convert(info, _project.getName()));
			}
		}
		return lst;
	}

	// ------------------------------------------------------------------ code structure

	static CompilationUnitDeclaration parse(JavaCode code) {
		Map<String, String> opts = new HashMap<String, String>();
		// Parsed at Java 17 source level. The reporter proceeds past all problems, so a syntax
		// error does not abort the parse.
		opts.put(CompilerOptions.OPTION_Source, CompilerOptions.VERSION_17);
		opts.put(CompilerOptions.OPTION_Compliance, CompilerOptions.VERSION_17);
		CompilerOptions options = new CompilerOptions(opts);
		ProblemReporter reporter = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), options, new DefaultProblemFactory());
		Parser parser = new Parser(reporter, false);
		CompilationUnit unit = toUnit(code);
		// Only parses, with no compile and no binding, so everything below rests on names and
		// source character offsets, not on resolved types.
		return parser.parse(unit, new CompilationResult(unit, 0, 1, options.maxProblemsPerUnit));
	}

	/** The types of the code with their fields and methods, as an outline. */
	public List<CodeDeclareInfo> querySyntaxTree(JavaCode code) {
		List<CodeDeclareInfo> lst = new ArrayList<CodeDeclareInfo>();
		CompilationUnitDeclaration cud = parse(code);
		// types is null when the unit declares no type, which gives an empty outline.
		if (cud.types != null)
			for (TypeDeclaration type : cud.types)
				lst.add(typeDec(code, type, code.getPackage()));
		return lst;
	}

	static String typeName(String outer, TypeDeclaration type) {
		String n = new String(type.name);
		// Names are joined with '.', not '$'. Package "com.x" and type Foo give "com.x.Foo", its
		// member Bar gives "com.x.Foo.Bar", and in the default package the result is just "Foo".
		return ToolUtilities.isStringEmpty(outer) ? n : outer + "." + n;
	}

	CodeDeclareInfo typeDec(JavaCode code, TypeDeclaration type, String outer) {
		String full = typeName(outer, type);
		// The static flag comes from the modifier bits, which is what marks a static nested class.
		CodeDeclareInfo dec = newDec(full, new String(type.name), DEC_TYPE, full, (type.modifiers & ClassFileConstants.AccStatic) != 0,
				type.declarationSourceStart, type.declarationSourceEnd);
		if (type.fields != null)
			for (FieldDeclaration f : type.fields) {
				// Field declarations without a name are left out.
				if (f.name == null)
					continue;
				dec.addChild(newDec(new String(f.name), new String(f.name), DEC_FIELD, full, f.isStatic(), f.declarationSourceStart,
						f.declarationSourceEnd));
			}
		if (type.methods != null)
			for (AbstractMethodDeclaration m : type.methods) {
				// The implicit default constructor and the static initializer method are made by
				// the parser, not written in the source, so they stay out of the outline.
				if (m.isDefaultConstructor() || m.isClinit())
					continue;
				dec.addChild(methodDec(full, m));
			}
		// Member types are outlined recursively, with this type's full name as their outer name.
		if (type.memberTypes != null)
			for (TypeDeclaration mt : type.memberTypes)
				dec.addChild(typeDec(code, mt, full));
		return dec;
	}

	static CodeDeclareInfo methodDec(String declareClass, AbstractMethodDeclaration m) {
		String sel = new String(m.selector);
		// The text lists argument types as the parser prints them. m(String[] a, int b) gives
		// "m(String[], int)", and a method without arguments gives "m()".
		return newDec(sel, sel + "(" + (m.arguments == null ? "" : argsText(m)) + ")", DEC_METHOD, declareClass, m.isStatic(),
				m.declarationSourceStart, m.declarationSourceEnd);
	}

	static String argsText(AbstractMethodDeclaration m) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.arguments.length; i++)
			sb.append(i == 0 ? "" : ", ").append(m.arguments[i].type);
		return sb.toString();
	}

	/** The one place declarations are made, with their class, static flag and source range. */
	static CodeDeclareInfo newDec(String name, String codeText, int type, String declareClass, boolean isStatic, int start, int end) {
		CodeDeclareInfo dec = new CodeDeclareInfo(name, codeText, type);
		dec.setDeclareClass(declareClass);
		dec.setStatic(isStatic);
		dec.setSourceStart(start);
		dec.setSourceEnd(end);
		return dec;
	}

	/** All methods of the code with their declaring class, inner types included. */
	static void collectMethods(TypeDeclaration type, String outer, Map<AbstractMethodDeclaration, String> out) {
		// Unlike typeDec, nothing is filtered, so default constructors and static initializers are
		// collected too. Classes declared inside method bodies are not member types and are not
		// walked.
		String full = typeName(outer, type);
		if (type.methods != null)
			for (AbstractMethodDeclaration m : type.methods)
				out.put(m, full);
		if (type.memberTypes != null)
			for (TypeDeclaration mt : type.memberTypes)
				collectMethods(mt, full, out);
	}

	static Map<AbstractMethodDeclaration, String> allMethods(JavaCode code) {
		// Insertion order keeps each type's methods before those of its member types, which sets
		// the order in which getCurrentMethodDec checks them.
		Map<AbstractMethodDeclaration, String> map = new java.util.LinkedHashMap<AbstractMethodDeclaration, String>();
		CompilationUnitDeclaration cud = parse(code);
		if (cud.types != null)
			for (TypeDeclaration t : cud.types)
				collectMethods(t, code.getPackage(), map);
		return map;
	}

	/** The method around the position; null outside any method. */
	public CodeDeclareInfo getCurrentMethodDec(JavaCode currCode, int currPos) {
		for (Map.Entry<AbstractMethodDeclaration, String> e : allMethods(currCode).entrySet()) {
			AbstractMethodDeclaration m = e.getKey();
			// Both ends of the source range count. A position inside a class declared in a method
			// body maps to the enclosing method.
			if (m.declarationSourceStart <= currPos && currPos <= m.declarationSourceEnd)
				return methodDec(e.getValue(), m);
		}
		return null;
	}

	/** The identifier at (or just before) the position in the code. */
	static String wordAt(JavaCode code, int pos) {
		char[] c = code.getCode();
		// The position is clamped to the code's length, then the word is widened both ways over
		// identifier characters. In "x.barBaz(", a position on 'B', or on '(' just after the word,
		// gives "barBaz"; between two non-identifier characters the result is "".
		int s = Math.min(pos, c.length), e = s;
		while (s > 0 && Character.isJavaIdentifierPart(c[s - 1]))
			s--;
		while (e < c.length && Character.isJavaIdentifierPart(c[e]))
			e++;
		return new String(c, s, e - s);
	}

	/**
	 * The declaration of a name: a class of the project, else a field or method of the current
	 * code's types; returned as its type declaration with the member as only child.
	 */
	public CodeDeclareInfo searchDeclaration(JavaCode code, String selString, int currPos) {
		// An explicit selection is trimmed and used instead of the word at the position.
		String name = ToolUtilities.isStringEmpty(selString) ? wordAt(code, currPos) : selString.trim();
		for (JavaCode c : getAllCode()) {
			// Project classes are matched first, by simple or full name. They are returned without
			// children and with range -1, since their source is another code.
			if (c.getMainClass().equals(name) || c.getFullClassName().equals(name))
				return newDec(c.getFullClassName(), c.getMainClass(), DEC_TYPE, c.getFullClassName(), false, -1, -1);
		}
		// The outline is parsed again on each call, so findMember may trim its children without
		// touching anything else; the first type holding a member of that name wins.
		for (CodeDeclareInfo type : querySyntaxTree(code)) {
			CodeDeclareInfo found = findMember(type, name);
			if (found != null)
				return found;
		}
		return null;
	}

	static CodeDeclareInfo findMember(CodeDeclareInfo type, String name) {
		for (CodeDeclareInfo child : type.getChildren()) {
			// Member types are searched where they stand in the child list, and a hit inside one
			// returns that inner type, not the outer one.
			if (child.getType() == DEC_TYPE) {
				CodeDeclareInfo f = findMember(child, name);
				if (f != null)
					return f;
			} else if (name.equals(child.getName())) {
				// Keeps the found member as the only child; for overloaded methods, the first one
				// in the outline is the one kept.
				type.getChildren().clear();
				type.addChild(child);
				return type;
			}
		}
		return null;
	}

	/** The declaration of the name at the position. */
	public CodeDeclareInfo getSyntaxMeaning(JavaCode code, int currPos) {
		return searchDeclaration(code, null, currPos);
	}

	/**
	 * The class the name at the position stands for: the name itself when it is a class, else the
	 * class written before it in its declaration ("Foo name", "Foo name =").
	 */
	public CodeDeclareInfo getSyntaxBindingType(JavaCode code, int currPos) {
		String name = wordAt(code, currPos);
		CodeDeclareInfo dec = searchDeclaration(code, name, currPos);
		// A project class shows up as a type declaration with no children. A member hit has one
		// child and falls through to the text search.
		if (dec != null && dec.getType() == DEC_TYPE && !dec.hasChildren())
			return dec;
		// The first declaration-like text anywhere in the file wins, whatever its scope. In
		// "Map<String, List<Foo>> items =", group 1 is "Map", with the generic arguments and any
		// array brackets skipped.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Za-z_$][\\w$.]*)(<[^;=()]*>)?(\\[\\])*\\s+" + java.util.regex.Pattern.quote(name) + "\\s*[=;,)]")
				.matcher(code.getCodeS());
		if (m.find()) {
			String type = m.group(1);
			CodeDeclareInfo t = searchDeclaration(code, type, currPos);
			// A type that is neither a project class nor a member comes back as a bare
			// declaration, with the name as written and range -1.
			return t != null ? t : newDec(type, type, DEC_TYPE, type, false, -1, -1);
		}
		return null;
	}

	/** Code lines holding the text, one declaration (class, line text) per hit. */
	public SrvProgressIntf<List<CodeDeclareInfo>> searchText(String text) throws Exception {
		return runSearch(prog -> {
			List<CodeDeclareInfo> lst = new ArrayList<CodeDeclareInfo>();
			List<JavaCode> codes = getAllCode();
			prog.setMaximum(codes.size());
			int i = 0;
			for (JavaCode code : codes) {
				prog.sendProcess(++i, code.getFullClassName(), false);
				String src = code.getCodeS();
				// An empty text finds nothing. After each hit the search resumes past it, so "aa"
				// is found once in "aaa".
				for (int p = src.indexOf(text); p >= 0 && !text.isEmpty(); p = src.indexOf(text, p + text.length())) {
					int ls = src.lastIndexOf('\n', p) + 1;
					int le = src.indexOf('\n', p);
					String line = src.substring(ls, le < 0 ? src.length() : le).trim();
					// Each hit carries the code's RDN as name, the trimmed line as text and the
					// hit's character range.
					lst.add(newDec(code.getRDN(), line, DEC_TEXT, code.getFullClassName(), false, p, p + text.length()));
				}
			}
			return lst;
		});
	}

	/** Whole-word uses of the name at the position, in all code of the project. */
	public SrvProgressIntf<List<CodeDeclareInfo>> searchSyntaxReference(JavaCode code, String selString, int currPos) throws Exception {
		String name = ToolUtilities.isStringEmpty(selString) ? wordAt(code, currPos) : selString.trim();
		// Built on the calling thread before the search starts. The name is quoted so it matches
		// literally, and the word boundaries keep "count" from hitting "counter".
		java.util.regex.Pattern pat = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(name) + "\\b");
		return runSearch(prog -> {
			List<CodeDeclareInfo> lst = new ArrayList<CodeDeclareInfo>();
			for (JavaCode c : getAllCode()) {
				String src = c.getCodeS();
				java.util.regex.Matcher m = pat.matcher(src);
				// Every match is reported, even several on one line.
				while (m.find()) {
					int ls = src.lastIndexOf('\n', m.start()) + 1;
					int le = src.indexOf('\n', m.start());
					lst.add(newDec(c.getRDN(), src.substring(ls, le < 0 ? src.length() : le).trim(), DEC_TEXT, c.getFullClassName(), false,
							m.start(), m.end()));
				}
			}
			return lst;
		});
	}

	/** The methods of the project that call the method (by name); the result's children. */
	public SrvProgressIntf<CodeDeclareInfo> searchCallHierarchy(String currCodeFullClass, CodeDeclareInfo methDec) throws RemoteException {
		// Matching is by method name only, so calls to any method of that name in any class count,
		// overloads included.
		final String selector = methDec.getName();
		return runSearch(prog -> {
			CodeDeclareInfo root = newDec(selector, methDec.getCodeText(), DEC_METHOD, currCodeFullClass, methDec.isStatic(),
					methDec.getSourceStart(), methDec.getSourceEnd());
			for (JavaCode code : getAllCode()) {
				for (Map.Entry<AbstractMethodDeclaration, String> e : allMethods(code).entrySet()) {
					// An array, since the anonymous visitor can only set a flag held in an
					// effectively final variable. A method is added once, however many calls it
					// makes.
					final boolean[] calls = { false };
					e.getKey().traverse(new ASTVisitor() {
						@Override
						public boolean visit(MessageSend ms, BlockScope scope) {
							if (selector.equals(new String(ms.selector)))
								calls[0] = true;
							// Returning true visits nested expressions too, so calls inside
							// arguments are found.
							return true;
						}
					}, (org.eclipse.jdt.internal.compiler.lookup.ClassScope) null);
					if (calls[0])
						root.addChild(methodDec(e.getValue(), e.getKey()));
				}
			}
			return root;
		});
	}

	interface SearchJob<T> {
		/**
		 * The work of one search. It may report progress through prog, and its return value
		 * becomes the progress's result.
		 */
		T run(SrvProgressImpl<T> prog) throws Exception;
	}

	/** Runs a search on its own thread and hands its progress to the client. */
	<T> SrvProgressIntf<T> runSearch(SearchJob<T> job) throws RemoteException {
		SrvProgressImpl<T> prog = new SrvProgressImpl<T>();
		// A new thread for each search, while the progress object is returned at once. The result
		// or the exception is set on it, and the finish is sent in the finally block, even after a
		// failure.
		Thread t = new Thread(() -> {
			try {
				prog.setResult(job.run(prog));
			} catch (Throwable err) {
				ProgressCtrlUtil.setException(err, prog);
			} finally {
				ProgressCtrlUtil.sendFinishProcess(prog);
			}
		}, "Java code search");
		t.setDaemon(true);
		t.start();
		return prog;
	}

	// ------------------------------------------------------------------ completion

	/**
	 * Classes whose name starts with the prefix: key "classes", a list of ClassNameInfoExt from this
	 * project, its jars, the JDK and the platform; key "prefix", the prefix.
	 */
	public Map<String, Object> searchClass(JavaCode code, String sPrefix, int iCurrentPos) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The project and its jars fill the list first; the engine's classes only fill what
		// remains of the 200.
		List<ClassNameInfoExt> lst = searchCode(sPrefix, true, 200);
		for (ClassNameInfo info : ClassSearchEngine.getInstance().searchClass(sPrefix, true, _project.isDependPlatform())) {
			if (lst.size() >= 200)
				break;
			// Classes from the engine get an empty project name.
			lst.add(ClassNameInfoExt.convert(info, ""));
		}
		map.put("prefix", sPrefix);
		map.put("classes", lst);
		return map;
	}

	/**
	 * Members of the class before the dot ("Foo." or "name." with name declared as Foo): key
	 * "methods" and "fields", lists of text ("name(Type, ...) : Result", "name : Type"); key
	 * "class", the class found (absent when none).
	 */
	public Map<String, Object> searchMethodField(JavaCode code, String sTotalPreword, int iCurrentPos) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		String pre = sTotalPreword == null ? "" : sTotalPreword.trim();
		if (pre.endsWith("."))
			pre = pre.substring(0, pre.length() - 1);
		// Only the last segment is resolved: "a.b.items." gives pre "a.b.items" and word "items".
		String word = pre.substring(pre.lastIndexOf('.') + 1);
		Class<?> cls = resolveClass(code, word);
		if (cls == null) {
			// When the word is not a class, the first place pre appears in the source stands for
			// the variable, and its declared type is looked up from the end of that place. If pre
			// is not found, the cursor position is used.
			int p = code.getCodeS().indexOf(pre);
			CodeDeclareInfo type = getSyntaxBindingType(code, p < 0 ? iCurrentPos : p + pre.length());
			if (type != null)
				cls = resolveClass(code, type.getName());
		}
		List<String> methods = new ArrayList<String>(), fields = new ArrayList<String>();
		if (cls != null) {
			map.put("class", cls.getName());
			// getMethods and getFields give public members only, inherited ones included; List.get
			// gives "get(int) : Object".
			for (Method m : cls.getMethods()) {
				StringBuilder sb = new StringBuilder(m.getName()).append('(');
				Class<?>[] ps = m.getParameterTypes();
				for (int i = 0; i < ps.length; i++)
					sb.append(i == 0 ? "" : ", ").append(ps[i].getSimpleName());
				methods.add(sb.append(") : ").append(m.getReturnType().getSimpleName()).toString());
			}
			for (Field f : cls.getFields())
				fields.add(f.getName() + " : " + f.getType().getSimpleName() + (Modifier.isStatic(f.getModifiers()) ? " (static)" : ""));
		}
		// Both lists are always present, empty when no class was found.
		map.put("methods", methods);
		map.put("fields", fields);
		return map;
	}

	/** A class by full or simple name: the project's built classes, the code's imports, java.lang. */
	Class<?> resolveClass(JavaCode code, String name) {
		if (ToolUtilities.isStringEmpty(name))
			return null;
		List<String> candidates = new ArrayList<String>();
		// Candidates are tried in order: the name as given, project classes with that simple name,
		// explicit or wildcard imports, the code's own package, then java.lang; the first that
		// loads wins. With "import java.util.*;", the name "List" fails as given and then loads as
		// "java.util.List".
		candidates.add(name);
		for (JavaCode c : getAllCode())
			if (c.getMainClass().equals(name))
				candidates.add(c.getFullClassName());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("import\\s+([\\w.]+)\\.(\\*|" + java.util.regex.Pattern.quote(name) + ")\\s*;")
				.matcher(code.getCodeS());
		while (m.find())
			candidates.add(m.group(1) + "." + name);
		if (code.hasPackage())
			candidates.add(code.getPackage() + "." + name);
		candidates.add("java.lang." + name);
		// Before the first build, the project's own classes cannot be found, since only this
		// class's loader is left.
		ClassLoader loader = _buildLoader != null ? _buildLoader : getClass().getClassLoader();
		for (String cand : candidates) {
			try {
				// Loaded with initialize false, so static initializers of user code do not run
				// during completion.
				return Class.forName(cand, false, loader);
			} catch (Throwable err) {
				// next candidate
			}
		}
		return null;
	}
}
