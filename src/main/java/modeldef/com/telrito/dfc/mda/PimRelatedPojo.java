/*
 * Holds a target PIM name and its display columns. The columns are kept as one "#"-joined string,
 * so CJson serialises the bean as two plain string fields.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PimRelatedPojo {

	public static final String splitChar = "#"; 
	/**
	 * This is passed to String.split as a regex. "#" has no special meaning in a regex, so it
	 * matches the same text as splitChar.
	 */
	public static final String regSplitChar = "#";
	
	protected String dstPim;
	protected String displayColumn;
	
	
	public PimRelatedPojo(){}

	public PimRelatedPojo(String dstPim, String dispCol){
		this.setDstPim(dstPim);
		this.setDisplayColumn(dispCol);
	}
	
	public PimRelatedPojo(String dstPim, List<String> dispCols){
		this.setDstPim(dstPim);
		this.setDisplayColumns(dispCols);
	}

	public String getDstPim() {
		return dstPim;
	}

	public void setDstPim(String dstPim) {
		this.dstPim = dstPim;
	}

	public String getDisplayColumn(){
		return displayColumn;
	}
	
	public List<String> getDisplayColumns() {
		// Repeated columns are dropped and first-seen order is kept. For example, "a#b#a" gives
		// [a, b]. Empty text gives an empty list, and a trailing "#" adds no empty entry because
		// split drops trailing empties.
		if(ToolUtilities.isStringEmpty(displayColumn) ){
			return new ArrayList<>();
		}
		
		/* unique  */
		String[] displayColumnArr = displayColumn.split(regSplitChar);
  
		Set<String> displayColumns = new LinkedHashSet<>(Arrays.asList(displayColumnArr));
		return new ArrayList<>(displayColumns); 
	}
	
	public void setDisplayColumn(String displayColumn)
	{
		this.displayColumn = displayColumn;
	}

	public void setDisplayColumns(List<String> displayColumns)
	{
		// Columns are joined with "#", so [a, b] gives "a#b" and an empty list gives "". A column
		// that itself contains "#" is split into two by getDisplayColumns.
		StringBuffer sb = new StringBuffer();
		for(String dispCol : displayColumns){
			if(sb.length() >0 ){
				sb.append(splitChar);
			}
			sb.append(dispCol);
		}
		setDisplayColumn(sb.toString());
	}

	public String toJson() {
		return CJson.toJson(this);
	}
	
	public static PimRelatedPojo fromJson(String json) throws Exception {
		// The cast throws ClassCastException if the JSON decodes to a different type.
		return (PimRelatedPojo) CJson.fromJson(json);
	}
}
