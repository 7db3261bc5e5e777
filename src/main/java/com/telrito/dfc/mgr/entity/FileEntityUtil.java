/*
 * Converts a file entity to and from a one-element XML form holding the file name and an optional
 * separator, and creates the real file for an entity. createFileEntity resolves the configured
 * name through the inherited calcRealEntityName, which expands rule tokens and environment
 * variables, then creates an empty file with that name.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.ToolUtilities;

import java.io.IOException;
import java.util.Map;

import modeldef.com.telrito.env.EnvMO;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * FileEntity工具类<br>
 */
public class FileEntityUtil extends EntityUtil {

	/**
	 * Element name written by convert2String; parsing reads only the attributes and does not check
	 * it.
	 */
	public static final String FILE_ENTITY = "fileentity";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String SEPARATOR = "SEPARATOR";

	/**
	 * 解析FileEntity配置XML<br>
	 * 不会抛出任何错误<br>
	 * 
	 * @param sXml
	 *            配置文件。格式如： <fileentity FILE_NAME="FILE_NAME"
	 *            SEPARATOR=","></fileentity>
	 * @return
	 */
	public static FileEntity parseXmlWithoutError(String sXml) {
		if (ToolUtilities.isStringEmpty(sXml)) {
			return null;
		}
		// Any parse failure is printed and returned as null instead of thrown; a missing SEPARATOR
		// attribute gives a null separator.
		try {
			Element ele = ToolUtilities.xmlString2Element(sXml);
			String sFileName = ele.attributeValue(FileEntityUtil.FILE_NAME);
			String sSpliter = ele.attributeValue(FileEntityUtil.SEPARATOR);
			FileEntity entity = new FileEntity(sFileName);
			entity.setFileSeparator(sSpliter);
			return entity;
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * 将FileEntity主对象转换成xml字符串
	 * 
	 * @param entity
	 *            文件实体
	 * @return String格式配置文件。
	 * @throws IOException
	 */
	public static String convert2String(FileEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}
		Element ele = DocumentFactory.getInstance().createElement(FILE_ENTITY);
		ele.addAttribute(FILE_NAME, entity.getFileName());
		// An empty separator is left out, so parsing the result back gives a null separator.
		if (!ToolUtilities.isStringEmpty(entity.getFileSeparator())) {
			ele.addAttribute(SEPARATOR, entity.getFileSeparator());
		}
		return ToolUtilities.xmlElement2String(ele);
	}

	/**
	 * 直接创建文件<br>
	 * 
	 * @param entity
	 *            数据实体（文本格式文件)
	 * @param env
	 *            运行环境
	 * @param vars
	 *            参数实际值
	 * @param entIntf
	 *            实体规则
	 * @return 实际创建的文件名
	 * @throws Exception
	 */
	public static String createFileEntity(FileEntity entity, EnvMO env, Map<String, String> vars, EntityClassIntf entIntf)
			throws Exception {
		if (entity == null) {
			throw new Exception("Entity is null, can not be created");
		} else {
			// Runs in strict mode: a rule whose value can not be calculated throws instead of
			// leaving its token in the name.
			String sFileName = calcRealEntityName(entity, env, vars, entIntf);
			ToolUtilities.createFile(sFileName, "");
			return sFileName;
		}
	}

}
