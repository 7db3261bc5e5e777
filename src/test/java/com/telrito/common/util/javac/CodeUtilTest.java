/*
 * Compiles two small types with LvJavac and writes their class files into a temporary jar. It then
 * checks that CodeUtil finds the jar's top-level classes, both from the jar path and through an
 * LvClassLoader given the jar. The class map is keyed by simple name, and each key holds a list of
 * ClassNameInfo that is read here at index 0. The finally block deletes the jar whatever the
 * checks do.
 */
package com.telrito.common.util.javac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.junit.Test;

public class CodeUtilTest {

	/** A jar's top-level classes are found by simple name, with their interface flag; nested ones are left out. */
	@Test
	public void scansJarForClassNames() throws Exception {
		LvJavac c = new LvJavac();
		// Shape holds a nested Inner, so three class files are written, Shape$Inner among them.
		LvJavac.LvCompileResult rs = c.compile(new ICompilationUnit[] {
				new CompilationUnit("package z; public interface Shape { class Inner {} }".toCharArray(), "Shape", "UTF-8"),
				new CompilationUnit("package z; public class Circle implements Shape {}".toCharArray(), "Circle", "UTF-8") });
		File jar = File.createTempFile("codeutil", ".jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			for (CompilationResult one : rs.getResults().values())
				for (ClassFile cf : one.getClassFiles()) {
					// Each entry name is the package path joined with / plus .class.
					zip.putNextEntry(new ZipEntry(LvJavac.compoundChar2String(cf.getCompoundName(), "/") + ".class"));
					zip.write(cf.getBytes());
				}
		}
		try {
			CodeUtil.BasiceClassInfoLoader info = new CodeUtil.BasiceClassInfoLoader();
			CodeUtil.ananyseClass(jar.getAbsolutePath(), info);
			// Only Shape and Circle are found; the nested class is left out.
			assertEquals(2, info.getClassMap().size());
			List<ClassNameInfo> shapes = info.getClassMap().get("Shape");
			assertEquals("z.Shape", shapes.get(0).getClassFullName());
			assertTrue(shapes.get(0).isInterface());
			assertFalse(info.getClassMap().get("Circle").get(0).isInterface());
			assertNull(info.getClassMap().get("Shape$Inner"));

			LvClassLoader loader = new LvClassLoader();
			loader.addFilePath(jar.getAbsolutePath());
			CodeUtil.BasiceClassInfoLoader info2 = new CodeUtil.BasiceClassInfoLoader();
			info2.parseClassLoader(loader);
			// Reading through the loader yields the same names as scanning the jar.
			assertEquals(info.getClassMap().keySet(), info2.getClassMap().keySet());
			assertEquals("z.Circle", loader.loadClass("z.Circle").getName());
			loader.destroy();
		} finally {
			Files.delete(jar.toPath());
		}
	}
}
