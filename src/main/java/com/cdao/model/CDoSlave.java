package com.cdao.model;

/**
 * A row that belongs to a row of another entity (foreignClass, foreignKey; see the Foreign
 * annotation).
 */
public class CDoSlave extends CDoBasic {
	private static final long serialVersionUID = -2581812451402014044L;
}
