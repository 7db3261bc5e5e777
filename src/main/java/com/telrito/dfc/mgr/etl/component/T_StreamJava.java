/*
 * Submits the stream code as a Java source file instead of Scala. When no file name is set, the
 * code is compiled in memory only to read the first declared type name, which becomes the file
 * name.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.spark.CommitFilesInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavac;

import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;

public class T_StreamJava extends T_StreamCode {

	@Override
	public void setSourceFileInfo(SparkCallInfo callInfo) { 
		if (ToolUtilities.isStringEmpty(callInfo.getFileName())) { 
			try {
				String sCode = getCode();
				LvJavac compiler = new LvJavac();
				// For example, code declaring class WordCount is committed as WordCount.java. Any
				// compile or lookup failure, such as a unit with no types, falls back to a
				// UUID-based name.
				LvJavac.LvCompileResult result = compiler.compile(new ICompilationUnit[] {
						new CompilationUnit(sCode.toCharArray(), "newClass", "UTF-8") });

				// 用第一个编译单元的第一个类型名作为源文件名
				if (result != null && result.getLvJavac() != null
						&& !ToolUtilities.isObjectEmpty(result.getLvJavac().getCompilationUnits())) {
					// If no compilation unit comes back, the name stays empty and the file is
					// committed as ".java".
					callInfo.setFileName(new String(((CompilationUnitDeclaration) result.getLvJavac()
							.getCompilationUnits().get(0)).types[0].name));
				} 
			} catch (Throwable exp) { 
				ToolUtilities.error(LOG(), "Failed to compile for getting main class name", exp);
				callInfo.setFileName(ToolUtilities.allockUUIDWithUnderline()); 
			}
		}

		CommitFilesInfo fileInfo = callInfo.getCommitFileInfo();
		if (fileInfo == null)
			fileInfo = new CommitFilesInfo();

		String sFile = callInfo.getFileName() + ".java";
		trace("Commit source code : " + sFile);

		// The source goes into the Java file map, where the parent uses the Scala map.
		fileInfo.getJavaFiles().put(sFile, getCode());
		callInfo.setCommitFileInfo(fileInfo);
	}
}
