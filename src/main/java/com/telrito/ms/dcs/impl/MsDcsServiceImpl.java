/*
 * Implements the dcs service by forwarding machine ID and IP lookups to shared utilities, and by
 * echoing demo data back with a prefix and the center master's machine ID.
 */
package com.telrito.ms.dcs.impl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsUtil;
import com.telrito.ms.dcs.MsDcsService;
import com.telrito.ms.dcs.dto.DemoDto;
import com.telrito.ms.dcs.dto.RowDataDto;

import java.util.List;
import java.util.Map;

public class MsDcsServiceImpl implements MsDcsService {

	public String getMachineID() {
		return MsUtil.getMachineID_EmbMember();
	}

	public DemoDto test(DemoDto dto) {
		// Changes the passed dto in place and returns that same object: testData "abc" becomes
		// "Service + abc, From : " followed by the center master ID.
		dto.testData = "Service + " + dto.testData+", From : "+MsUtil.getMachineID_CenterMaster();
		
		return dto;
	}

	public String getCurrentIP() {
		return ToolUtilities.getCurrentIP();
	}

	public List getMenus() throws Exception {
		return null;
	}

	public List<RowDataDto> getAllEnum() throws Exception {
		return null;
	}

	public RowDataDto getMoData(String id) throws Exception {
		return null;
	}

	public List<RowDataDto> getMoList(String dataClass, Map condition, Map orderBy, int pageNo, int pageSize)
			throws Exception {
		return null;
	}


}
