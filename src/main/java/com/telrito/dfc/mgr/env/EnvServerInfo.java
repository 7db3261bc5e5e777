/*
 * Gives EnvProperty named accessors for address, port, user and password. Each accessor reads from
 * or writes to the shared JSON text, with one parse, edit and save per call.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.JsonMap;

/**
 * EnvMO的连接服务器属性 
 * <p>
 *
 * <p>
 */
public class EnvServerInfo extends EnvProperty {
    private static final long serialVersionUID = -497331200999536896L;
    
    public static final int DEFAULT_PORT = 0;
    
    public static final String KEY_ADDRESS = "Address";
    public static final String KEY_PORT = "Port";
    public static final String KEY_USER = "User";
    public static final String KEY_PWD = "Password";
    
    public EnvServerInfo() {
    }
    
    // 严格按照序列化中的格式用这个构造
    public EnvServerInfo(EnvProperty prop) {
        JsonMap map = prop.getProperty();
        // The class key is overwritten, so the result saves as EnvServerInfo whatever class the
        // source named.
        map.put(KEY_THIS_CLASS, EnvServerInfo.class.getName());
        setProperty(map);
    }
    
    public String getAddress(){
        return (String) getProperty().get(KEY_ADDRESS);
    }
    
    public void setAddress(String address){
        JsonMap map = getProperty();
        map.put(KEY_ADDRESS, address);
        setProperty(map);
    }
    
    public int getPort(){
        // The port is stored as text, since setPort writes "" + port, and is read back with
        // getInt, falling back to DEFAULT_PORT, 0, when it is absent.
        return getProperty().getInt(KEY_PORT, DEFAULT_PORT);
    }
    
    public void setPort(int port){
        JsonMap map = getProperty();
        map.put(KEY_PORT, "" + port);
        setProperty(map);
    }
    
    public String getUser() {
        return (String) getProperty().get(KEY_USER);
    }
    
    public void setUser(String user) {
        JsonMap map = getProperty();
        map.put(KEY_USER, user);
        setProperty(map);
    }
    
    public String getPwd() {
        return (String) getProperty().get(KEY_PWD);
    }
    
    public void setPwd(String pwd) {
        JsonMap map = getProperty();
        map.put(KEY_PWD, pwd);
        setProperty(map);
    }
    
    @Override
    public String toString(){
        // Unlike the base toString, this returns the raw JSON text, class key included.
        return getPropText();
    }
    
    //-------------------------------------------------------------------------------------------------------
    public static EnvServerInfo loadJson(String jsText) throws Exception {
        // The result is always an EnvServerInfo, since the loaded property is copied into a new
        // one even when the text named a different class.
        EnvProperty prop = EnvProperty.loadJson(jsText);
        return new EnvServerInfo(prop);
    }
    //-------------------------------------------------------------------------------------------------------
    public static void main(String[] args) throws Exception {
        EnvServerInfo inf = new EnvServerInfo();
        inf.setAddress("172.19.62.22");
    	inf.setPort(234);
    	String jsTxt = inf.saveJson();
    	System.out.println(jsTxt);
    	EnvServerInfo inf2 = EnvServerInfo.loadJson(jsTxt);
    	// This cast holds because saveJson recorded EnvServerInfo as the class, which loadJson
    	// then instantiates.
    	EnvServerInfo inf3 = (EnvServerInfo) EnvProperty.loadJson(jsTxt);
    	System.out.println(inf2);
    	System.out.println(inf3);
    }
}
