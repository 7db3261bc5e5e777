/*
 * Static helpers built on TsHelper's shared state. They record which roles this node has started
 * or taken, and set chief state under lockChief. They also build and split "service::interface"
 * keys and create service objects by class name. Splitting uses the last separator, so "a::b::C"
 * yields service "a::b" and interface "C".
 */
package tiny.service.cmn;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;

import tiny.service.error.TsNoImplementException;

public class TsHelperOp extends TsHelper {

	final public static String SERVICE_NAME_SPLIT = ".";
	final public static String SERVICE_INTERFACE_SPLIT = "::";
	
	public static void setChiefStarted (){
		_chiefStarted = true;
		ToolUtilities.infoAndOutput(TsConst.LOG, "Tiny Service (Chief) started!");
	}
	public static void setServantStarted (){
		_servantStarted = true;
		ToolUtilities.infoAndOutput(TsConst.LOG, "Tiny Service (Servant) started!");
	}
	public static void setMemberStarted(){
		_memberStarted = true;
		ToolUtilities.infoAndOutput(TsConst.LOG, "Tiny Service (Member) started!");
	}
	public static void setConsumerStarted(){
		_consumerStarted = true;
		ToolUtilities.infoAndOutput(TsConst.LOG, "Tiny Service (Consumer) started!");
	}
	
	/**
	 * The three assignments happen inside the lockChief block, so other code that also locks
	 * lockChief sees them as one update. setAsServant below takes no lock.
	 */
	public static void setAsChief (URI chiefSelfUri, TsChiefIntf localImpl) {
		synchronized (lockChief) {
			_isChief = true;
			_chiefUri = chiefSelfUri;
			_chiefIntf.setLocalImplement(localImpl);
		}
	}
	
	public static void setAsServant (TsClusterIntf localImpl) {
		_isServant = true;
		_localServant = localImpl;
	}
	public static void setAsMember (){
		_isMember = true;
	}
	public static void setAsConsumer (){
		_isConsumer = true;
	}
	
	/**
	 * For example, "svc" and "Intf" give "svc::Intf". If either part is empty, the result is "".
	 */
	public static String getInterfaceKey(String service, String intf){
		if(ToolUtilities.isStringEmpty(service) || ToolUtilities.isStringEmpty(intf)){
			return "";
		}else{
			return service +SERVICE_INTERFACE_SPLIT+intf;
		}
	}
	public static String getServiceOfInterface(String fullInterfaceKey){
		if(ToolUtilities.isStringEmpty(fullInterfaceKey)){
			return "";
		}else{
			int ipos = fullInterfaceKey.lastIndexOf(SERVICE_INTERFACE_SPLIT);
			if(ipos<0){
				return "";
			}else{
				return fullInterfaceKey.substring(0, ipos);
			}
		}
	}
	public static String getInterfaceOfKey(String fullInterfaceKey){
		if(ToolUtilities.isStringEmpty(fullInterfaceKey)){
			return "";
		}else{
			int ipos = fullInterfaceKey.lastIndexOf(SERVICE_INTERFACE_SPLIT);
			if(ipos<0){
				return "";
			}else{
				return fullInterfaceKey.substring(ipos + SERVICE_INTERFACE_SPLIT.length());
			}
		}
	}
	
	
	/**
	 * Requires a non-empty service before the last separator and at least one character after it.
	 * "svc::X" gives true, while "::X" and "svc::" give false.
	 */
	public static boolean isInterfaceKey (String fullKey){
		if(ToolUtilities.isStringEmpty(fullKey)){
			return false;
		}else{
			int ipos = fullKey.lastIndexOf(SERVICE_INTERFACE_SPLIT);
			if(ipos <= 0 || ipos >= fullKey.length()-SERVICE_INTERFACE_SPLIT.length()){
				return false;
			}else{
				return true;
			}
		}
	}
	

	/**
	 * Loads the class through ClassFactory and prefers a singleton accessor over construction.
	 */
	public static Object createObjectInstance (String clsName) throws Exception{
		Class cls = ClassFactory.loadClass(clsName);
		
		//优先使用单例方法
		try{
			Method mth = cls.getMethod(TsConst.SINGLETON_METHOD);
			if(mth != null){
				int mod = mth.getModifiers();
				//getMe() 必须为公共的静态方法
				if(Modifier.isStatic(mod) && cls.equals(mth.getReturnType()) && Modifier.isPublic(mod)) {
					return mth.invoke(null);
				}
			}
		}catch(NoSuchMethodException e){}
		
		//都没有找到，只能尝试能否反射调用
		if(cls.isInterface()){
			throw new TsNoImplementException("There isn't valid implement class for service : " + clsName + " <" + TsHelper.getMyUri() + ">");
		}else{
			return cls.newInstance();
		}
	}

}
