package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.versionTrans.VersionActionInfo;

import java.rmi.RemoteException;
import java.util.List;

import modeldef.revision.model.MDTag;
import modeldef.revision.model.MDTagLine;

/**
 * Tag lines (MDTagLine) and their tags (MDTag, children of their tag line) in the model DB of this
 * server. They are kept without versions, so they never go into an upload themselves.
 */
public class RRevisionImpl implements RRevisionIntf {

	static final String CLS_TAG_LINE = MDUtil.getClassNameForSysteMO(MDTagLine.class);
	static final String CLS_TAG = MDUtil.getClassNameForSysteMO(MDTag.class);

	private static RRevisionImpl _me = null;

	public static synchronized RRevisionImpl getInstance() throws RemoteException {
		if (_me == null)
			_me = new RRevisionImpl();
		return _me;
	}

	private RRevisionImpl() throws RemoteException {
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public List<ManagedData> getTagLines(int startPos, int count) throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			return conn.getMOList(CLS_TAG_LINE, null, null, false, startPos, count, null, null);
		} finally {
			conn.close();
		}
	}

	@Override
	public int countTagLine() throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			return conn.getMOListCount(CLS_TAG_LINE, null);
		} finally {
			conn.close();
		}
	}

	@Override
	public List<ManagedData> getTagsByTagLine(String tagLineRDN, int startPos, int count) throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			return conn.getChildMOList(tagLineRDN, CLS_TAG, null, new OrderByPair(MDTag.s_ActTime), startPos, count,
					null, null);
		} finally {
			conn.close();
		}
	}

	@Override
	public int countTagByTagLine(String tagLineRDN) throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			return conn.getChildCount(tagLineRDN, CLS_TAG, null, false, null, null);
		} finally {
			conn.close();
		}
	}

	@Override
	public ManagedData createTagLine(ManagedData mo) throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			ManagedData n = conn.createMO(mo);
			conn.commit();
			return n;
		} finally {
			conn.close();
		}
	}

	@Override
	public ManagedData updateTagLine(ManagedData mo) throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			ManagedData n = conn.updateMO(mo);
			conn.commit();
			return n;
		} finally {
			conn.close();
		}
	}

	@Override
	public void deleteTagLine(String tagLineRDN) throws Exception {
		MDMgrConn conn = new MDMgrConn(false);
		try {
			conn.deleteMO(tagLineRDN);
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/**
	 * Puts the tag of an upload (its tag name under its tag line, by the uploading user, now) on the
	 * connection that commits the upload. An upload without a tag line or tag name leaves no tag.
	 */
	public static void addUploadTag(MDMgrConn conn, VersionActionInfo info) throws Exception {
		if (info == null || ToolUtilities.isStringEmpty(info.getTagLineName())
				|| ToolUtilities.isStringEmpty(info.getTagName())) {
			return;
		}
		List<ManagedData> lines = conn.getMOList(CLS_TAG_LINE,
				new NameValuePair<String>(MDTagLine.s_Name, info.getTagLineName()));
		if (lines.isEmpty()) {
			throw new McNotFoundException("No tag line " + info.getTagLineName());
		}
		MDTag tag = new MDTag();
		tag.setName(info.getTagName());
		tag.setActTime(System.currentTimeMillis());
		tag.setActor(info.getUserName());
		tag.setPDN(lines.get(0).getDN());
		conn.createMO(tag);
	}
}
