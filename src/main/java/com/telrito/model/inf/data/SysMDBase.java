package com.telrito.model.inf.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.RelationShipType;

/**
 * Base of the system models (the classes under modeldef): besides the attributes, a class
 * declares the classes it may be composed under ({@link #getParentClassName()}) and the classes it
 * may relate to ({@link #getReleateToClassName()}).
 */
public class SysMDBase extends MDBase {
	private static final long serialVersionUID = 1L;

	/** Guards the lazily built static declarations of the subclasses. */
	protected static final Object lock_ = new Object();

	public SysMDBase(String className) throws McValidationException {
		super(className);
	}

	/** Classes this class may be a child of; none by default (a root class). */
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		return new LinkedList<RelationShipNumBetweenSourceAndTarget>();
	}

	/** Classes this class may relate to; none by default. */
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		return new LinkedList<RelationShipNumBetweenSourceAndTarget>();
	}

	/**
	 * A class allowed at the other end of a relation, with the allowed counts of objects on the
	 * source and on the target side (-1 or Integer.MAX_VALUE: no limit) and the relation type.
	 */
	public static class RelationShipNumBetweenSourceAndTarget implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String className;
		private final int sourceNum;
		private final int targetNum;
		private final RelationShipType relationType;

		public RelationShipNumBetweenSourceAndTarget(String className, int sourceNum, int targetNum,
				RelationShipType relationType) {
			this.className = className;
			this.sourceNum = sourceNum;
			this.targetNum = targetNum;
			this.relationType = relationType;
		}

		public String getClassName() {
			return className;
		}

		public int getSourceNum() {
			return sourceNum;
		}

		public int getTargetNum() {
			return targetNum;
		}

		public RelationShipType getRelationType() {
			return relationType;
		}

		@Override
		public String toString() {
			return className + "(" + sourceNum + "," + targetNum + "," + relationType + ")";
		}
	}
}
