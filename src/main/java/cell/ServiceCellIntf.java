package cell;

/**
 * A service cell: a service interface whose implementation the cell container (bap.cells.Cells)
 * hands out.
 */
public interface ServiceCellIntf {
}
