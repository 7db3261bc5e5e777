/*
 * Keeps an attachment's file name and size inside its description text, as two segments joined by
 * _seperator, so they travel with any AttachObject without new fields. Instance getters and
 * setters delegate to static helpers that split the description with getFileInfo and rebuild it
 * with setFileInfo. toDisplay and toString turn the decoded name and size into a short label, and
 * getBriefInfo produces that label for any AttachObject. A separate GUI-modified flag sits beside
 * the base class's changed flag.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;

import java.util.List;

/**
 * 对于有文件集的功能，扩展设计，采用固定文本设计扩展参数，前提是不影响其他功能 参数记录文件名，文件大小等信息。比较简单。
 * 这个类会自动把文件名文件尺寸加到description里面去
 * 
 */
public class BriefAttachObject extends AttachObject
{

	/** 分割符，固定文本，用来分割文件名如文件尺寸备注信息等等 **/
	public final static String _seperator = "\n----------=====com.telrito.dfc.mgr.AttachFile=====----------\n";
	/**
	 * Segment positions in the description; setFileInfo always writes exactly _fileInfo_Count
	 * segments.
	 */
	public final static int _fileName_Index = 0;
	public final static int _fileSize_Index = 1;
	public final static int _fileInfo_Count = 2;

	/**
	 * Not copied by the copy constructor or by clone, so copies start with false.
	 */
	protected boolean _isModifiedByGui = false;

	public BriefAttachObject()
	{
	}

	public BriefAttachObject(BriefAttachObject o)
	{
		// The description copied next replaces the one built from the name, so the copy ends with
		// the source's exact description.
		this(o.getFileName());
		setAttach(o.getAttach());
		setDescription(o.getDescription());
		setChanged(o.isChanged());
	}

	@Override
	public Object clone()
	{
		return new BriefAttachObject(this);
	}

	public BriefAttachObject(AttachObject fullAttach)
	{
		// A null source leaves an empty object; otherwise only the name, size and content are
		// taken, and any other description text is dropped.
		if (fullAttach == null)
		{
			return;
		}
		setAttachObject(fullAttach);
	}

	public BriefAttachObject(String fileName)
	{
		setFileName(fileName);
	}

	public BriefAttachObject(String fileName, int fileSize)
	{
		setFileName(fileName);
		setFileSize(fileSize);
	}

	public BriefAttachObject(String fileName, ByteArray fileContent)
	{
		this(fileName, fileContent == null ? (byte[]) null : fileContent.getBytes());
	}

	public BriefAttachObject(String fileName, byte[] fileContent)
	{
		super(fileName, fileContent);
		// Rewrites the description into the name/size form after the base constructor has stored
		// the content, with size 0 for null content.
		setFileName(fileName);
		setFileSize(fileContent);
	}

	public void setAttachObject(AttachObject fullAttach)
	{
		if (fullAttach != null)
		{
			setFileName(getFileName(fullAttach.getDescription()));
			setFileSize(getFileSize(fullAttach.getDescription()));
			setAttach(fullAttach.getAttach());
		}
	}

	@Override
	public String toDisplay()
	{
		int iSize = getFileSize();
		// Returns an empty string when there is no name, even if a size is recorded.
		if (ToolUtilities.isStringEmpty(getFileName()))
		{
			return "";
		}
		return getFileName() + " (Size=" + ToolUtilities.fileSize2String(iSize) + ")";
	}

	// ================================
	// = 针对description =
	// ================================

	public String getFileName()
	{
		return getFileName(getDescription());
	}

	public int getFileSize()
	{
		return getFileSize(getDescription());
	}

	public void setFileName(String fileName)
	{
		setDescription(setFileName(getDescription(), fileName));
	}

	public void setFileSize(int size)
	{
		setDescription(setFileSize(getDescription(), size));
	}

	public void setFileSize(byte[] fileContent)
	{
		setFileSize(fileContent == null ? 0 : fileContent.length);
	}

