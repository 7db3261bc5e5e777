/*
 * Drives a Java project on the server through the shared dfcImpl, backed by an in-memory H2 model
 * database. The first test creates a project, folder and class, then checks that the class
 * compiles, that a name search finds it, and that the exported jar runs it. The second checks that
 * a compile problem is reported and that a second class of the same name is refused. The third
 * links two projects to each other. setUp must run before any test, and all tests share one
 * database, so the search count of one relies on no other stored class matching "Add".
 */
package com.telrito.dfc.mgr.javaDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * A Java project on the server, as the developer client drives it: created with a folder and a
 * class, compiled, the class found by the class search, and the project exported as a zip whose
 * jar runs the class.
 */
public class JavaProjectMgrTest {

	/**
	 * Set once in setUp and used by every test.
	 */
	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		// Points the pool at an H2 memory database; DB_CLOSE_DELAY=-1 keeps it alive while the JVM
		// runs, so rows created by one test remain for the others.
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:javapj;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
	}

	/**
	 * Wraps body in a class cls of package demo.calc, e.g. cls "Adder" gives "package
	 * demo.calc;\npublic class Adder {\n<body>\n}\n"; the owner is given by the project's DN and
	 * the folder by the folder's RDN.
	 */
	static JavaCode newCode(JavaProjectMo pj, JavaFolderMo folder, String cls, String body) throws Exception {
		JavaCode code = new JavaCode();
		code.setPackage("demo.calc");
		code.setMainClass(cls);
		code.setCode(("package demo.calc;\npublic class " + cls + " {\n" + body + "\n}\n").toCharArray());
		code.setPDN(pj.getDN());
		code.setFolder(folder.getRDN());
		return code;
	}

	@Test
	public void createCompileSearchExport() throws Exception {
		JavaProjectMo pj = new JavaProjectMo();
		pj.setName("calc");
		// Reassigned because the returned project carries the RDN and DN used by later calls.
		pj = dfc.createJavaProject(pj);
		JavaFolderMo src = dfc.createJavaFolder(pj.getRDN(), "src");
		dfc.createJavaCode(newCode(pj, src, "Adder", "public int add(int a, int b) { return a + b; }"));
		// The qualified name is the package from newCode plus the class name.
		assertTrue(dfc.getCompileProblems(pj.getRDN(), "demo.calc.Adder").isEmpty());

		List<ClassNameInfoExt> found = dfc.searchClassInfo("Add", false, 10);
		assertEquals(1, found.size());
		assertTrue(found.get(0).toString(), found.get(0).toString().contains("demo.calc.Adder"));

		File jar = null;
		// The exported zip is read from memory, and only its calc.jar entry is written to a temp
		// file.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(dfc.exportProject2BinZip(pj.getRDN(), false)))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (e.getName().equals("calc.jar")) {
					jar = File.createTempFile("calc", ".jar");
					Files.write(jar.toPath(), in.readAllBytes());
				}
			}
		}
		// A null parent leaves only the bootstrap loader above, so demo.calc.Adder can come only
		// from the exported jar, not from the test classpath.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			Class<?> c = cl.loadClass("demo.calc.Adder");
			Object adder = c.getDeclaredConstructor().newInstance();
			// invoke returns a boxed Integer, so 2 + 3 is compared as Integer 5.
			assertEquals(5, c.getMethod("add", int.class, int.class).invoke(adder, 2, 3));
		}
	}

	/** A class that does not compile has its problems listed; a class name is taken only once. */
	@Test
	public void compileProblemsAndDuplicateClass() throws Exception {
		JavaProjectMo pj = new JavaProjectMo();
		pj.setName("broken");
		pj = dfc.createJavaProject(pj);
		JavaFolderMo src = dfc.createJavaFolder(pj.getRDN(), "src");
		// undefinedName resolves to nothing, so exactly one problem naming it is expected.
		dfc.createJavaCode(newCode(pj, src, "Bad", "public int f() { return undefinedName; }"));
		List<LvProblem> probs = dfc.getCompileProblems(pj.getRDN(), "demo.calc.Bad");
		assertEquals(1, probs.size());
		assertTrue(probs.get(0).toString(), probs.get(0).toString().contains("undefinedName"));
		try {
			// Even with an empty body, the same qualified class in the same project must be
			// refused with a message naming demo.calc.Bad.
			dfc.createJavaCode(newCode(pj, src, "Bad", ""));
			fail("the same class twice");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("demo.calc.Bad"));
		}
	}

	/** Two projects that depend on each other: each still finds the other, once. */
	@Test
	public void dependencyCycle() throws Exception {
		JavaProjectMo a = new JavaProjectMo();
		a.setName("cycA");
		a = dfc.createJavaProject(a);
		JavaProjectMo b = new JavaProjectMo();
		b.setName("cycB");
		b = dfc.createJavaProject(b);
		// Each project gets the other as a dependency, closing a cycle.
		dfc.setDependProject(a, Arrays.asList(b.getRDN()));
		dfc.setDependProject(b, Arrays.asList(a.getRDN()));
		// The expected result is exactly one entry, cycB, so neither a itself nor a repeat of b
		// may appear.
		List<JavaProjectMo> deps = JavaProjectMgr.getInstance().getAllDependProjects(a);
		assertEquals(1, deps.size());
		assertEquals("cycB", deps.get(0).getName());
	}
}
