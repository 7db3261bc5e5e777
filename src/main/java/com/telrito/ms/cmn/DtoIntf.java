package com.telrito.ms.cmn;

import java.io.Serializable;

/**
 * A data transfer object shown in the DTO trees; its key tells it apart from the others.
 */
public interface DtoIntf extends Serializable {

	String getKey();
}
