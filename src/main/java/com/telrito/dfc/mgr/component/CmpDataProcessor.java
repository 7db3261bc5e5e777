/*
 * Converts a stream's metadata rows into database column definitions and writes or reads data-set
 * cells according to column type. It also builds IO connection parameters (db, redis or hdfs) from
 * the IO config stored in the runtime context, and database parameters for global tables. The
 * class keeps no state of its own, so each method works only from its arguments. prepareTmpIOParam
 * runs prepareIOParam and then switches the result to a non-appending temporary target. The
 * context-based prepareGlobalTableParam gathers the pool RDN and operation time and then hands off
 * to the four-argument overload, which builds the appending target.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.dataprocess.meta.HDFSFileParam;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.dataprocess.meta.MetaColumn;
import com.telrito.common.dataprocess.meta.RedisParam;
import com.telrito.common.dataprocess.meta.SysDefColumnType;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.DBDataSourceIntf;

import java.sql.Blob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.component.CmpIOConf;

import oracle.sql.CLOB;
import oracle.sql.RAW;

import org.mvel2.OpTime;

/**
 * 数据流转换与处理公用类：<br>
 * 1、数据流转换为其他格式<br>
 * (例如将数据流转换为JDBC格式的DBMeta以支持创建临时表)<br>
 * 2、按列类型写入/读取数据集的单元格数据<br>
 * 3、准备IO参数及全局表的数据库参数<br>
 */
public class CmpDataProcessor {

	/**
	 * 数据流转换为其他格式<br>
	 * (例如将数据流转换为JDBC格式的DBMeta以支持创建临时表)
	 * 
	 * @param csData
	 * @return
	 */
	public List<MetaColumn> convert2DbMeta(CStreamData csData)
			throws Exception {
		// Builds one MetaColumn per metadata row, in row order. Each column's name, type code,
		// default clause and nullability are read from that row's cells.
		List<MetaColumn> lstCols = new ArrayList();
		int nameID = csData.getNameHeaderID();
		int dtypeID = csData.getDTypeColumn();
		CmpMeta fMeta = csData.getMeta();
		List<CmpField> rows = csData.getMetaRows();
		for (CmpField cmpField : rows) {
			// A row with no name cell gets an empty name. A row with no type cell gets the code
			// -1, which convertType resolves.
			String name = cmpField.getString(nameID, "");
			int dtype = cmpField.getInteger(dtypeID, -1);
			// The default clause defaults to null and nullability to true when the metadata does
			// not define them.
			String dftText = fMeta.getDefaultClause(cmpField, null);
			boolean canBeNull = fMeta.canBeNull(cmpField, true);
			MetaColumn meta = new MetaColumn(convertType(dtype), name);
			meta.setDefaultValue(dftText);
			meta.setCanBeEmpty(canBeNull);
			lstCols.add(meta);
		}
		return lstCols;
	}

	/**
	 * Any Throwable from the lookup, such as an unknown type code, gives STRING, so column
	 * creation never fails on the type alone.
	 */
	public SysDefColumnType convertType(int dtype){
		try {
			return SysDefColumnType.valueof(dtype);
		} catch (Throwable err) {
			//当字段类型在标准容器内找不到时，反馈STRING类型
			return SysDefColumnType.STRING;
		}
	}
	
