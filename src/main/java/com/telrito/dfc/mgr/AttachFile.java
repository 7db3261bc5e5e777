/*
 * Adds an emptiness test that is aware of the changed flag, JSON persistence and conversion back
 * to AttachObject on top of the name-and-size description encoding of BriefAttachObject. saveJson
 * and loadJson carry only the file name, the description and the changed flag, not the attached
 * content.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.usertype.AttachObject;

public class AttachFile extends BriefAttachObject
{
	private static final long serialVersionUID = -4603363518732986101L;

	public AttachFile()
	{
		setChanged(false);
	}

	public AttachFile(AttachFile o)
	{
		// Copying from another AttachFile resets changed to false, while the AttachObject
		// constructor keeps the source's flag.
		super(o);
		setChanged(false);
	}

	public AttachFile(AttachObject o)
	{
		super(o);
		setChanged(o.isChanged());
	}

	public AttachFile(String fileName, byte[] fileContent)
	{
		super(fileName, fileContent);
		setChanged(false);
	}

	/**
	 * 是否未被修改，也无描述和附件文件
	 * 
	 * @return
	 */
	public boolean isNull()
	{
		// True only when all three hold: unchanged, empty description and no real attachment; a
		// stored file name makes the description non-empty.
		return !isChanged() && ToolUtilities.isStringEmpty(getDescription()) && !hasRealAttach();
	}

	/**
	 * 创建一个空的附件对象
	 * 
	 * @return 看参数，如参数true，则文本看起来改变了，但没有实际描述和文件
	 */
	public static AttachFile newEmptyFile(boolean changed)
	{
		AttachFile f = new AttachFile();
		f.setAttach(null);
		f.setChanged(changed);
		return f;
	}

	public String saveJson()
	{
		JsonMap jMap = new JsonMap();
		jMap.put("n", getFileName());
		jMap.put("d", getDescription());
		// The flag is stored as the text "true" or "false"; loadJson reads it back with
		// getBoolean, defaulting to false.
		jMap.put("c", "" + isChanged());
		return jMap.saveText();
	}

	public static AttachFile loadJson(String jsonText)
	{
		if (ToolUtilities.isStringEmpty(jsonText))
		{
			return null;
		}
		JsonMap jMap = JsonMap.loadMap(jsonText);
		AttachFile f = new AttachFile();
		f.setFileName(jMap.getString("n", null));
		// This replaces the whole description, including the name field set just above; a
		// description written by saveJson already carries the name.
		f.setDescription(jMap.getString("d", null));
		f.setChanged(jMap.getBoolean("c", false));
		return f;
	}

	/**
	 * 转换成AttachObject
	 * 
	 * @return
	 */
	public AttachObject toAttachObject()
	{
		AttachObject ao = new AttachObject(getDescription(), getAttach());
		return ao;
	}
}
