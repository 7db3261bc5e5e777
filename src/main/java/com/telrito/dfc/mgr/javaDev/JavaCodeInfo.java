/*
 * Describes where a Java source unit lives and how it is handled, without its text: parent and
 * relative DNs, folder, package, main class, encoding, read-only flag and an optional compile
 * statistic. Package and main class are combined into a dotted full class name and a
 * slash-separated file path. The static fromJavaCode and fromMo copy the same descriptive fields
 * from a JavaCode or a JavaCodeMo. Both build through newInstance, which turns the constructor's
 * checked exception into a runtime one.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;

import java.io.Serializable;

import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;

/**
 * <h2>Java source code class.</h2>
 */
public class JavaCodeInfo extends ManagedData implements Serializable {
  
  /**
   * Set only through setCompileStastic; none of the converters or clone copies it.
   */
  CompileStastic _cmpStastic = null;

  private static final long serialVersionUID = -282411858723356497L;

  /**
   * Separator placed between package and main class in getFullClassName.
   */
  public static final String SEP = ".";
  
  public JavaCodeInfo() throws McValidationException {
    this(MDUtil.getClassNameForSysteMO(JavaCodeInfo.class));
  }

  public JavaCodeInfo(String ClassName) throws McValidationException {
    super(ClassName);
  }

  /**
   * @see #JavaCodeInfo()
   * @return null if any Exception generated
   */
  public static JavaCodeInfo newInstance() {
    try {
      return new JavaCodeInfo();
    } catch (McValidationException e) {
      ToolUtilities.throwRuntimeException(e);
    }
    // The documented null result comes from this line if ToolUtilities.throwRuntimeException
    // returns without throwing.
    return null;
  }

  public String _pdn;

  public String getPDN() {
    return _pdn;
  }

  public void setPDN(String _pdn) {
    this._pdn = _pdn;
  }

  public String _rdn;

  public String getRDN() {
    return _rdn;
  }

  public void setRDN(String _rdn) {
    this._rdn = _rdn;
  }

	/**
	 * _package , can be empty string
	 */
	public String	_package;

	/**
	 * Passes "" as the fallback for an unset package, which hasPackage, getFullClassName and
	 * getFilePath all rely on.
	 */
	public String 	getPackage() { return ToolUtilities.getString(_package, ""); }

	public boolean	hasPackage() { return !ToolUtilities.isStringEmpty(getPackage()); }

	public void   	setPackage(String _package) {
	  this._package = _package;
	}

	public String	_mainClass;

	public String 	getMainClass() { return _mainClass; }

	public void   	setMainClass(String _mainClass) {
		this._mainClass = _mainClass;
	}

	public String _folder;

	public String getFolder() {
		return _folder;
	}

	public void setFolder(String _folder) {
		this._folder = _folder;
	}

	/**
	 * Full className, contains package if package is not empty
	 */
	public String getFullClassName() {
		// For example, package com.x with main class App gives com.x.App, and an empty package
		// gives just App.
		if (ToolUtilities.isStringEmpty(getPackage()))
			return getMainClass();
		else
			return getPackage() + JavaCodeInfo.SEP + getMainClass();
	}

	/**
	 * get file path
	 */
	public String getFilePath() {
		// For example, package com.x.y with main class App gives com/x/y/App, with no extension.
		// An empty package gives /App, with a leading slash.
		return getPackage().replace('.', '/') + "/" + getMainClass();
	}

	/**
	 * Copies the descriptive fields only, leaving out the code text and doc, so the result is a
	 * lighter view of the same unit.
	 */
	public static JavaCodeInfo fromJavaCode(JavaCode code) {
		JavaCodeInfo o = JavaCodeInfo.newInstance();
		o.setRDN(code.getRDN());
		o.setPDN(code.getPDN());
		o.setFolder(code.getFolder());
		o.setPackage(code.getPackage());
		o.setMainClass(code.getMainClass());
		o.setEncoding(code.getEncoding());
		o.setReadOnly(code.isReadOnly());
		return o;
	}

	public static JavaCodeInfo fromMo(JavaCodeMo mo) {
		JavaCodeInfo o = JavaCodeInfo.newInstance();
		o.setRDN(mo.getRDN());
		o.setPDN(mo.getPDN());
		o.setFolder(mo.getFolder());
		o.setPackage(mo.getPackage());
		o.setMainClass(mo.getMainClass());
		o.setEncoding(mo.getEncoding());
		o.setReadOnly(mo.isReadOnly());
		return o;
	}

	public Object clone() {
		JavaCodeInfo o = JavaCodeInfo.newInstance();
		o.setPDN(this.getPDN());
		o.setRDN(this.getRDN());
	    o.setFolder(this.getFolder());
	    o.setPackage(this.getPackage());
	    o.setMainClass(this.getMainClass());
	    o.setReadOnly(this.isReadOnly());
		return o;
	}

	public CompileStastic getCompileStastic() {
		return _cmpStastic;
	}

	public void setCompileStastic(CompileStastic _cmpStastic) {
		this._cmpStastic = _cmpStastic;
	}

	public boolean _readOnly;
	public String _encoding;

	public boolean isReadOnly() {
		return _readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this._readOnly = readOnly;
	}

	public String getEncoding() {
		return _encoding;
	}

	public void setEncoding(String encoding) {
		this._encoding = encoding;
	}

	/**
	 * Always reports true, whatever the object's state.
	 */
	public boolean isMonitorBySMDomain() {
		return true;
	}

}
