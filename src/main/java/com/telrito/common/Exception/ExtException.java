package com.telrito.common.Exception;

import com.telrito.common.util.SrvRes;

/**
 * An exception whose message has "@" place holders filled with its data, in order; a
 * translater (SrvRes) turns the text into the user's language first.
 */
public class ExtException extends Exception {
	private static final long serialVersionUID = 1L;

	private Object[] _datas;
	private transient SrvRes _translater;

	public ExtException(String msg) {
		super(msg);
	}

	public ExtException(String msg, Object[] datas) {
		super(msg);
		_datas = datas;
	}

	public ExtException(String msg, Throwable cause, Object[] datas) {
		super(msg, cause);
		_datas = datas;
	}

	public void setTranslater(SrvRes translater) {
		_translater = translater;
	}

	public Object[] getDatas() {
		return _datas;
	}

	public String getMessage() {
		return fill(super.getMessage(), _translater, _datas);
	}

	static String fill(String msg, SrvRes tr, Object[] datas) {
		if (msg == null)
			return null;
		if (tr != null)
			msg = SrvRes.getString(msg);
		if (datas == null)
			return msg;
		StringBuilder sb = new StringBuilder();
		int d = 0;
		for (char c : msg.toCharArray()) {
			if (c == '@' && d < datas.length)
				sb.append(datas[d++]);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
