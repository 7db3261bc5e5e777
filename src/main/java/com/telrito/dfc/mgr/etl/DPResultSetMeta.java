/*
 * Row metadata for a result set, built on RowMeta, adding a meta type tag (model data by default,
 * or relationship) and lookup of columns by name or by index. A copy is made by rebuilding from an
 * existing RowMeta and then copying the tag.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DPResultSetMeta extends RowMeta implements Serializable{

	private static final long serialVersionUID = 8322767907853359575L;

	/**
	 * META类型：模型的数据
	 */
	public static final String s_META_TYPE_MODEL = "Model";
	/**
	 * META类型：模型关系Join对象
	 */
	public static final String s_META_TYPE_RELATIONSHIP = "Relationship";
	
	private String m_sMetaType = s_META_TYPE_MODEL;

	/**
	 * 构造函数
	 * @param meta 行元数据对象
	 */
	public DPResultSetMeta(RowMeta meta) {
		// Takes domain, package path, attributes and table name from the given meta; the meta type
		// stays at its default.
		super(meta.getDomain(), meta.getPackagePath(), meta.getAttributes(), meta.getTableName(), null);
	}

	public DPResultSetMeta(String className){
		super("", "", null, null, null);
	}

	public Object clone() {
		try {
			DPResultSetMeta meta = new DPResultSetMeta(this);
			// The constructor does not carry the meta type over, so it is copied here.
			meta.m_sMetaType = m_sMetaType;
			return meta;
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}

	public int findColumn(String columnName){
		return findColumn(columnName,false);
	}
	/**
	 * @param columnName      属性名称
	 * @param blIgnorCase     是否忽略大小写：如果为true,则不区分大小写
	 * @return
	 */
	public int findColumn(String columnName,boolean blIgnorCase){
		// Gives the zero-based position of the first attribute whose name matches, unlike the
		// one-based index DPResultSet.getValue takes; -1 when nothing matches or there are no
		// attributes. With attributes (id, name), "NAME" gives 1 only when case is ignored.
		List<RowAttribute> lstAttrs = getAttributes();
		if(lstAttrs != null && !lstAttrs.isEmpty()){//有属性
			for(int i=0;i<lstAttrs.size();i++){
				RowAttribute attr = lstAttrs.get(i);
				if(ToolUtilities.compareString(attr.getName(), columnName, blIgnorCase)==0){
					return i;
				}
			}
			return -1;
		}else{//没有属性
			return  -1;
		}
	}

	/**
	 * @param columnIndex     属性索引
	 * @return 返回属性对象
	 */
	public RowAttribute findColumn(int columnIndex){
		// Valid indexes run from 0 to size minus 1; anything else, including -1 from a failed name
		// lookup, gives null.
		if(columnIndex < 0 || columnIndex >= getAttributes().size()){//不合理的序号
			return null;
		}else{
			return getAttributes().get(columnIndex);
		}
	}
	
	public String getName(){
		return "";
	}
	
	@Override
	public String toString(){
		return getName()+"("+ToolUtilities.listToLog(getAttributes(),false)+")";
	}
	
	/**
	 * 根据一个对象数组创建ManagedData数据
	 * @param objs 对象数组
	 * @return ManagedData数据
	 */
	public ManagedData createData(Object [] objs){
		// Null when there are no attributes or the array is null or empty; otherwise the array is
		// copied into a list and passed to the list overload.
		if(getAttributes() == null || getAttributes().isEmpty()){
			return null;
		}else if(objs == null || objs.length <= 0){
			return null;
		}else{
			List<Object> lstAttrs = new ArrayList<Object>();
			for(int i=0;i<objs.length;i++){
				lstAttrs.add(objs[i]);
			}
			return createData(lstAttrs);
		}
	}
	
	/**
	 * 根据一行对象列表创建ManagedData数据
	 * @param oneRow 一行数据的对象列表
	 * @return ManagedData数据
	 */
	public ManagedData createData(List<Object> oneRow){
		return null;
	}

	public String getMetaType() {
		return m_sMetaType;
	}

	public void setMetaType(String metaType) {
		this.m_sMetaType = metaType;
	}

}
