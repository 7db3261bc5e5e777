/*
 * Holds one Java source unit, its text as a char array plus a doc string, on top of the location
 * and flags kept by JavaCodeInfo. It converts to and from the persisted JavaCodeMo record: fromMo
 * reads the Unix-form code text, and toMo derives the record ID and table from the RDN.
 * newInstance wraps the checked constructor so that fromMo and clone can build objects without
 * declaring McValidationException.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;

/**
 * <h2>Java source code class.</h2>
 */
public class JavaCode extends JavaCodeInfo {

	private static final long	serialVersionUID	= 102808933721463320L;

	public JavaCode() throws McValidationException {
		// The no-argument form takes its managed-data class name from JavaCode itself.
		this(MDUtil.getClassNameForSysteMO(JavaCode.class));
	}

	public JavaCode(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * @see #JavaCode()
	 * @return null if any Exception generated
	 */
	public static JavaCode newInstance() {
		try {
			return new JavaCode();
		} catch (McValidationException e) {
			ToolUtilities.throwRuntimeException(e);
		}
		return null;
	}

	/**
	 * init default java code
	 */
	public void	initDefaultCode() {
		// Builds a minimal class skeleton. For example, package a.b with main class Foo gives
		// "package a.b;\n\npublic class Foo\n{\n\n}\n", and with no package the package line is
		// left out.
		String str = "";
		if (hasPackage())
			str += "package " + getPackage() + ";\n\n";
		str += "public class " + getMainClass() + "\n{\n\n}\n";
		setCode(str.toCharArray());
	}

	public char[]	_code;

	public char[]	getCode() { return _code; }

	/**
	 * Throws NullPointerException if no code has been set, since _code starts as null; toMo
	 * reaches this path through setCode.
	 */
	public String getCodeS() { return new String(_code); }

	public void		setCode(char[] _code) {
		this._code = _code;
	}

	public String	_doc;

	public String 	getDoc() { return _doc; }

	public void   	setDoc(String _doc) {
		this._doc = _doc;
	}

	
	public static JavaCode fromMo(JavaCodeMo mo) {
		JavaCode o = JavaCode.newInstance();
		o.setRDN(mo.getRDN());
		o.setPDN(mo.getPDN());
		o.setFolder(mo.getFolder());
		o.setPackage(mo.getPackage());
		o.setMainClass(mo.getMainClass());
		o.setEncoding(mo.getEncoding());
		o.setDoc(mo.getDoc());
		o.setCode(mo.getCodeUnix().toCharArray());
		o.setReadOnly(mo.isReadOnly());
		return o;
	}
	
	public static JavaCodeMo toMo(JavaCode code){
	  try{
			JavaCodeMo mo = new JavaCodeMo();
			// ID and table are set only when an RDN exists, so an unsaved object yields a record
			// without them; the RDN string itself is not copied into the record.
			if(!ToolUtilities.isStringEmpty(code.getRDN())) {
				mo.setID(DNParser.getID(code.getRDN()));
				mo.setDBAccessTable(DNParser.getClassName(code.getRDN()));
			}
			mo.setPDN(code.getPDN());
			mo.setFolder(code.getFolder());
			mo.setPackage(code.getPackage());
			mo.setMainClass(code.getMainClass());
			mo.setDoc(code.getDoc());
			mo.setCode(code.getCodeS());
			mo.setEncoding(code.getEncoding());
			mo.setReadOnly(code.isReadOnly());
			return mo;
	  }catch (McValidationException e) {
		  ToolUtilities.throwRuntimeException(e);
		}
	  return null;
	}
	
	@Override
	public Object clone() {
		JavaCode o = JavaCode.newInstance();
		o.setPDN(this.getPDN());
		o.setRDN(this.getRDN());
		o.setFolder(this.getFolder());
		o.setPackage(this.getPackage());
		o.setMainClass(this.getMainClass());
		o.setEncoding(this.getEncoding());
		// The char array is shared, not copied, so edits to one object's array also show in the
		// clone.
		o.setCode(this.getCode());
		o.setDoc(this.getDoc());
		o.setReadOnly(this.isReadOnly());
		return o;
	}

	/**
	 * @return {@link #toMo(JavaCode)}
	 */
	public JavaCodeMo toMo() {
		return toMo(this);
	}
	

}
