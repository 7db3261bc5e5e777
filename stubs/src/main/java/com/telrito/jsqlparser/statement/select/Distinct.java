// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): DISTINCT [ON (items)], taking typed or untyped item lists.
package com.telrito.jsqlparser.statement.select;

import java.util.List;

@SuppressWarnings("rawtypes")
public class Distinct {

	private List onSelectItems;
	private boolean useUnique = false;

	public Distinct() {
	}

	public Distinct(boolean useUnique) {
		this.useUnique = useUnique;
	}

	public List getOnSelectItems() {
		return onSelectItems;
	}

	public void setOnSelectItems(List onSelectItems) {
		this.onSelectItems = onSelectItems;
	}

	public boolean isUseUnique() {
		return useUnique;
	}

	public void setUseUnique(boolean useUnique) {
		this.useUnique = useUnique;
	}

	@Override
	public String toString() {
		return (useUnique ? "UNIQUE" : "DISTINCT")
				+ (onSelectItems != null && !onSelectItems.isEmpty() ? " ON " + PlainSelect.getStringList(onSelectItems, true, true) : "");
	}
}
