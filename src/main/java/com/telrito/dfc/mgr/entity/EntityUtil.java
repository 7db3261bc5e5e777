package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;

import java.util.List;
import java.util.Map;

import modeldef.com.telrito.env.EnvMO;

/**
 * 数据实体工具类（数据库表或文件名)<br>
 */
public class EntityUtil {

	/**
	 * 实体名（表名，文件名，接口路径，目录）中标识运行时动态计算部分的关键字。<br>
	 * 正常的数据实体名将直接被当做表名、文件名，目录名，作为服务接口参数去操作数据。<br>
	 * 在此关键字中间的内容将被当做实体规则解析
	 */
	public static final String KEY = "@";

	/**
	 * 根据数据库映射的配置(MdaEntity),基于规则计算出真实的数据表名，文件名。
	 * 
	 * @param entity
	 *            数据库映射的配置(MdaEntityMO)
	 * @param envMo
	 *            环境变量 (EnvMO)
	 * @param mapValue
	 *            参数map
	 * @return 实际的表名或文件名
	 * @throws Exception
	 */
	public static String calcRealEntityName(MdaEntity entity, EnvMO envMo, Map mapValue, EntityClassIntf entIntf)
			throws Exception {
		// Rule tokens are resolved first, then environment variables are replaced in the result.
		String sOrgName = calcRealEntityName(entity, mapValue, entIntf);
		return entIntf.replaceEnvVar(envMo, sOrgName);
	}

	/**
	 * 根据数据库映射的配置(MdaEntity),基于规则计算出真实的数据表名，文件名。
	 * 
	 * @param entity
	 *            数据库映射的配置(MdaEntityMO)
	 * @param mapValue
	 *            参数map
	 * @return 实际的表名或文件名
	 * @throws Exception
	 */
	public static String calcRealEntityName(MdaEntity entity, Map mapValue, EntityClassIntf entIntf) throws Exception {
		return calcRealEntityName(entity, mapValue, entIntf, true);
	}

	/**
	 * 根据数据库映射的配置(MdaEntity),基于规则计算出真实的数据表名，文件名。
	 * 
	 * @param entity
	 *            数据库映射的配置(MdaEntityMO)
	 * @param mapValue
	 *            参数map
	 * @return 实际的表名或文件名
	 * @throws Exception
	 */
	public static String calcRealEntityName(MdaEntity entity, Map mapValue, EntityClassIntf entIntf, boolean strict)
			throws Exception {
		// Only DB and file entities have a name pattern. Any other entity yields null.
		if (entity instanceof DBEntity) {
			return calcRealEntityName(((DBEntity) entity).getTable(), mapValue, entIntf, strict);
		} else if (entity instanceof FileEntity) {
			return calcRealEntityName(((FileEntity) entity).getFileName(), mapValue, entIntf, strict);
		} else {
			return null;
		}

	}

	/**
	 * 根据配置的文本(sFormatTableName)替换里面的变量，生成最终的表名，文件名。
	 * 
	 * @param sFormatTableName
	 *            配置的文本,如"@YEAR@_@MONTH@_task"
	 * @param mapValue
	 *            参数map
	 * @return String 实际的表名
	 * @throws Exception
	 */
	public static String calcRealEntityName(String sFormatTableName, Map mapValue, EntityClassIntf entIntf)
			throws Exception {
		return calcRealEntityName(sFormatTableName, mapValue, entIntf, true);
	}

	/**
	 * 根据配置的文本(sFormatTableName)替换里面的变量，生成最终的表名，文件名。
	 * 
	 * @param sFormatTableName
	 *            配置的文本,如"@YEAR@_@MONTH@_task"
	 * @param envMo
	 *            环境变量 (EnvMO)
	 * @param mapValue
	 *            参数map
	 * @return String 实际的表名
	 * @throws Exception
	 */
	public static String calcRealEntityName(String sFormatTableName, EnvMO envMo, Map mapValue, EntityClassIntf entIntf,
			boolean strict) throws Exception {
		String sOrgName = calcRealEntityName(sFormatTableName, mapValue, entIntf, strict);
		return entIntf.replaceEnvVar(envMo, sOrgName);
	}

	/**
	 * 根据配置的文本(sFormatTableName)替换里面的变量，生成最终的表名，文件名。
	 * 
	 * @param sFormatTableName
	 *            配置的文本,如"@YEAR@_@MONTH@_task"
	 * @param mapValue
	 *            参数map
	 * @return String 实际的表名
	 * @throws Exception
	 */
	public static String calcRealEntityName(String sFormatTableName, Map mapValue, EntityClassIntf entIntf,
			boolean strict) throws Exception {
		String sRealTableName = "";
		// Splits on "@". For example "@YEAR@_task" becomes the variable YEAR followed by the text
		// "_task". A null mapValue passes a null name set.
		List<StringToken> lstTokens = StringToken.parsToken(sFormatTableName, KEY, mapValue == null ? null : mapValue
				.keySet());
		for (StringToken stk : lstTokens) {
			String value = null;
			switch (stk.getType()) {
			case StringToken.TYPE_VAR:// 数据项
				String stkName = stk.getValue();
				EntityRule entRule = entIntf.getEntityRule(stkName);
				// An undefined rule always throws, even when strict is false.
				if (entRule == null) {
					throw new Exception(SrvRes.getString("Entity rule is note defined") + " : " + stkName);
				}
				try {
					value = entRule.calcValue(mapValue);
				} catch (Exception e) {
					// When not strict, a rule that fails to compute keeps its marker, so
					// "@YEAR@_task" comes back unchanged.
					if (strict) {
						throw e;
					} else {
						value = KEY + stkName + KEY;
					}
				}
				sRealTableName += value;
				break;
			case StringToken.TYPE_TEXT:
				sRealTableName += stk.getValue();
				break;
			default:
				break;// never here
			}
		}
		return sRealTableName;
	}

	/**
	 * 直接创建文件或动态创建数据库表
	 * 
	 * @param entity
	 *            数据实体（文件或数据库)
	 * @param env
	 *            运行环境
	 * @param vars
	 *            参数实际值
	 * @param entIntf
	 *            实体规则
	 * @return 实际创建的文件名或Table名
	 * @throws Exception
	 */
	public static String createEntity(MdaEntity entity, EnvMO env, Map<String, String> vars, EntityClassIntf entIntf)
			throws Exception {
		// Null is rejected with an exception. Entities that are neither DB nor file entities
		// return null without creating anything.
		if (entity == null) {
			throw new Exception(SrvRes.getString("Entity is null, can not be created"));
		} else if (entity instanceof DBEntity) {
			return DBEntityFactory.getFactory().createDBEntity((DBEntity) entity, env, vars, entIntf);
		} else if (entity instanceof FileEntity) {
			return FileEntityUtil.createFileEntity((FileEntity) entity, env, vars, entIntf);
		} else {
			return null;
		}
	}

}
