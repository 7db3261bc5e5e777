/*
 * Shared names for the SVN export. They cover the subfolder for each kind of data under the local
 * export folder, the temp folders, the separator used to combine two RDNs, and the encodings for
 * file content and file names.
 */
package com.telrito.dfc.mgr.svn;

import java.io.File;

public class SvnConst {
	public static final String FOLDER_PIM = "SVN_SUBFODLER_PIM";

	public static final String FOLDER_PSM = "SVN_SUBFODLER_PSM";

	public static final String FOLDER_ENV = "SVN_SUBFODLER_ENV";
	
	public static final String FOLDER_ENV_VAR = "SVN_SUBFODLER_ENV_VAR";

	public static final String FOLDER_ENUM = "SVN_SUBFODLER_ENUM";

	public static final String FOLDER_ENTITY = "SVN_SUBFODLER_EntityClass";
	
	public static final String SVN_QUERY_HIS_FOLDER = "temp" + File.separator + "SVN_QUERY_HIS_FOLDER";
	
	public static final String SVN_UPDATE_COPY_FOLDER = "temp" + File.separator + "SVN_UPDATE_COPY_FOLDER"; 
	
	public static final String ENV_NAME_PROPERTY = "ENV_NAME_PROPERTY"; 
	
	/**
	 * combineRdn places this between an old RDN and a new one, and the getOrgRdn and getNewRdn
	 * helpers search for it.
	 */
	public static final String RDN_COMBINE_SEPERATOR = "______";

	public static final String LOCAL_ROOT_FOLDER = "temp" + File.separator + "SVN_EXPORT_ROOT_FOLDER";

	public static final String LOCAL_SUB_FOLDER = "DRS_SVN_FILE";

	public static final File FILE_LOCAL_ROOT_FOLDER = new File(LOCAL_ROOT_FOLDER);

	/**
	 * A relative path, so it resolves against the working directory. Each proc's getFolder appends
	 * its own subfolder to this path.
	 */
	public static final File FILE_LOCAL_FOLDER = new File(FILE_LOCAL_ROOT_FOLDER, LOCAL_SUB_FOLDER);
	
	public static final String FILE_CONTENT_ENCODING = "UTF-8";
	
	public static final String FILE_NAME_ENCODING = "GBK";
	
	public static final String SVN_MODEL_EXT_USER_PROP = "SVN_MODEL_EXT_USER_PROP";
}
