package com.telrito.common.util.javac;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;

/**
 * A declaration found in code (type 1 class, 2 field, 3 method, 4 method argument; callers may use others) with its
 * declaring class, flags, type as written, source range and child declarations.
 */
public class CodeDeclareInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _name;
	private String _codeText;
	private final int _type;
	private String _declareClass;
	private boolean _static;
	private int _modifier;
	private boolean _array;
	private String _myType;
	private int _sourceStart = -1;
	private int _sourceEnd = -1;
	private List<CodeDeclareInfo> _children;

	public CodeDeclareInfo(String name, String codeText, int type) {
		_name = name;
		_codeText = codeText;
		_type = type;
	}

	/** A method of a type, e.g. name "run", text "run(String a, int b)". */
	public static CodeDeclareInfo convert(TypeDeclaration type, MethodDeclaration mth) {
		StringBuilder sb = new StringBuilder(new String(mth.selector)).append('(');
		if (mth.arguments != null)
			for (int i = 0; i < mth.arguments.length; i++)
				sb.append(i == 0 ? "" : ", ").append(mth.arguments[i].type).append(' ').append(mth.arguments[i].name);
		CodeDeclareInfo ret = new CodeDeclareInfo(new String(mth.selector), sb.append(')').toString(), 3);
		ret._declareClass = new String(type.name);
		ret._static = (mth.modifiers & ClassFileConstants.AccStatic) != 0;
		ret._modifier = mth.modifiers & (ClassFileConstants.AccPublic | ClassFileConstants.AccProtected | ClassFileConstants.AccPrivate);
		ret._myType = mth.returnType == null ? null : mth.returnType.toString();
		ret._sourceStart = mth.declarationSourceStart;
		ret._sourceEnd = mth.declarationSourceEnd;
		return ret;
	}

	/** A type as written (e.g. "List<String>[]"). */
	public static CodeDeclareInfo convert(TypeReference ref) {
		CodeDeclareInfo ret = new CodeDeclareInfo(ref.toString(), ref.toString(), 1);
		ret._myType = ref.toString();
		ret._sourceStart = ref.sourceStart;
		ret._sourceEnd = ref.sourceEnd;
		return ret;
	}

	/** A method argument: its name, and its type as written. */
	public static CodeDeclareInfo convert(Argument arg) {
		CodeDeclareInfo ret = new CodeDeclareInfo(new String(arg.name), arg.type + " " + new String(arg.name), 4);
		ret._myType = arg.type.toString();
		ret._sourceStart = arg.declarationSourceStart;
		ret._sourceEnd = arg.declarationSourceEnd;
		return ret;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getCodeText() {
		return _codeText;
	}

	/** The declaration as written (the code text). */
	public String getDeclarationName() {
		return _codeText;
	}

	public void setDeclarationName(String declarationName) {
		_codeText = declarationName;
	}

	public int getType() {
		return _type;
	}

	public boolean isMethod() {
		return _type == 3;
	}

	public String getDeclareClass() {
		return _declareClass;
	}

	public void setDeclareClass(String declareClass) {
		_declareClass = declareClass;
	}

	public boolean isStatic() {
		return _static;
	}

	public void setStatic(boolean isStatic) {
		_static = isStatic;
	}

	public void setIsStatic(boolean isStatic) {
		_static = isStatic;
	}

	/** The access flags (java.lang.reflect.Modifier PUBLIC, PROTECTED, PRIVATE; none: package). */
	public void setModifier(int modifier) {
		_modifier = modifier;
	}

	public boolean isPublic() {
		return Modifier.isPublic(_modifier);
	}

	public boolean isProtected() {
		return Modifier.isProtected(_modifier);
	}

	public boolean isPrivate() {
		return Modifier.isPrivate(_modifier);
	}

	/** Whether the declared value is an array. */
	public boolean isArray() {
		return _array;
	}

	public void setIsArray(boolean isArray) {
		_array = isArray;
	}

	/** The type as written in the source (return type, argument type). */
	public String getMyType() {
		return _myType;
	}

	public int getSourceStart() {
		return _sourceStart;
	}

	public void setSourceStart(int start) {
		_sourceStart = start;
	}

	/** The last character of the declaration. */
	public int getSourceEnd() {
		return _sourceEnd;
	}

	public void setSourceEnd(int end) {
		_sourceEnd = end;
	}

	public boolean hasValidPosition() {
		return _sourceStart >= 0 && _sourceEnd >= _sourceStart;
	}

	public List<CodeDeclareInfo> getChildren() {
		if (_children == null)
			_children = new ArrayList<>();
		return _children;
	}

	public void setChildren(List<CodeDeclareInfo> children) {
		_children = children;
	}

	public boolean hasChildren() {
		return _children != null && !_children.isEmpty();
	}

	public void addChild(CodeDeclareInfo child) {
		getChildren().add(child);
	}

	/** One line per declaration, children indented. */
	public String toLogString() {
		StringBuilder sb = new StringBuilder();
		log(sb, "");
		return sb.toString();
	}

	private void log(StringBuilder sb, String indent) {
		sb.append(indent).append(_codeText).append(_declareClass == null ? "" : " - " + _declareClass)
				.append(hasValidPosition() ? " [" + _sourceStart + ", " + _sourceEnd + "]" : "").append('\n');
		if (_children != null)
			for (CodeDeclareInfo c : _children)
				c.log(sb, indent + "  ");
	}

	public String toString() {
		return _codeText;
	}
}
