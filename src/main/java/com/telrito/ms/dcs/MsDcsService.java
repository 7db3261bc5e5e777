/*
 * Remote contract of the data centre service: machine identity and address, a DemoDto round trip,
 * menus, enums, and model-object rows fetched singly or paged.
 */
package com.telrito.ms.dcs;

import com.telrito.ms.dcs.dto.DemoDto;
import com.telrito.ms.dcs.dto.RowDataDto;

import java.util.List;
import java.util.Map;

/**
 * Data centre service reached as a micro service.
 */
public interface MsDcsService {

	String getMachineID();

	DemoDto test(DemoDto dto);

	String getCurrentIP();

	List getMenus() throws Exception;

	List<RowDataDto> getAllEnum() throws Exception;

	RowDataDto getMoData(String id) throws Exception;

	List<RowDataDto> getMoList(String dataClass, Map condition, Map orderBy, int pageNo, int pageSize) throws Exception;
}