	/**
	 * Writes one row by walking the output set's columns, not rowData. Extra values in rowData are
	 * ignored, and columns past its end are written as null. mapColType must hold an entry for
	 * every column index, because its value is unboxed to int.
	 */
	public void setRowData(DPOutputDataSet rs,Map<Integer,Integer> mapColType, List<Object> rowData) throws Exception {
		// A null row writes nothing at all, not even nulls.
		if(rowData==null) return ;
		List<MetaColumn> cols= rs.getMetaData();
		int iCnt = cols.size();
		for (int i = 0; i < iCnt; i++) {
			MetaColumn meta = cols.get(i);
			Object data = null;
			if(i<rowData.size()){
				data = rowData.get(i);
			}
			setCellData(rs,i, mapColType.get(i), data);
		}
	}
	/**
	 * 
	 * @param rs
	 * @param columnIndex 从0开始
	 * @param dataType
	 * @param value
	 * @throws Exception
	 */
	public void setCellData(DPOutputDataSet rs,int columnIndex, int dataType,Object value) throws Exception {
		// columnIndex is 0-based, but the data set's setters take 1-based positions, so index 0 is
		// written as column 1.
		MetaColumn column = rs.getMetaData().get(columnIndex);
		SysDefColumnType dType = null;
		int columnNo = columnIndex+1;
		try {
			// The type is resolved before the null check, so an unknown type code fails even for a
			// null value. The failure is wrapped by the catch below, with Type=null.
			dType=SysDefColumnType.valueof(dataType);
			if(value==null){
				rs.setObject(columnNo, value);
				return;
			}
			if(dataType==SysDefColumnType.NUMBER.getDefType()){
				rs.setObject(columnNo, ToolUtilities.getBigDecimal(value));
				return;
			}
			if(dataType==SysDefColumnType.INTEGER.getDefType()){
				rs.setObject(columnNo, ToolUtilities.getInteger(value));
				return;
			}
			if(dataType==SysDefColumnType.LONG.getDefType()){
				rs.setObject(columnNo, ToolUtilities.getLong(value));
				return;
			}
			if(dataType==SysDefColumnType.TIMESTAMP.getDefType()){
				// The value is turned into text and parsed as a time. If the parser yields no
				// calendar, a null is written instead of failing.
				Calendar cal = ToolUtilities.timeString2Calendar(""+value);
				if(cal!=null){
					rs.setObject(columnNo, new Timestamp( cal.getTimeInMillis()));
				} else {
					rs.setObject(columnNo, null);
				}
				return;
			}
			// RAW accepts only byte arrays, Oracle RAW values or Blobs. A Blob's stream is read
			// fully into memory, and any other class fails with its value and class name in the
			// message.
			if(dataType==SysDefColumnType.RAW.getDefType()){
				if(value instanceof byte[]){
					rs.setBytes(columnNo, (byte[])value);
					return;
				} else if(value instanceof RAW){
					rs.setBytes(columnNo, ((RAW)value).getBytes());
					return;
				} else if(value instanceof Blob){
					byte[] bt = ToolUtilities.readAndCloseInputStream(((Blob)value).getBinaryStream());
					rs.setBytes(columnNo, bt);
					return;
				} else {
					throw new Exception(SrvRes.getString("Can not convert data to RAW format")+", Value="+value+"("+value.getClass().getName()+")");
				}
			}
			// Types not handled above are passed through unchanged.
			rs.setObject(columnNo, value);
		}catch(Throwable err){
			// Every failure, including conversion errors, is rethrown with the column name, value
			// and type, and the cause is kept.
			throw new Exception(SrvRes.getString("Failed to set cell data")+" : "+column.getColumnName()+", Value="+value+", Type="+dType, err);
		}

	}
	
	
	/**
	 * 获得指定列名的数据，CLOB类型以字符串返回
	 * @param rs
	 * @param fieldName
	 * @param dType
	 * @return
	 * @throws Exception
	 */
	public Object getData(DPInputDataSet rs,String fieldName,int dType) throws Exception {
		try { 
			// Reads by column name. A CLOB is re-read as text so callers get a String instead of
			// the driver's object.
			Object data = rs.getObject(fieldName);
			if(data==null){
				return data;
			}
			if(data instanceof CLOB){
				return rs.getString(fieldName);
			}
			// Any Exception, such as a missing field, yields null. Callers therefore cannot tell a
			// missing column from a null value.
			return data;
		} catch (Exception err) {
			//如果指定字段不存在时，将返回NULL，而不是返回异常
			return null;
		}
	}

	/**prepare stream with data,and external relation info
	 * @param RC
	 * @param psm
	 * @param csData
	 * @param extGlobalTable
	 * @param inputMap
	 * @return
	 * @throws Exception
	 */
	public CmpInternalS prepareInternalStream(TRuntimeContext RC,ManagedData psm, CStreamData csData,
											  Map<String, List<CStreamData>> extGlobalTable,CStreamMap inputMap) throws Exception {
		// The external global tables and input map are passed on with the data to the internal
		// stream.
		return new CmpInternalS(RC,psm,csData,extGlobalTable,inputMap);
	}

	/**prepare stream with data
	 * @param RC
	 * @param psm
	 * @param csData
	 * @param inputMap
	 * @return
	 * @throws Exception
	 */
	public CmpOutputS prepareOutputStream(TRuntimeContext RC, ManagedData psm, CStreamData csData,
										  CStreamMap inputMap) throws Exception {
		return new CmpOutputS(RC,psm,csData);
	}

