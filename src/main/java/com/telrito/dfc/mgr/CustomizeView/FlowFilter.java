/*
 * Tests whether a flow root passes a case-insensitive substring filter on its name, and separately
 * keeps a set of selected folder names in which a marker entry means every folder is selected.
 */
package com.telrito.dfc.mgr.CustomizeView;

import com.telrito.common.util.BooleanCalculator;
import com.telrito.common.util.ToolUtilities;

import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class FlowFilter implements BooleanCalculator<DCoreRoot> {
	private static final long serialVersionUID = -5828619445080056446L;
	public static final String SELECT_ALL_FLAG = "SELECT_ALL_FLAG";
	/**
	 * Starts holding only the marker; setSelectFolders replaces the set object itself.
	 */
	Set<String> _selFolder = new TreeSet<>();
	String _nameFilter = null;

	public FlowFilter(String nameFilter) {
		_selFolder.add(SELECT_ALL_FLAG);
		_nameFilter = nameFilter;
	}

	public Set<String> getSelectFolders() {
		return _selFolder;
	}

	public void setSelectFolders(Set<String> selFolders) {
		_selFolder = selFolders;
	}

	public boolean isSelectAllFolder() {
		return (ToolUtilities.isObjectEmpty(_selFolder) == false) && _selFolder.contains(SELECT_ALL_FLAG);
	}

    public void setSelectAllFolders() {
        _selFolder = new TreeSet<>();
		_selFolder.add(SELECT_ALL_FLAG);
    }
    
  
	@Override
	public boolean calValue(DCoreRoot flow) {
		if (flow == null) {
			return false;
		} else if (ToolUtilities.isStringEmpty(_nameFilter)) {
			return true;
		} else {
			String sFlowName = flow.getName();
			// Example: filter "load" accepts a flow named "DataLOADER". A null flow is rejected,
			// and an empty filter accepts every other flow.
			if (sFlowName.toLowerCase().indexOf(_nameFilter.toLowerCase()) < 0) {
				return false;
			}
		}
		return true;
	}
}
