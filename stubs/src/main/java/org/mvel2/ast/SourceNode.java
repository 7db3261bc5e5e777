// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork gives its nodes their source text).
package org.mvel2.ast;

import org.mvel2.debug.DebugTools;

/** A node that gives its source text (toString, getName), as the fork's nodes do. */
public class SourceNode extends ASTNode {
	private static final long serialVersionUID = 1L;

	public SourceNode(ASTNode node) {
		nameCache = textOf(node);
		name = nameCache.toCharArray();
		egressType = node.getEgressType();
	}

	/** The source text of a node: its name, a literal's value, a substatement or an operation in parentheses. */
	public static String textOf(ASTNode node) {
		if (node instanceof BinaryOperation) {
			BinaryOperation op = (BinaryOperation) node;
			return "(" + textOf(op.getLeft()) + " " + DebugTools.getOperatorSymbol(op.getOperation()) + " " + textOf(op.getRight()) + ")";
		}
		if (node instanceof Substatement)
			return "(" + node.getName() + ")";
		if (node.isLiteral())
			return node.getLiteralValue() instanceof String ? "'" + node.getLiteralValue() + "'" : String.valueOf(node.getLiteralValue());
		return node.getName();
	}

	@Override
	public String toString() {
		return nameCache;
	}
}
