/*
 * Stores the free-form properties of an EnvMO as one JSON text in prop. Each getProperty call
 * parses that text into a new JsonMap, so callers change a value by reading the map, editing it
 * and passing it back to setProperty. saveJson adds the runtime class name, and loadJson uses it
 * to recreate the matching subclass.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;

import java.io.Serializable;
import java.util.Map;

/**
 * 《EnvMO》的属性列表，将原来的直接枚举的有限数量的配置
 * 变为用户自由定义的多类型成员和非预订的属性
 * 
 * 这种属性的示例见 EnvServerInfo
 * <p>
 * <pre>
 * 属性值以Json文本方式存储
 * </pre>
 * </p>
 * 
 * <p>
 * </p>
 */
public class EnvProperty implements Serializable {
	private static final long serialVersionUID = 98505400639709619L;
	
	/**
	 * 保存当下的class名字，加载时如果找不到该类，就采用基类
	 */
	public static final String KEY_THIS_CLASS = "KEY_THIS_CLASS";
	
	//----------------------------------------------------------------------------------------------
	// 全部的属性交于Json处理，其实是一个Map<String,String>和一个同类根据标记加载就行了
	public String prop = null;
    
    public JsonMap getProperty() {
        String s = getPropText();
        if(ToolUtilities.isStringEmpty(s)) return new JsonMap();  // 返回空的，就可以不用check null了，方便点
        return JsonMap.loadMap(s);
    }
    
    public void setProperty(JsonMap props) {
        try {
            setPropText(props == null ? null : props.saveText());
        } catch (McValidationException exp) {
            ToolUtilities.throwRuntimeException(exp);
        }
    }
    
    // 明确的，这个property的值就必须是String类型的，如果转化出错，碰到这里就报错中断了
    public String getProperty(String key) {
        return (String) getProperty().get(key);
    }
    
    /**
     * 取出整型的property值，为了支持JsonMap的其他类型而设置的方便函数
     */
    public int getProperty_Int(String key,int dftValue) {
        return getProperty().getInt(key,dftValue);
    }
    
    /**
     * 取出Boolean型的property值，为了支持JsonMap的其他类型而设置的方便函数
     */
    public boolean getProperty_Boolean(String key,boolean dftValue) {
        return getProperty().getBoolean(key,dftValue);
    }
    
    public String getPropText() {
        return prop;
    }
    public void setPropText(String usrProp) throws McValidationException {
        prop = usrProp;
    }
	
	// Json方式保存和读取，保存时带上当前的类名
	public String saveJson() {	
		JsonMap map = getProperty(); // getProperty() 返回的是一份新的副本，这里的修改不影响本对象
		map.put(KEY_THIS_CLASS, getClass().getName());
		return map.saveText();
	}
	
	// 读取
    public static EnvProperty loadJson(String jsText) throws Exception {
        return loadJson(JsonMap.loadMap(jsText));
    }
    
    public static EnvProperty loadJson(JsonMap jsMap) throws Exception {
		// A map without the class key loads as a plain EnvProperty, and a named class that cannot
		// be loaded also falls back to EnvProperty.
		String clsName = jsMap.getString(KEY_THIS_CLASS, EnvProperty.class.getName());
		Class clz = null;
		try {
		    clz = ToolUtilities.getClassLoader().loadClass(clsName);
		} catch (ClassNotFoundException noClaz) {
		    // 底层没有这个类，只能屏蔽掉解码一般的属性 了
		    clz = EnvProperty.class;
		}
		// newInstance needs a public no-argument constructor on the loaded class, as EnvServerInfo
		// provides. The whole map, class key included, becomes the new object's text.
		EnvProperty prop = (EnvProperty) clz.newInstance();
		prop.setProperty(jsMap);
		return prop;
	}
    //----------------------------------------------------------------------------------------------
    
    
    @Override
    public String toString() {
        String s = "";
        int cnt = 0;
        // Skips the class key and shows at most three entries. With keys a, b, c, d, the fourth
        // pass finds cnt already at 3, appends " ... " and stops, giving
        // [a]='..',[b]='..',[c]='..' ... , while exactly three entries get no ellipsis.
        for(Map.Entry<String, String> ent : getProperty().entrySet()) {
            if(ToolUtilities.isStringEqual(ent.getKey(), KEY_THIS_CLASS)) continue;
            if(cnt ++ >= 3) {
                s += " ... ";
                break;
            }
            if(! s.equals("")) s += ",";
            s += "[" + ent.getKey() + "]='" + ent.getValue() + "'";
        }
        return s;
    }
}
