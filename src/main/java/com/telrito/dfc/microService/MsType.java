/*
 * Builds and parses the string keys that name services and their interfaces. A full service name
 * is the bare name for standard services, or "[FBOM]." plus the name for FBOM ones. An interface
 * key joins a service name and an interface name with "::". The parsers split on the last
 * separator, so earlier dots or separators stay in the left part.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;

public class MsType {
	
	public static final String NULL_KEY="[NULL]";
	public static boolean isNullKey(String key){
		return ToolUtilities.isStringEqual(key, NULL_KEY);
	}
	
	public static final String SERVICE_TYPE_STANDARD="[STD]";
	public static final String SERVICE_TYPE_FBOM="[FBOM]";
	public static final String SERVICE_NAME_SPLIT=".";
	public static final String SERVICE_INTERFACE_SPLIT="::";
	
	public static boolean isNormalType(String type){
		return ToolUtilities.isStringEqual(type, SERVICE_TYPE_STANDARD);
	}
	
	public static boolean isNormalService(String fullServiceName){
		return isNormalType(getTypeOfService(fullServiceName));
	}
	
	public static boolean isFBomService(String fullServiceName){
		return SERVICE_TYPE_FBOM.equals(getTypeOfService(fullServiceName));
	}
	
	/**
	 * Only the text before the last dot is compared. "[FBOM].flow" gives prefix "[FBOM]" and is
	 * FBOM, while "com.x.Svc" or a name with no dot counts as standard.
	 */
	public static String getTypeOfService(String fullServiceName){
		String pre=getPrefixOfService(fullServiceName);
		if(ToolUtilities.isStringEqual(SERVICE_TYPE_FBOM, pre)){
			return SERVICE_TYPE_FBOM;
		}
		return SERVICE_TYPE_STANDARD;
	}
	
	public static String getPrefixOfService(String fullClassName){
		if(ToolUtilities.isStringEmpty(fullClassName))
			return "";
		int ipos=fullClassName.lastIndexOf(SERVICE_NAME_SPLIT);
		if(ipos<0)
			return "";
		return fullClassName.substring(0,ipos);
	}
	
	public static String getStandardServiceName(String className){
		return getFullServiceName(SERVICE_TYPE_STANDARD,className);
	}
	
	public static String getFBomServiceName(String fbomName){
		return getFullServiceName(SERVICE_TYPE_FBOM,fbomName);
	}
	
	/**
	 * A null type throws NullPointerException from the String switch. Any type other than FBOM
	 * adds no prefix, so ("[STD]", "Svc") gives just "Svc".
	 */
	public static String getFullServiceName(String type, String name){
		String prefix="";
		switch (type) {
		case SERVICE_TYPE_FBOM:
			prefix=SERVICE_TYPE_FBOM + SERVICE_NAME_SPLIT;
			break;
		}
		return prefix + name;
	}
	
	/**
	 * "[FBOM].flow" yields "flow"; a name without a dot comes back unchanged.
	 */
	public static String getSimpleServiceName(String fullServiceName){
		if(ToolUtilities.isStringEmpty(fullServiceName))
			return "";
		int ipos=fullServiceName.lastIndexOf(SERVICE_NAME_SPLIT);
		if(ipos<0)
			return fullServiceName;
		return fullServiceName.substring(ipos+1);
	}
	
	/**
	 * Either part empty gives an empty key; ("svc", "call") gives "svc::call".
	 */
	public static String getInterfaceKey(String service,String intf){
		if(ToolUtilities.isStringEmpty(service)||ToolUtilities.isStringEmpty(intf))
			return "";
		return service+SERVICE_INTERFACE_SPLIT+intf;
	}
	
	public static String getServiceOfInterface(String fullInterfaceKey){
		if(ToolUtilities.isStringEmpty(fullInterfaceKey))
			return "";
		int ipos=fullInterfaceKey.lastIndexOf(SERVICE_INTERFACE_SPLIT);
		if(ipos<0)
			return "";
		return fullInterfaceKey.substring(0,ipos);
	}
	
	public static String getInterfaceOfKey(String fullInterfaceKey){
		if(ToolUtilities.isStringEmpty(fullInterfaceKey))
			return "";
		int ipos=fullInterfaceKey.lastIndexOf(SERVICE_INTERFACE_SPLIT);
		if(ipos<0)
			return "";
		return fullInterfaceKey.substring(ipos+SERVICE_INTERFACE_SPLIT.length());
	}
	
	/**
	 * True only when "::" has text on both sides: "a::b" passes, while "::b" (separator at 0) and
	 * "a::" (nothing after it) fail.
	 */
	public static boolean isInterfaceKey(String fullKey){
		if(ToolUtilities.isStringEmpty(fullKey))
			return false;
		int ipos=fullKey.lastIndexOf(SERVICE_INTERFACE_SPLIT);
		if(ipos>0 && ipos<fullKey.length()-SERVICE_INTERFACE_SPLIT.length()){
			return true;
		}
		return false;
	}
	
	
}
