/*
 * Checked exception with a message-only and a message-plus-cause constructor; its serialVersionUID
 * is the same as the other exceptions here.
 */
package tiny.service.error;

/**
 * 没有注册服务信息，调用未成功
 *
 */
public class TsNoMatchedRegistryException extends Exception {

    private static final long serialVersionUID = 4195578509348425808L;

    public TsNoMatchedRegistryException(String msg) {
        super(msg);
    }

    public TsNoMatchedRegistryException(String msg, Throwable err) {
        super(msg, err);
    }

}
