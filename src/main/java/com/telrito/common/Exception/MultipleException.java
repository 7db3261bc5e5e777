package com.telrito.common.Exception;

import java.util.ArrayList;
import java.util.List;

/** Collects the errors of a batch; the batch failed when it has child exceptions. */
public class MultipleException extends Exception {
	private static final long serialVersionUID = 1L;

	private final List<Throwable> _lstExp = new ArrayList<Throwable>();

	public MultipleException() {
		super();
	}

	public MultipleException(String msg) {
		super(msg);
	}

	/** Adds the error; the children of another MultipleException are added one by one. */
	public void addException(Throwable err) {
		if (err instanceof MultipleException && ((MultipleException) err).hasChildException())
			_lstExp.addAll(((MultipleException) err).getExceptionList());
		else if (err != null)
			_lstExp.add(err);
	}

	public void addAllException(java.util.List<? extends Throwable> lst) {
		if (lst != null)
			for (Throwable t : lst)
				addException(t);
	}

	public void addException(String msg) {
		_lstExp.add(new Exception(msg));
	}

	public boolean hasChildException() {
		return !_lstExp.isEmpty();
	}

	public List<Throwable> getExceptionList() {
		return _lstExp;
	}

	/** The children's messages, one a line. */
	public String getChildBriefMessage() {
		StringBuilder sb = new StringBuilder();
		for (Throwable t : _lstExp) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(t.getMessage() != null ? t.getMessage() : t.toString());
		}
		return sb.toString();
	}

	public String getMessage() {
		String m = super.getMessage();
		if (_lstExp.isEmpty())
			return m;
		return (m == null ? "" : m + "\n") + getChildBriefMessage();
	}
}
