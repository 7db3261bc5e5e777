/*
 * Pairs a FROM item with its list of joins, stored in Pair's left and right slots, and renders
 * them back into FROM-clause text through toString.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.jsqlparser.statement.select.FromItem;
import com.telrito.jsqlparser.statement.select.Join;

import java.util.List;

public class FromJoinPair extends Pair<FromItem, List<Join>> {
	public int compareTo(FromJoinPair o) {
		return ToolUtilities.compareObject(this, o);
	}

	public void setFrom(FromItem fromI) {
		this.left = fromI;
	}
	public FromItem getFrom() {
		return (FromItem) this.left;
	}

	public List<Join> getJoins() {
		return  (List<Join>) this.right;
	}
	public void setJoins(List<Join> joins) {
		 this.right = joins;
	}
	
	public boolean hasJoins(){
		// An empty or absent join list both count as no joins.
		return ToolUtilities.isObjectEmpty(this.right) == false;
	}

	@Override
	public String toString() {
		// A pair without a FROM item renders as an empty string even when it has joins.
		if(getFrom() == null)return "";

		String s = getFrom()+"";
		if(hasJoins()){
			for(Join j : getJoins()){
				// Simple joins are appended after a comma and all others after a space; for
				// example, FROM item "a" with simple join "b" renders as "a,b".
				if(j.isSimple())  s+=",";
				else    		  s+=" ";
				s+=j+ "";
			}
		}
		return s;
	}

}
