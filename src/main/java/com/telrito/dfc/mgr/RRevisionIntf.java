package com.telrito.dfc.mgr;

import com.telrito.model.inf.ManagedData;

import java.rmi.Remote;
import java.util.List;

/**
 * The revision service of a production server ({@code RRVISION_NAME_INTF}): its tag lines and the
 * tags that uploads left on them.
 */
public interface RRevisionIntf extends Remote {

	public List<ManagedData> getTagLines(int startPos, int count) throws Exception;

	public int countTagLine() throws Exception;

	public List<ManagedData> getTagsByTagLine(String tagLineRDN, int startPos, int count) throws Exception;

	public int countTagByTagLine(String tagLineRDN) throws Exception;

	public ManagedData createTagLine(ManagedData mo) throws Exception;

	public ManagedData updateTagLine(ManagedData mo) throws Exception;

	public void deleteTagLine(String tagLineRDN) throws Exception;
}