	// ==========================
	public static String getFileName(String fileDescription)
	{
		// A missing segment gives an empty name, and trimming makes a name of spaces count as
		// empty; the size falls back to 0 when its segment is missing.
		return ToolUtilities.getString(getFileInfo(fileDescription, _fileName_Index), "").trim();
	}

	public static int getFileSize(String fileDescription)
	{
		return ToolUtilities.getInteger(getFileInfo(fileDescription, _fileSize_Index), 0);
	}

	// ==========================

	public static String setFileName(String fileDescription, String fileName)
	{
		return setFileInfo(fileDescription, _fileName_Index, fileName);
	}

	public static String setFileSize(String fileDescription, int size)
	{
		return setFileInfo(fileDescription, _fileSize_Index, "" + size);
	}

	public static String getFileInfo(String fileDescription, int index)
	{
		List<String> lstString = ToolUtilities.getSplitedString(fileDescription, _seperator, false);

		// Null when the description splits into nothing or into too few segments; for example,
		// "a.txt" alone yields the name at index 0 but null for index 1.
		if (ToolUtilities.isCollectionEmpty(lstString) || lstString.size() <= index)
		{
			return null;
		}
		else
		{
			return lstString.get(index);
		}
	}

	public static String setFileInfo(String fileDescription, int index, String value)
	{
		String sNewTotalDesc = "";

		List<String> lstString = ToolUtilities.getSplitedString(fileDescription, _seperator, false);

		// Example: a null description with index 0 and "a.txt" gives "a.txt" + separator + "", and
		// then index 1 with "1024" gives "a.txt" + separator + "1024". Segments after the second
		// are dropped, and a null value writes an empty segment.
		for (int i = 0; i < _fileInfo_Count; i++)
		{
			String secInfo = "";
			if (lstString != null && lstString.size() > i)
			{
				secInfo = lstString.get(i);
			}

			if (i == index)
			{
				secInfo = (value == null ? "" : value);
			}

			if (i > 0)
			{
				sNewTotalDesc += _seperator;
			}
			// 拼接每个段落
			sNewTotalDesc += secInfo;
		}

		return sNewTotalDesc;
	}

	/**
	 * 取显示信息
	 * 
	 * @param attachO
	 * @return
	 */
	public static String getBriefInfo(AttachObject attachO)
	{
		// A null argument yields the label of an object with no name, which toDisplay makes ""; a
		// plain AttachObject is wrapped so its description is decoded first.
		if (attachO == null)
		{
			return getBriefInfo(null, null);
		}
		else if (attachO instanceof BriefAttachObject)
		{
			return attachO.toString();// toDisplay
		}
		else
		{
			return new BriefAttachObject(attachO).toString();
		}
	}

	/**
	 * 计算要显示到表单或Tooltip上的信息
	 * 
	 * @param sFileName
	 *            - 文件名
	 * @param byts
	 *            - 附件内容
	 * @return
	 */
	public static String getBriefInfo(String sFileName, byte[] byts)
	{
		BriefAttachObject obj = new BriefAttachObject(sFileName, byts);
		return obj.toString();
	}

	// ==========================
	// = for GUI
	// ==========================

	/**
	 * 是否被界面修改过
	 * 
	 * @return
	 */
	public boolean isModifiedByGui()
	{
		return _isModifiedByGui;
	}

	public void setModifiedByGui(boolean modifiedByGui)
	{
		_isModifiedByGui = modifiedByGui;
	}

	// ==========================================
	/** 是否有简短信息，如文件名 */
	public boolean hasBriefInfo()
	{
		// True when the decoded, trimmed name is non-empty.
		return !ToolUtilities.isStringEmpty(getFileName());
	}

	@Override
	public String toString()
	{
		// Makes toString return the display label, which getBriefInfo relies on.
		return toDisplay();
	}
}
