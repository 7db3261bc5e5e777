/*
 * Compiles Java source held in memory with LvJavac and loads the result through LvClassLoader. The
 * tests cover compiling against the application's own classes and compile errors reported as
 * problems rather than exceptions. They also cover compiling against classes another loader holds
 * as bytes, and the per-thread RC parameters of LvClassLoader. Each created loader is destroyed,
 * and the thread RC is cleared at the end.
 */
package com.telrito.common.util.javac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.junit.Test;

import com.telrito.common.util.javac.LvJavac.LvCompileResult;

public class LvJavacTest {

	/** Source in memory compiles against the application's classes; LvClassLoader loads the bytes. */
	@Test
	public void compilesInMemorySourceAndLoadsIt() throws Exception {
		String code = "package p1;\nimport com.telrito.common.util.javac.LvJavac;\n"
				+ "public class Hello { public String run(String s) { return LvJavac.getSimpleName(s) + java.util.List.of(1).size(); } }";
		LvJavac c = new LvJavac();
		LvCompileResult rs = c.compile(new ICompilationUnit[] { new CompilationUnit(code.toCharArray(), "Hello", "UTF-8") });
		// Warnings are allowed; any error fails the test with the problem text.
		for (CategorizedProblem p : rs.getAllProblems())
			assertTrue(p.toString(), !p.isError());
		// The package and main class name are taken from the unit just compiled.
		assertEquals("p1", c.getPackageName());
		assertEquals("Hello", c.getMainClassName());

		LvClassLoader loader = new LvClassLoader();
		// Results are keyed by the unit name given to CompilationUnit.
		CompilationResult one = rs.getResults().get("Hello");
		for (ClassFile cf : one.getClassFiles())
			loader.addClassByte(LvJavac.compoundChar2String(cf.getCompoundName(), "."), LvJavac.saveClassFile(cf, "src-key-1"));
		Class<?> cls = loader.loadClass("p1.Hello");
		Method m = cls.getMethod("run", String.class);
		// getSimpleName of a.b.C gives C, and the one-element list adds 1, giving C1.
		assertEquals("C1", m.invoke(cls.getDeclaredConstructor().newInstance(), "a.b.C"));
		loader.destroy();
	}

	/** An error is reported as a problem of the unit, not thrown. */
	@Test
	public void reportsErrorsAsProblems() throws Exception {
		LvJavac c = new LvJavac();
		// unknownVar is never declared, so compile reports an error problem and returns instead of
		// throwing.
		LvCompileResult rs = c.compile(new ICompilationUnit[] {
				new CompilationUnit("public class Bad { int f() { return unknownVar; } }".toCharArray(), "Bad", "UTF-8") });
		boolean err = false;
		for (CategorizedProblem p : rs.getAllProblems())
			err |= p.isError();
		assertTrue(err);
	}

	/** Code compiled against a loader's given bytes finds those classes, and the thread RC is per thread. */
	@Test
	public void compilesAgainstClassesGivenAsBytes() throws Exception {
		LvJavac c1 = new LvJavac();
		c1.compile(new ICompilationUnit[] { new CompilationUnit("package q; public class Base { public int v() { return 7; } }".toCharArray(), "Base", "UTF-8") });
		// Holds Base's bytes; it is set on c2 so that Sub's extends Base resolves.
		LvClassLoader base = c1.createClassLoader("k", true);

		LvJavac c2 = new LvJavac();
		c2.setLvClassLoader(base);
		LvCompileResult rs = c2.compile(new ICompilationUnit[] {
				new CompilationUnit("package q; public class Sub extends Base { public int w() { return v() * 2; } }".toCharArray(), "Sub", "UTF-8") });
		assertTrue(rs.getAllProblems().toString(), rs.getAllProblems().isEmpty());
		LvClassLoader sub = c2.createClassLoader("k", true);
		Object o = sub.loadClass("q.Sub").getDeclaredConstructor().newInstance();
		// Sub's w doubles the 7 from Base's v, giving 14.
		assertEquals(14, o.getClass().getMethod("w").invoke(o));

		LvClassLoader.setRcParam("x", 1);
		// The value set on another thread stays with that thread, so this thread still reads 1.
		Thread t = new Thread(() -> LvClassLoader.setRcParam("x", 2));
		t.start();
		t.join();
		assertEquals(1, LvClassLoader.getRcParam("x"));
		// Clears this thread's RC so the value does not carry into later tests on the same thread.
		LvClassLoader.clearThreadRC();
	}
}
