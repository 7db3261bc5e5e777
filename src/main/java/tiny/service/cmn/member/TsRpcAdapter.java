/*
 * Turns a Java interface into an object whose calls go to a remote service, retrying calls that
 * fail. openTinyService fetches a cached proxy class by the interface name, creates an instance,
 * and injects a TsRpcProxyCaller and this adapter into it. remoteExecute then builds a fresh
 * TsRequest for each attempt and invokes it through that caller. One shared instance registers as
 * a plugin listener in init and clears its cached proxies after each plugin load.
 */
package tiny.service.cmn.member;

import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.dfc.mgr.javaDev.PluginAgentListener;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.CRpcProxyCaller;
import com.telrito.nio.crpc.CRpcUtil;
import com.telrito.nio.crpc.TsRequest;

import tiny.service.cmn.TsOption;
import tiny.service.error.TsNoValidProviderException;
import tiny.service.error.TsServiceExecuteException;

public class TsRpcAdapter extends CRpcAdapter implements PluginAgentListener {

    private static TsRpcAdapter _me = null;

    public synchronized static TsRpcAdapter get() {
        if (_me == null)
            _me = new TsRpcAdapter();
        return _me;
    }

    protected TsRpcAdapter() {
    }

    public void init() {
        // Removing before adding keeps a second init call from leaving this adapter registered
        // twice.
        ClassFactory.removePluginListner(this);
        ClassFactory.addPluginListner(this);
    }

    @Override
    public void afterPluginLoaded(long newTagID) {
        clearCachedProxy();
    }

    @Override
    public Object remoteExecute(CRpcProxyCaller caller, String interfaceClass, String func,
            Object... params) throws Exception {
        // The cast requires a caller built by openTinyService; any other CRpcProxyCaller type
        // fails here with ClassCastException.
        TsRpcProxyCaller tsCaller = (TsRpcProxyCaller) caller;
        int tryTime = 1;
        while (true) {
            try {
                TsRequest req = new TsRequest(interfaceClass, func, params);
                return caller.invoke(req);
            } catch (Throwable err) {
                // Only an unhealthy-remote error or a TsNoValidProviderException in the cause
                // chain is retried. With getRetryTime() = 2, failures compare 1<=2 and then 2<=2
                // and retry, and the third compares 3<=2 and throws, so there are 3 attempts in
                // all.
                if ((CRpcUtil.isRemoteUnhealthyException(err)
                        || ToolBasic.isCausedBy(err, TsNoValidProviderException.class))
                        && tryTime++ <= tsCaller.getOption().getRetryTime()) {
                    ToolBasic.sleep(tsCaller.getOption().getRetryInterval());
                } else {
                    // Throws the unpacked remote cause when err is or contains a
                    // TsServiceExecuteException; otherwise it returns and err itself is rethrown.
                    TsServiceExecuteException.tryThrowRealCause(err);
                    ToolUtilities.throwException(err);
                }
            }
        }
    }

    public <T> T openTinyService(Class<T> intfClass, TsOption option) throws Exception {
        Class<T> proxClass = getCachedProxy(intfClass.getName());
        // A null proxy class fails this assertion before any caller is created.
        CmnUtil.assertNotNull(proxClass, "Failed to build interface proxy class : " + intfClass);

        TsRpcProxyCaller caller = new TsRpcProxyCaller(intfClass, option);
        T intf = (T) ToolBasic.newObject(proxClass);
        // These field names must exist on the generated proxy class, or the injection fails.
        ToolUtilities.setFieldValue(intf, "_local_rpc_proxy", caller);
        ToolUtilities.setFieldValue(intf, "_local_rpc_adapter", this);
        return intf;
    }

}
