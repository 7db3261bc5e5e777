/*
 * Describes a project's resource file: its package, file name, RDN and read-only flag, with the
 * file name also serving as its display text. fromMo fills it from a ResourceFileMo record, using
 * the record's name as the file name, and isImage classifies a file by its extension.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;

import java.io.Serializable;

import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

public class ResFileInfo extends ManagedData implements Serializable {

  private static final long serialVersionUID = 2534739507674330285L;

  public ResFileInfo() throws McValidationException {
    this(MDUtil.getClassNameForSysteMO(ResFileInfo.class));
  }

	public ResFileInfo(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * These fields start as empty strings rather than null, so the getters return "" until a value
	 * is set.
	 */
	public String _package = "";
	
	public String	fileName = "";

  public String rdn = "";
  
  public boolean readOnly = false;
  
  
  
  @Override
  public String toString() {
  	// Returns the bare file name, so lists of these objects show just the name.
  	return fileName;
  }
  
	public String getFileName() { return fileName; }

	public void   setFileName(String fileName) {
		this.fileName = fileName;
	}
	
  public String getRDN() {
		return rdn;
  }
  
  public void setRDN(String rdn) {
  	this.rdn = rdn;
  } 
  
  public String 	getPackage() { return _package; }
	public void   	setPackage(String _package) {
	  this._package = _package;
	}
  
	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @param readOnly the readOnly to set
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	
	public static ResFileInfo fromMo(ResourceFileMo mo) {
  
	  try {
   
	    // Built with the checked constructor directly; a validation failure is rethrown unchecked,
	    // and the trailing null is reached only if that helper returns.
	    ResFileInfo info = new ResFileInfo();
    
	    info.setRDN(mo.getRDN());
      
      info.setPackage(mo.getPackage());
      
      info.setFileName(mo.getName());
      
      info.setReadOnly(mo.isReadOnly());
      
      return info;
      
	  } catch (McValidationException exp) {
	    ToolUtilities.throwRuntimeException(exp);
	  }
    return null;
  }
  
	public boolean isImage() {
	  return isImage(getFileName());
	}
	
	public static boolean isImage(String fileName) {
    // A missing extension becomes the empty string, and lowercasing makes the check
    // case-insensitive. For example, Logo.PNG gives png and matches, while notes.txt gives txt and
    // does not.
    String sExt = ToolUtilities.getString(ToolUtilities.getExtOfFile(fileName), "").toLowerCase();
    return ToolUtilities.isStringEqual(sExt, "gif")
        || ToolUtilities.isStringEqual(sExt, "png")
        || ToolUtilities.isStringEqual(sExt, "bmp")
        || ToolUtilities.isStringEqual(sExt, "jpg")
        || ToolUtilities.isStringEqual(sExt, "jpeg")
        || ToolUtilities.isStringEqual(sExt, "pcx")
        || ToolUtilities.isStringEqual(sExt, "tga")
        || ToolUtilities.isStringEqual(sExt, "exif")
        || ToolUtilities.isStringEqual(sExt, "fpx")
        || ToolUtilities.isStringEqual(sExt, "svg")
        || ToolUtilities.isStringEqual(sExt, "psd")
        || ToolUtilities.isStringEqual(sExt, "cdr")
        || ToolUtilities.isStringEqual(sExt, "raw")
        || ToolUtilities.isStringEqual(sExt, "tiff")
        || ToolUtilities.isStringEqual(sExt, "dxf");
	}

}
