package com.telrito.dfc.gui.javaDev;

import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.project.gui.Javac.JavaCodeCompiler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblem;
import org.eclipse.jdt.internal.compiler.problem.ProblemSeverities;

/**
 * Compiles the code of a Java project on the server: a copy of {@link #getOriginalCode()} holding
 * the editor's text goes to the server, which compiles it with the rest of its project.
 */
public abstract class JavaRmiCompiler extends JavaCodeCompiler {

	/** The stored code the editor shows. */
	public abstract JavaCode getOriginalCode();

	@Override
	protected ClassLoader getClassLoader() {
		return dfcutil.getInstance().getValidClassLoader();
	}

	@Override
	protected List<CategorizedProblem> compile(String code) throws Exception {
		JavaCode orig = getOriginalCode();
		if (orig == null)
			return new ArrayList<CategorizedProblem>();
		JavaCode copy = (JavaCode) orig.clone();
		copy.setCode(code.toCharArray());
		List<LvProblem> probs = dfcutil.getDfcIntf().compileSingleCode(copy, false);
		List<CategorizedProblem> lst = new ArrayList<CategorizedProblem>();
		if (probs != null)
			for (LvProblem p : probs)
				lst.add(new DefaultProblem(getUnitFileName().toCharArray(), p.getMessage(), p.getID(), new String[0],
						p.isError() ? ProblemSeverities.Error : ProblemSeverities.Warning, p.getSourceStart(), p.getSourceEnd(),
						p.getSourceLineNumber(), 0));
		return lst;
	}
}
