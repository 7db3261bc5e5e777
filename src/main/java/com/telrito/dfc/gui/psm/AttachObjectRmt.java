/*
 * Lazily fetches and caches one attachment attribute of a managed object through a remote dfcIntf,
 * found by the object's RDN and the attribute name. getAttachObject is the single fetch path. Its
 * first call asks the remote interface, wraps the result in a BriefAttachObject marked unchanged,
 * and keeps it. The bytes, ByteArray, display and hasRealAttach accessors all go through it and
 * yield null or false when nothing can be fetched. The cache can also be set directly, which skips
 * the remote call.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.usertype.ByteArray;

import java.io.Serializable;
import java.rmi.RemoteException;

public class AttachObjectRmt implements Serializable {
	private static final long serialVersionUID = 102481719550177011L;

	String _rdn = null;
	String _attrName = null;
	dfcIntf _rmt = null;
	/**
	 * Filled by the first successful getAttachObject and reused by every later call; nothing in
	 * this class clears it, so remote changes are not seen until it is replaced.
	 */
	BriefAttachObject _cachedAttach = null;

	public AttachObjectRmt(String moRDN, String sAttrName, dfcIntf rmtIntf) {
		_rdn = moRDN;
		_attrName = sAttrName;
		_rmt = rmtIntf;
	}

	@Override
	public String toString() {
		return "AttachObject(" + _rdn + "." + _attrName + ")";
	}

	public String getMoRDN() {
		return _rdn;
	}

	public String getAttrName() {
		return _attrName;
	}

	/**
	 * Replaces the cache, so later accessors use this object without querying the remote side;
	 * passing null makes the next getAttachObject fetch again.
	 */
	public void setCachedAttachObject_FromGuiDebug(BriefAttachObject attach) {
		_cachedAttach = attach;
	}

	public boolean hasRealAttach() throws RemoteException, McValidationException, McException {
		return getAttachObject() != null && getAttachObject().hasRealAttach();
	}

	public BriefAttachObject getAttachObject() throws RemoteException, McValidationException, McException {
		if (_cachedAttach == null) {
			// Returns null without a remote call when any identifier is missing, as with
			// newEmptyAttach.
			if (_rmt == null || ToolUtilities.isStringEmpty(_rdn) || ToolUtilities.isStringEmpty(_attrName))
				return null;
			_cachedAttach = new BriefAttachObject(_rmt.getMoAttachObject(_rdn, _attrName));
			// Marks the freshly fetched copy as unchanged so only later edits count as changes.
			_cachedAttach.setChanged(false);
		}
		return _cachedAttach;
	}

	public byte[] toByteArray() throws RemoteException, McValidationException, McException {
		BriefAttachObject a = getAttachObject();
		if (a == null || a.getAttach() == null)
			return null;
		return a.getAttach().getBytes();
	}

	public ByteArray getAttach() throws RemoteException, McValidationException, McException {
		BriefAttachObject a = getAttachObject();
		if (a == null || a.getAttach() == null)
			return null;
		return a.getAttach();
	}

	public String toDisplay() throws RemoteException, McValidationException, McException {
		BriefAttachObject a = getAttachObject();
		if (a == null || a.getAttach() == null)
			return null;
		return a.toDisplay();
	}

	/**
	 * All three identifiers are null, so getAttachObject returns null and every accessor yields
	 * null or false.
	 */
	public static AttachObjectRmt newEmptyAttach() {
		return new AttachObjectRmt(null, null, null);
	}
}
