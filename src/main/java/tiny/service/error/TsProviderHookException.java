/*
 * Checked exception holding a message and an optional cause; it adds no fields or behaviour.
 */
package tiny.service.error;

public class TsProviderHookException extends Exception {

	private static final long serialVersionUID = 4195578509348425808L;

	public TsProviderHookException(String msg) {
		super(msg);
	}

	public TsProviderHookException(String msg, Throwable err) {
		super(msg, err);
	}

}
