package com.telrito.dfc.mgr;

import com.telrito.common.util.RelationMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShipIntf;

import java.util.Iterator;
import java.util.List;

/**
 * source : there is a relation starts from me<br>
 * target : there is a relation ends to me
 */
public class DCoreRelationCache extends RelationMap {
	/**
	 * add relations
	 * 
	 * @param allCoreRelation
	 * @param blFullUpdate
	 *            if true, will delete all relations at first
	 * @throws McValidationException
	 * @throws McException
	 */
	public synchronized void addRelations(List<MDRelationShipIntf> allCoreRelation, boolean blFullUpdate)
			throws McValidationException, McException {
		// With a full update the given list replaces all relations; otherwise its relations are
		// added to the existing ones.
		if (blFullUpdate) {
			clearAll();
		}
		Iterator<MDRelationShipIntf> it = allCoreRelation.iterator();
		while (it.hasNext()) {
			MDRelationShipIntf relationMo = it.next();
			// An empty source or target stops the loop with a RuntimeException; relations added
			// before it are kept, and after a full update the earlier ones are already cleared.
			if (ToolUtilities.isStringEmpty(relationMo.getSourceMO())
							|| ToolUtilities.isStringEmpty(relationMo.getTargetMO())) {
				throw new RuntimeException("Found invalid relationship : " + relationMo);
			}
			addRelation(relationMo.getSourceMO(), relationMo.getTargetMO());
		}
	}
}
