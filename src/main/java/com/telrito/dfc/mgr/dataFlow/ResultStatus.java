package com.telrito.dfc.mgr.dataFlow;

import java.io.Serializable;

/**
 * Results of flow nodes and the errors of flow configuration and flow steps.
 */
public class ResultStatus {

	/** A result left by a node for its successors. */
	public interface ResultObject extends Serializable {
		/** True when the successors must not run normally (the result is an error). */
		boolean isIgnoreProcess();
	}

	/** The result a handler returns for a node. */
	public interface FlowNodeResultIntf extends Serializable {
		Serializable getTotalResult();
	}

	/** Puts the arguments in place of the '@' marks of the message, in order. */
	static String format(String msg, Object[] args) {
		if (msg == null || args == null || args.length == 0)
			return msg;
		StringBuilder sb = new StringBuilder();
		int a = 0;
		for (char c : msg.toCharArray()) {
			if (c == '@' && a < args.length)
				sb.append(args[a++]);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** The flow or one of its nodes is configured wrongly. */
	public static class FlowConfigException extends Exception {
		private static final long serialVersionUID = 1L;

		public FlowConfigException(String msg) {
			super(msg);
		}

		public FlowConfigException(String msg, Object... args) {
			super(format(msg, args));
		}

		public FlowConfigException(String msg, Throwable cause, Object[] args) {
			super(format(msg, args), cause);
		}
	}

	/** The failure of a node, passed on to the nodes after it. */
	public static class LastStepException extends Exception implements ResultObject {
		private static final long serialVersionUID = 1L;

		public LastStepException(Throwable cause) {
			super(cause == null ? null : cause.getMessage(), cause);
		}

		public LastStepException(String msg, Throwable cause, Object[] args) {
			super(format(msg, args), cause);
		}

		@Override
		public boolean isIgnoreProcess() {
			return true;
		}
	}
}