	/**
	 * 依据环境变量解析全局表名，生成真正的表名称
	 * @param guid
	 * @param env
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public String calcRealGlobalTableName(String guid,String env,String tableName,String poolRdn,long opTime,dfcIntf intf) throws Exception {
		ToolUtilities.time2Calendar(opTime);
		String s = tableName;
		// The table name is resolved only by substituting environment variables from env through
		// intf.
		return intf.replaceEnvVar(env, s);
	}

	/**
	 * IO type codes. Each one doubles as the resource key for its display label in getAllIOType.
	 */
	public static final String IO_TYPE_DB = "db";
	public static final String IO_TYPE_REDIS = "redis";
	public static final String IO_TYPE_HDFS = "hdfs";
	/**
	 * Property keys read from a CmpIOConf. Redis and HDFS share the same "ip" and "port" keys.
	 */
	public static final String IO_CONF_DB_DRIVER = "driver";
	public static final String IO_CONF_DB_URL = "url";
	public static final String IO_CONF_DB_SCHEMA = "schema";
	public static final String IO_CONF_DB_USER = "user";
	public static final String IO_CONF_DB_PWD = "password";
	public static final String IO_CONF_REDIS_IP = "ip";
	public static final String IO_CONF_REDIS_PORT = "port";
	public static final String IO_CONF_HDFS_IP = "ip";
	public static final String IO_CONF_HDFS_PORT = "port";
	public static final String IO_CONF_HDFS_PATH = "path";

	public List<KeyValuePair> getAllIOType() {
		// The list is fixed, in the order db, redis, hdfs. Each pair holds the code and its
		// localized label.
		List<KeyValuePair> lst = new ArrayList<>();
		lst.add(new KeyValuePair(IO_TYPE_DB, SrvRes.getString(IO_TYPE_DB)));
		lst.add(new KeyValuePair(IO_TYPE_REDIS, SrvRes.getString(IO_TYPE_REDIS)));
		lst.add(new KeyValuePair(IO_TYPE_HDFS, SrvRes.getString(IO_TYPE_HDFS)));
		return lst;
	}

	/**
	 * 从RC中准备一个IOParam参数设置，其内部有配置信息<p>
	 * 先取流程的IO配置，取不到则取全局IO配置，都取不到就会异常
	 * @param rc
	 * @return
	 */
	public IOParam prepareIOParam(TRuntimeContext rc) throws Exception {
		// The flow-level config takes priority, and the global config is used only when the flow
		// has none.
		CmpIOConf conf = (CmpIOConf)rc.getGlobalParam("$FLOW_IO_CONF$");
		if(conf==null) conf = (CmpIOConf)rc.getGlobalParam("$GLOBAL_IO_CONF$");
		if(conf==null) throw new Exception(SrvRes.getString("Failed to load IO config from RC"));

		// The db and redis checks call isStringEqual with an extra true argument, while the hdfs
		// check uses the two-argument form.
		if(ToolUtilities.isStringEqual(conf.getType(),IO_TYPE_DB,true)){
			String driver = conf.getProperty(IO_CONF_DB_DRIVER);
			String url = conf.getProperty(IO_CONF_DB_URL);
			String schema = conf.getProperty(IO_CONF_DB_SCHEMA);
			String user = conf.getProperty(IO_CONF_DB_USER);
			String pwd = conf.getProperty(IO_CONF_DB_PWD);
			// The schema comes from config and is set after the connection parameters are built.
			DBParam dbParam = DBParam.genrateNormalDBParam(driver,url,user,pwd);
			dbParam.setSchemal(schema);
			return dbParam;
		} else if(ToolUtilities.isStringEqual(conf.getType(),IO_TYPE_REDIS,true)){
			String ip = conf.getProperty(IO_CONF_REDIS_IP);
			String port = conf.getProperty(IO_CONF_REDIS_PORT);
			// The port is optional for redis. Without it, the ip-only factory is used.
			if(!ToolUtilities.isStringEmpty(port)){
				return RedisParam.generateRedisParam(ip,ToolUtilities.getInteger(port));
			} else {
				return RedisParam.generateRedisParam(ip);
			}
		} else if(ToolUtilities.isStringEqual(conf.getType(),IO_TYPE_HDFS)){
			String ip = conf.getProperty(IO_CONF_HDFS_IP);
			String port = conf.getProperty(IO_CONF_HDFS_PORT);
			String path = conf.getProperty(IO_CONF_HDFS_PATH);
			// HDFS takes the port as an integer without an empty check.
			return HDFSFileParam.generateHDFSFileParam(ip, ToolUtilities.getInteger(port),path);
		}
		// A config whose type matches none of the three gives null, not an exception.
		return null;
	}

