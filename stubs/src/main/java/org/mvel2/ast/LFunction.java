// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork gives Function these members).
package org.mvel2.ast;

import org.mvel2.LJava;
import org.mvel2.ParserContext;

/** A {@link Function} that can be made empty by a subclass (one that delegates to another function). */
public class LFunction extends Function {
	private static final long serialVersionUID = 1L;

	/** An empty function without name or parameters; it is declared in no context (a subclass may name it later). */
	protected LFunction() {
		super(null, new char[0], new char[0], 0, new ParserContext() {
			public void declareFunction(Function function) {
			}
		});
	}

	/** The parser context of the compiled body, or null. */
	public ParserContext getCompiledBlockCtx() {
		return LJava.getCompiledBlockCtx(this);
	}
}
