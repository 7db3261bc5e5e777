/*
 * Checked exception; TsRpcAdapter.remoteExecute retries a call while this appears in the failure's
 * cause chain, up to the configured retry count.
 */
package tiny.service.error;

/**
 * 没有服务提供者处于有效状态
 *
 */
public class TsNoValidProviderException extends Exception {

    private static final long serialVersionUID = 4195578509348425808L;

    public TsNoValidProviderException(String msg) {
        super(msg);
    }

    public TsNoValidProviderException(String msg, Throwable err) {
        super(msg, err);
    }

}
