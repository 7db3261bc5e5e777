/*
 * Builds and parses string keys for a managed object's data: a real key joins the MO RDN, job
 * name, attribute name and optional sub DPI name with SEP, and a description joins readable names
 * with ".". createFullKey appends the description to the real key after SEP_DESC. The getters
 * first cut the real key or the description out of a full key, then split it and pick a part by
 * position, so the part order used in createKey must match the indexes used by the getters.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;

import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreBase;

public class SourceKeyUtil {
	//separator between the parts of the real key: MO RDN, job name, attribute name, sub DPI name
    static final String SEP="-^_^-";
    //separator between the parts of the key description
    static final String DESC_SEP=".";               
    /**
     * Separates the real key from its description inside a full key; getRealKey and getKeyDesc
     * split on its first occurrence.
     */
    static final String SEP_DESC = "-#_#-";

    /**
     * With three parts the DPI name sits in the third slot, so getAttrName returns the DPI name
     * for such a key and getSubDpiName returns null.
     */
    public static String createKey(String sMoRDN, String sJobName, String sDpiName) {
        return sMoRDN + SEP + sJobName + SEP + sDpiName;
    }

    public static String createKey(String sMoRDN, String sJobName, String sAttrName, String sDpiName) {
        return sMoRDN + SEP + sJobName + SEP + sAttrName + SEP + sDpiName;
    }

    /**
     * The MO part is a DCoreBase's name, otherwise the valid "guid" attribute's text, otherwise
     * the RDN; the attribute part is the attribute type's label when it has a non-empty one,
     * otherwise the raw attribute name, e.g. "flow1.job1.Speed".
     */
    public static String createKeyDesc(ManagedData mo, String sJobName, String sAttrName){
    	String sMo = null;
        if (mo instanceof DCoreBase) {
            sMo = ((DCoreBase) mo).getName();
        }else{
        	MOFMOAttribute guid=mo.getAttribute("guid");
        	if(guid!=null&&guid.isValid()){
        		sMo=guid.toString();
        	}else{
        		sMo=mo.getRDN();
        	}
        }
        
        String sAttLabel = sAttrName;
        AttributeType attType = mo.getAttributeType(sAttrName);
        if(attType != null && !ToolUtilities.isStringEmpty(attType.getLable())){
        	sAttLabel = attType.getLable();
        }
        //a missing job name is described as empty
		sJobName = ToolUtilities.getString(sJobName, "");
        // The parsers split this on ".", so a dot inside the MO name or label adds extra pieces;
        // getMoDesc takes the first piece and getAttrDesc the last.
        return sMo + DESC_SEP + sJobName + DESC_SEP + sAttLabel;
    }

    public static String createKeyDesc(ManagedData mo, String sJobName, String sAttrName, String sDpiName){
        return createKeyDesc(mo, sJobName, sAttrName) + DESC_SEP + sDpiName;
    }

    public static String createFullKey(ManagedData mo, String sJobName, String sAttrName) {
    	return "";
    }

    /**
     * Example: RDN "r1", job "j", attribute "a", DPI "d" gives "r1-^_^-j-^_^-a-^_^-d-#_#-"
     * followed by the description such as "flow1.j.A.d".
     */
    public static String createFullKey(ManagedData mo, String sJobName, String sAttrName, String sDpiName){
        String sRealKey = createKey(mo.getRDN(), sJobName, sAttrName, sDpiName);
        String sDesc = createKeyDesc(mo, sJobName, sAttrName, sDpiName);

        return sRealKey + SEP_DESC + sDesc;
    }

    public static String getRealKey(String sFullKey){
    	if(ToolUtilities.isStringEmpty(sFullKey)){
    		return "";
    	}
        
        int iPos = sFullKey.indexOf(SEP_DESC);
        // A separator at index 0 is treated like no separator, so the whole string is returned as
        // the real key.
        if(iPos <= 0){
            return sFullKey;
        }

        return sFullKey.substring(0, iPos);
    }

    public static String getKeyDesc(String sFullKey){
    	if(ToolUtilities.isStringEmpty(sFullKey)){
    		return "";
    	}
    	
        int iPos = sFullKey.indexOf(SEP_DESC);
        // Without a separator, or with it at the very start, there is no description and "" is
        // returned.
        if(iPos <= 0){
            return "";
        }

        return sFullKey.substring(iPos + SEP_DESC.length());
    }

    public static String getMoDesc(String sFullKey){
        String sDesc = getKeyDesc(sFullKey);
        if(ToolUtilities.isStringEmpty(sDesc)){
            return "";
        }
        
        List<String> lstKey = ToolUtilities.getSplitedString(sDesc, DESC_SEP);
        if(lstKey.isEmpty()){
            return "";
        }

        return lstKey.get(0);
    }

    /**
     * Returns null only when splitting yields no parts; a key without SEP yields the whole real
     * key.
     */
    public static String getMoRDN(String sKey){
        String sRealKey = getRealKey(sKey);
        List<String> lstKey = ToolUtilities.getSplitedString(sRealKey, SEP);
        if(lstKey.isEmpty()){
            return null;
        }

        return lstKey.get(0);
    }

    public static String getJobName(String sKey){
        String sRealKey = getRealKey(sKey);
        List<String> lstKey = ToolUtilities.getSplitedString(sRealKey, SEP);
        // Unlike the other getters, a key with fewer than two parts throws instead of returning
        // null.
        if(lstKey.size() < 2){
            throw new RuntimeException("Can not find period in source key : " + sRealKey);
        }

        return lstKey.get(1);
    }

    public static String getAttrName(String sKey){
        String sRealKey = getRealKey(sKey);
        List<String> lstKey = ToolUtilities.getSplitedString(sRealKey, SEP);
        if(lstKey.size() < 3){
            return null;
        }

        return lstKey.get(2);
    }

    public static String getAttrDesc(String sFullKey){
        String sDesc = getKeyDesc(sFullKey);
        if(ToolUtilities.isStringEmpty(sDesc)){
            return null;
        }

        List<String> lstKey = ToolUtilities.getSplitedString(sDesc, DESC_SEP);
        if(lstKey.isEmpty()){
            return null;
        }

        // For a four-part description this last piece is the DPI name, not the attribute label.
        return lstKey.get(lstKey.size() - 1);
    }
    public static String getSubDpiName(String sKey){
        String sRealKey = getRealKey(sKey);
        List<String> lstKey = ToolUtilities.getSplitedString(sRealKey, SEP);
        // Only four-part keys made by the four-argument createKey carry a sub DPI name.
        if(lstKey.size() < 4){
            return null;
        }

        return lstKey.get(3);
    }
}
