/*
 * Checked exception holding a message and an optional cause; it adds no fields or behaviour.
 */
package tiny.service.error;

public class TsNoImplementException extends Exception {

	private static final long serialVersionUID = 4195578509348425808L;

	public TsNoImplementException(String msg) {
		super(msg);
	}

	public TsNoImplementException(String msg, Throwable err) {
		super(msg, err);
	}

}
