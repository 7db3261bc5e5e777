package com.project.gui.Javac;

import com.telrito.common.util.IntRange;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvJavac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;

/**
 * Compiles the code of a {@link JavaEditor} with ecj (through {@link LvJavac}), together with the
 * extra units set, and hands the problems of the editor's own unit to
 * {@link #OnCompileFinish(List)}. {@link #compileLater()} compiles off the GUI thread shortly after
 * the last edit; {@link #forceCompile()} compiles at once.
 */
public class JavaCodeCompiler {
	protected JavaEditor _editor;
	protected Collection<? extends ICompilationUnit> _extUnits = null;
	private final Timer _timer = new Timer(600, e -> startCompileThread());

	public JavaCodeCompiler() {
		_timer.setRepeats(false);
	}

	public void setEditor(JavaEditor editor) {
		_editor = editor;
	}

	public JavaEditor getEditor() {
		return _editor;
	}

	/** Units compiled with the code (e.g. the other classes of the same object), or null. */
	public void setExtUnits(Collection<? extends ICompilationUnit> units) {
		_extUnits = units;
	}

	/** Compiles shortly after the last call, off the GUI thread. */
	public void compileLater() {
		_timer.restart();
	}

	private void startCompileThread() {
		Thread thr = new Thread(() -> {
			List<CategorizedProblem> probs = compileNow();
			if (probs != null)
				SwingUtilities.invokeLater(() -> OnCompileFinish(probs));
		}, "JavaCodeCompiler");
		thr.setDaemon(true);
		thr.start();
	}

	/** Compiles now, on the calling thread, and reports the problems. */
	public void forceCompile() {
		_timer.stop();
		List<CategorizedProblem> probs = compileNow();
		if (probs != null)
			OnCompileFinish(probs);
	}

	/** Null when the compile itself failed (the failure is printed). */
	protected List<CategorizedProblem> compileNow() {
		try {
			OnBeginCompile();
			return compile(_editor.getCode());
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}
	}

	/** The file name of the editor's unit: the main class as a path, e.g. "a/b/Foo.java". */
	protected String getUnitFileName() {
		String main = _editor.getMainClass();
		if (main == null || main.trim().isEmpty())
			main = "Main";
		if (main.endsWith(".java"))
			main = main.substring(0, main.length() - 5);
		return main.replace('.', '/') + ".java";
	}

	/** The class loader the referenced classes come from. */
	protected ClassLoader getClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : JavaCodeCompiler.class.getClassLoader();
	}

	/** Compiles the code with the extra units; returns the problems of the code's own unit. */
	protected List<CategorizedProblem> compile(String code) throws Exception {
		LvJavac javac = new LvJavac();
		javac.setClassLoader(getClassLoader());
		String fileName = getUnitFileName();
		List<ICompilationUnit> units = new ArrayList<ICompilationUnit>();
		units.add(new CompilationUnit(code == null ? new char[0] : code.toCharArray(), fileName, "UTF-8"));
		if (_extUnits != null)
			units.addAll(_extUnits);
		CompilationResult rs = javac.compile(units).getResults().get(fileName);
		List<CategorizedProblem> lst = new ArrayList<CategorizedProblem>();
		CategorizedProblem[] probs = rs == null ? null : rs.getAllProblems();
		if (probs != null)
			for (CategorizedProblem p : probs)
				lst.add(p);
		return lst;
	}

	/** Called on the compiling thread before each compile. */
	public void OnBeginCompile() {
	}

	/** Shows the problems in the editor. */
	protected void OnCompileFinish(List<CategorizedProblem> problems) {
		_editor.showCompileResult(problems);
	}

	/**
	 * The range [start, end] of the name of the declaration in the editor's code: a type (info type
	 * 1) by its simple name, a field (2) or method (3) by name in the type of its declaring class
	 * (any type when none is given). Null when not declared in the code.
	 */
	public IntRange locateDeclaration(CodeDeclareInfo info) {
		if (info == null || info.getName() == null)
			return null;
		try {
			LvJavac javac = new LvJavac();
			javac.setClassLoader(getClassLoader());
			String code = _editor.getCode();
			List<ICompilationUnit> units = new ArrayList<ICompilationUnit>();
			units.add(new CompilationUnit(code.toCharArray(), getUnitFileName(), "UTF-8"));
			javac.compile(units);
			CompilationUnitDeclaration unit = javac.getOneCompilationUnit();
			if (unit == null || unit.types == null)
				return null;
			String name = info.getName();
			if (name.indexOf('(') >= 0)
				name = name.substring(0, name.indexOf('('));
			String owner = info.getType() == 1 ? LvJavac.getSimpleName(name.replace('$', '.')) : info.getDeclareClass();
			owner = owner == null ? null : LvJavac.getSimpleName(owner.replace('$', '.'));
			for (TypeDeclaration type : unit.types) {
				IntRange r = locate(type, info.getType(), owner, name);
				if (r != null)
					return r;
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
		return null;
	}

	private IntRange locate(TypeDeclaration type, int kind, String owner, String name) {
		boolean isOwner = owner == null || owner.equals(new String(type.name));
		if (isOwner && kind == 1)
			return new IntRange(type.sourceStart, type.sourceEnd);
		if (isOwner && kind == 2 && type.fields != null)
			for (FieldDeclaration f : type.fields)
				if (name.equals(new String(f.name)))
					return new IntRange(f.sourceStart, f.sourceEnd);
		if (isOwner && kind == 3 && type.methods != null)
			for (AbstractMethodDeclaration m : type.methods)
				if (name.equals(new String(m.selector)))
					return new IntRange(m.sourceStart, m.sourceEnd);
		if (type.memberTypes != null)
			for (TypeDeclaration member : type.memberTypes) {
				IntRange r = locate(member, kind, owner, name);
				if (r != null)
					return r;
			}
		return null;
	}
}
