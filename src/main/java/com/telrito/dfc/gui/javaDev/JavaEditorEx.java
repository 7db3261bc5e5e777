package com.telrito.dfc.gui.javaDev;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.Javac.JavaCodeCompiler;
import com.project.gui.Javac.JavaEditor;

/**
 * The Java editor of the client: classes resolve through the client's class loader (or the
 * server, with a {@link JavaRmiCompiler}), breakpoints are those of {@link JavaGuiDebugger}, and
 * declarations outside the code open in their own editor.
 */
@SuppressWarnings("serial")
public class JavaEditorEx extends JavaEditor {

	public JavaEditorEx(ClassInfoQuery classInfoQuery) {
		super(classInfoQuery, new JavaCodeCompiler() {
			@Override
			protected ClassLoader getClassLoader() {
				return dfcutil.getInstance().getValidClassLoader();
			}
		});
	}

	public JavaEditorEx(ClassInfoQuery classInfoQuery, JavaRmiCompiler compiler) {
		super(classInfoQuery, compiler);
	}

	@Override
	public void OpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
		SvGuiUtil.gotoJavaDeclaration(dec);
	}

	@Override
	public boolean isLineBreakPoint(int iLine) {
		return JavaGuiDebugger.getInstance().getExistBreakpoint(createBreakpoint(iLine)) != null;
	}

	@Override
	public void OnToggleBreakpoint(String fullCl, int iLineNo, boolean isNewBP) {
		try {
			LvBreakpoint bk = createBreakpoint(iLineNo);
			if (isNewBP)
				JavaGuiDebugger.getInstance().addBreakpoint(bk);
			else
				JavaGuiDebugger.getInstance().removeBreakpoint(bk);
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}
}
