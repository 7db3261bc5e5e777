package com.cdao.model;

/**
 * An entity class as a node of the trees; its children are the rows of the class.
 */
public class CDoModel extends CDoNamed {
	private static final long serialVersionUID = 1427719963591826335L;

	private String fullClassName;

	public CDoModel(Class<?> cls) {
		this.fullClassName = cls.getName();
		this.name = cls.getSimpleName();
		this.uuid = fullClassName;
	}

	public String getFullClassName() {
		return fullClassName;
	}
}
