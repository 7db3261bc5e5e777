/*
 * Checked exception with a message-only and a message-plus-cause constructor; it adds nothing
 * beyond what Exception provides.
 */
package tiny.service.error;

/**
 * 没有服务提供者
 *
 */
public class TsNoProvideServiceException extends Exception {

    private static final long serialVersionUID = 4195578509348425808L;

    public TsNoProvideServiceException(String msg) {
        super(msg);
    }

    public TsNoProvideServiceException(String msg, Throwable err) {
        super(msg, err);
    }

}