	public IOParam prepareTmpIOParam(TRuntimeContext rc) throws Exception {
		// A null result from prepareIOParam is passed on unchanged.
		IOParam ioParam = prepareIOParam(rc);
		if(ioParam==null) return null;
		// DB and Redis targets are made temporary and non-appending. HDFS parameters come back
		// unchanged.
		if(ioParam instanceof DBParam){
			((DBParam)ioParam).setTmpTable(true,false);
			((DBParam)ioParam).setAppened(false);
		} else if(ioParam instanceof RedisParam){
			((RedisParam)ioParam).setTmpTable(true);
			((RedisParam)ioParam).setAppened(false);
		}
		return ioParam;
	}

	/**
	 * Lists the property keys a config of the given type is read with, in the same set
	 * prepareIOParam uses. An unknown type gives null.
	 */
	public List<String> getIOConfKey(String type){
		if(ToolUtilities.isStringEqual(type,IO_TYPE_DB)){
			return Arrays.asList(new String[]{IO_CONF_DB_DRIVER,IO_CONF_DB_URL,IO_CONF_DB_SCHEMA,IO_CONF_DB_USER,IO_CONF_DB_PWD});
		} else if(ToolUtilities.isStringEqual(type,IO_TYPE_REDIS)){
			return Arrays.asList(new String[]{IO_CONF_REDIS_IP,IO_CONF_REDIS_PORT});
		} else if(ToolUtilities.isStringEqual(type,IO_TYPE_HDFS)){
			return Arrays.asList(new String[]{IO_CONF_HDFS_IP,IO_CONF_HDFS_PORT,IO_CONF_HDFS_PATH});
		}
		return null;
	}

	/**获得需要输出的全局表对应的数据库参数，除了包括数据库相关的连接定义，还包括全局表的表名等<br>
	 * 从RC中取得POOL的RDN和操作时间后，调用另一个prepareGlobalTableParam
	 * @param psmGuid
	 * @param gTable
	 * @param rc ：用于获得$POOL_DN$和操作时间
	 * @return
	 * @throws Exception
	 */
	public DBParam prepareGlobalTableParam(String psmGuid,CmpGlobalTable gTable,TRuntimeContext rc) throws Exception {
		// The defaults are no pool RDN and the current time. They are kept when rc is null or
		// lacks the entries.
		String poolRdn = null;
		long opTime = System.currentTimeMillis();
		if(rc!=null){
			String poolDn = (String) rc.getGlobalParam("$POOL_DN$");
			poolRdn = DNParser.getRDN(poolDn);
			// An operation time stored in the context overrides the current time, so table names
			// follow the flow's operation time.
			OpTime OPTime = (OpTime)rc.getGlobalParam("$op_time$");
			if(OPTime!=null) opTime = OPTime.getOpTime();
		}
		return prepareGlobalTableParam(psmGuid, gTable, poolRdn, opTime);
	}

	/**
	 * 获得需要输出的全局表对应的数据库参数，除了包括数据库相关的连接定义，还包括全局表的表名等<br>
	 * 第三、四个参数用于计算全局表的真正表名<br>
	 * @param psmGuid
	 * @param gTable
	 * @param poolRdn ：POOL的RDN
	 * @param opTime
	 * @return
	 * @throws Exception
	 */
	public DBParam prepareGlobalTableParam(String psmGuid,CmpGlobalTable gTable,String poolRdn,long opTime) throws Exception {
		// The connection comes from the data source named by the table's environment and
		// data-source fields.
		DBDataSourceIntf ds = CmpUtil.getEnvDs(gTable.getEnv(),gTable.getDs());
		DBParam.NormalDBParam outParam = DBParam.genrateNormalDBParam(ds.getDriverClass(), ds.getUrl(), ds.getUserName(), ds.getPassword());
		// Global tables are permanent and appended to, the opposite of prepareTmpIOParam's
		// temporary, overwriting targets.
		outParam.setTmpTable(false, false);
		outParam.setSchemal(gTable.getSchema());
		// The real table name is computed from the component guid, environment, configured name,
		// pool RDN and operation time.
		String realTable = CmpUtil.getIntf().calcGlobalTableName(psmGuid, gTable.getEnv(), gTable.getTable(),poolRdn,opTime);
		outParam.setTableName(realTable);
		outParam.setAppened(true);
		return outParam;
	}

}
