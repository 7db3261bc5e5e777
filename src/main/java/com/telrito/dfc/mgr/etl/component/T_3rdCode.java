/*
 * Extends the JavaScript step with a block of source text. The text is saved and loaded as a CDATA
 * `<code>` child, added after whatever the parent writes to or reads from the extension element.
 * Before input parameters are prepared, the text is published into the runtime context's global
 * parameters under PARAM_CODE, so later steps can read it. clone carries the text over to the
 * copy.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class T_3rdCode extends T_LJavaScript{
	private static final long serialVersionUID = 6807513435284215518L;
	public static final String PARAM_CODE="$SOURCE_CODE$"; //用于runtimecontext传递数据
	protected String m_s3rdCode = "";
//-------------------------Start--XML处理----------------------------------------------------
	/**
	 * 解析XML扩展部分，子类应该覆写该方法，<br>
	 * XML中扩展节点用<extends>包括起来，该方法将解析后的元素传过来<br>
	 * 这里不象父类Transformer那样子是一行一行的解析，而是以CDATA方式存储并解析
	 * @param extElement Element
	 */
	public void parseXMLExtend(Element extElement){
		super.parseXMLExtend(extElement);
		Element eleCode = extElement.element( "code" );
		if( eleCode != null ){
			// A `<code>` child with no text yields an empty string, so an empty block is kept; a
			// missing child leaves the previous value in place.
			setCode(eleCode.getText());//允许脚本为空，因此直接从CDATA中提取
		}
	}

	/**
	 * 存储扩展的XML属性，子类应该覆写该方法，<br>
	 * 一般的形式请参考parseXMLExtend方法，<br>
	 * 这里不象父类Transformer那样子是一行一行的解析，而是以CDATA方式存储并解析
	 */
	public Element saveXMLExtend(){
		Element eleExt = super.saveXMLExtend();
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleCode = doc.createElement( "code" );
		eleCode.add(doc.createCDATA(getCode()));
		eleExt.add(eleCode);
		return eleExt;
	}

	public Map<String,Object> prepareInputParams(TRuntimeContext RC){
		// The global is set before the parent builds its parameter map, so it is already in the
		// context when that map is made.
		RC.putGlobalParam(PARAM_CODE, getCode());//便于后续操作获取相关数据
		return super.prepareInputParams(RC);
	}

	public Object clone(){
		T_3rdCode o = (T_3rdCode)super.clone();
		o.m_s3rdCode = m_s3rdCode;
		return o;
	}

	public void setCode(String sCode){m_s3rdCode = sCode;}
	public String getCode(){return m_s3rdCode;}

}
