/*
 * Maps keys to AttachFile values and turns the whole map into one JSON object, or back again, with
 * each value held as that file's own JSON text.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AttachFileMap extends HashMap<String, AttachFile> implements Serializable,Cloneable
{
	private static final long serialVersionUID = 8191306425697741575L;

	public String saveJson()
	{
		JsonMap jMap = new JsonMap();
		for (Map.Entry<String, AttachFile> ent : this.entrySet())
		{
			AttachFile f = ent.getValue();
			// A null key becomes the text "null" through the concatenation; a null value is
			// written as null.
			jMap.put(ent.getKey() + "", f == null ? null : f.saveJson());
		}
		return jMap.saveText();
	}

	public static AttachFileMap loadJson(String json) throws Exception
	{
		// Empty input, or text that JsonMap cannot turn into a map, gives null rather than an
		// empty map; an empty value becomes a null AttachFile entry.
		if (ToolUtilities.isStringEmpty(json))
		{
			return null;
		}
		JsonMap jMap = JsonMap.loadMap(json);
		if (jMap == null)
		{
			return null;
		}
		AttachFileMap bfMap = new AttachFileMap();
		for (Map.Entry<String, String> ent : jMap.entrySet())
		{
			String fileName = ent.getKey();
			String sV = ent.getValue();
			AttachFile bf = AttachFile.loadJson(sV);
			bfMap.put(fileName, bf);
		}
		return bfMap;
	}
}
