package bap.cells;

import cell.ServiceCellIntf;

/**
 * Base of a service cell implementation; its level comes from its CellLevel annotation.
 */
public abstract class SimpleServiceCell implements ServiceCellIntf {

	public int getCellLevel() {
		CellLevel lvl = getClass().getAnnotation(CellLevel.class);
		return lvl == null ? Integer.MAX_VALUE : lvl.value();
	}
}
