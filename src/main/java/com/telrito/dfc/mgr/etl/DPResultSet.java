package com.telrito.dfc.mgr.etl;

import com.telrito.model.inf.ManagedData;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 用于存储DataProvider运行后的结果集
 */
public interface DPResultSet extends Serializable {

	/**
	 * 设置每行数据的元数据
	 * @param meta 元数据对象
	 */
	public void setMeta(DPResultSetMeta meta) throws Exception ;
	/**
	 * 返回DPResultSet相应的DataProvider
	 * @return 相应的DataProvider
	 */
	public DataProviderIntf getDataProvider();
	/**
	 * Sets the provider that getDataProvider returns for this result set.
	 */
	public void setDataProvider(DataProviderIntf dp);
	/**
	 * 返回此DPResultSet对象中ManagedData对应的元数据的名称
	 * @return 元数据名称
	 */
	public String getMetaName();
	/**
	 * 返回此DPResultSet对象中ManagedData对应的元数据
	 * @return 元数据
	 */
	public DPResultSetMeta getMeta();
	/**
	 * 判断光标是否位于第一行之前
	 * @return 如果光标位于此 ResultSet 对象的第一行之前，则返回 true；如果结果集中无记录，则返回 false
	 * @throws Exception
	 */
	public boolean isBeforeFirst() throws Exception;
	/**
	 * 判断光标是否位于最后一行之后
	 * @return 如果光标位于此 ResultSet 对象的最后一行之后，则返回 true；如果结果集中无记录，则返回 false
	 * @throws Exception
	 */
	public boolean isAfterLast() throws Exception;
	/**
	 * 判断是否是第一条记录
	 * @return 如果光标指向此 ResultSet 对象的第一行，则返回 true；如果光标不是在第一行或结果集中无记录，则返回 false
	 * @throws Exception
	 */
	public boolean isFirst() throws Exception;
	/**
	 * 判断是否是最后一条记录 
	 * @return 如果光标指向此 ResultSet 对象的最后一行、则返回 true；如果光标不是在最后一行
	 * 他是在其它位置或者结果集中无记录，则返回 false
	 * @throws Exception
	 */
	public boolean isLast() throws Exception;
	/**
	 * 将此 ResultSet 对象中的光标置于第一行之前
	 * @throws Exception
	 */
	public void beforeFirst() throws Exception;
	/**
	 * 将光标移动到此 ResultSet 对象的末尾，正好位于最后一行之后
	 * @throws Exception
	 */
	public void afterLast() throws Exception;
	/**
	 * 将光标移动到此 ResultSet 对象的第一行
	 * @return  如果光标定位有效，则返回 true；如果光标定位无效，则返回 false
	 * @throws Exception
	 */
	public boolean first() throws Exception;
	/**
	 * 将光标移动到最后一行
	 * @throws Exception
	 */
	public boolean last() throws Exception;
	/**
	 * 	检索当前行编号
	 * @return 一个表示当前行编号的 int
	 * @throws Exception
	 */
	public int getRow() throws Exception;
	/**
	 * 	将光标从当前位置下移一行
	 * @return 如果新的当前行处于 ResultSet 范围内，则返回 true；如果不在则返回 false
	 * @throws Exception
	 */
	public boolean next() throws Exception;
	/**
	 * 将当前指针向前移动一行
	 * @return 如果新的当前行处于 ResultSet 范围内，则返回 true；如果不在则返回 false
	 * @throws Exception
	 */
	public boolean previous() throws Exception;
	/**
	 * 指示上次读取的值是否为null
	 * @return 如果上次读取的值为null，则为 true；否则为 false
	 * @throws Exception
	 */
	public boolean wasNull() throws Exception;
	/**
	 * 将光标移到给定行
	 * @return 如果光标在 ResultSet 对象中，则返回 true；如果光标位于结果集之前或之后，则返回 false
	 * @throws Exception
	 */
	public boolean absolute(int row) throws Exception;
	/**
	 * 按相对行数（或正或负）移动光标
	 * @return 如果光标在 ResultSet 对象中，则返回 true；如果光标位于结果集的第一行之前或最后一行之后，则返回 false
	 * @throws Exception
	 */
	public boolean relative(int rows) throws Exception;
	/**
	 * 根据索引查询属性的值
	 * @param columnIndex 第几个属性的索引(从1开始,不是从0开始)
	 * @return 该属性的值
	 * @throws Exception 
	 */
	public Object getValue(int columnIndex) throws Exception ;
	
	/**
	 * 按指定属性名检索值
	 * @param columnName 属性的名称
	 * @return 该属性的值
	 * @throws Exception
	 */
	public Object getValue(String columnName) throws Exception ;
	/**
	 * 获取当前光标指向的一行数据的ManagedData对象
	 * @return ManagedData对象
	 * @throws Exception 
	 */
	public ManagedData getRowMO() throws Exception;
	/**
	 * 获取当前光标指向的一行数据的对象集合
	 * @return 对象集合
	 * @throws Exception 
	 */
	public List getRowData() throws Exception;
	/**
	 * 按属性名查询属性索引
	 * @param columnName
	 * @return 属性的索引
	 * @throws Exception 
	 */
	public int findColumn(String columnName) throws Exception;
	
	/**
	 * 按属性索引查询属性名
	 * @param index 属性索引
	 * @return columnName
	 * @throws Exception 
	 */
	public String findColumn(int index) throws Exception ;
	
	/**
	 * 按属性名查询查询属性索引;如果blIgnorCase为true，则在查询匹配属性名的时候不大小写
	 * @param columnName 属性名
	 * @param blIgnorCase 是否忽略大小写
	 * @return 属性的索引
	 */
	public int findColumn(String columnName, boolean blIgnorCase) ;
	/**
	 * 清空ResultSet中的数据
	 * @throws Exception
	 */
	public void clear()throws Exception;
	/**
	 * 按给定参数打开ResultSet
	 * @throws Exception
	 */
	public void open(Map params)throws Exception;

	/**
	 * 按给定参数打开ResultSet
	 * @throws Exception
	 */
	public void open(Map params,boolean blClearOnOpen)throws Exception;

	/**
	 * Parameterless forms of open. They take no params map, and the second carries the same
	 * blClearOnOpen flag as open(Map, boolean).
	 */
	public void open() throws Exception;

	public void open(boolean blClearOnOpen) throws Exception;
	
	/**
	 * 
	 * 关闭DPResultSet
	 * @throws Exception
	 */
	public void close()throws Exception;
	
	/**
	 * 实现Object的clone()方法
	 * @return
	 */
	public Object clone();
}
