/*
 * Base class for Java/DFC scripts. init binds the runtime context and the transformer, and copies
 * four well-known globals into public fields that scripts read directly. Subclasses override
 * execute and may override the before/after hooks, which do nothing here. init must run before the
 * other calls, because the getters and trace read the bound context.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LvUtil;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.env.AllEnvAccessor;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.mvel2.OpTime;
import org.mvel2.TraceListener;

/**
 * Java脚本/DFC脚本的超类
 */

public class JavaExecutor implements Serializable {
    private static final long serialVersionUID = -4565017779495254635L;

    TRuntimeContext _rc = null;

    AbstractTransformer _etl = null;

    public AllEnvAccessor $ALL_ENV$ = null;

    public ManagedData $PSM$ = null;

    public DfcServerWrapper $dfc$ = null;

    public OpTime $op_time$ = null;

    protected JavaExecutor() {

    }

    /**
     * The asserts are checked only with -ea; a missing global leaves its field null, and a value
     * of another type raises ClassCastException.
     */
    public void init(TRuntimeContext rc, AbstractTransformer etl) {
        assert rc != null;
        assert etl != null;
        _rc = rc;
        _etl = etl;

        $ALL_ENV$ = (AllEnvAccessor) rc.getGlobalParam("$ALL_ENV$");
        $PSM$ = (ManagedData) rc.getGlobalParam("$MOD$");
        $dfc$ = (DfcServerWrapper) rc.getGlobalParam("$dfc$");
        $op_time$ = (OpTime) rc.getGlobalParam("$op_time$");
    }

    public void trace(Object msgObj) {
        trace(ToolBasic.logString(msgObj, false));
    }

    /**
     * Without a listener in the context, the message goes to LvUtil.trace; a RemoteException from
     * the listener is rethrown unchecked through ToolUtilities.
     */
    public void trace(String sMsg) {
        TraceListener lsnr = LvUtil.getTraceListener(_rc);
        if (lsnr == null) {
            LvUtil.trace(sMsg);
        } else {
            try {
                lsnr.trace(sMsg);
            } catch (RemoteException exp) {
                ToolUtilities.throwRuntimeException(exp);
            }
        }
    }

    /**
     * This default throws, so every concrete script must override it.
     */
    public Object execute() throws Exception {
        throw new RuntimeException("Should implement function : public Object execute()");
    }

    public TRuntimeContext getRC() {
        return _rc;
    }

    public AbstractTransformer getETL() {
        return _etl;
    }

    public ManagedData getPsm() {
        return $PSM$;
    }

    /**
     * Returns -1 when no op time was supplied.
     */
    public long getOptime() {
        return $op_time$ == null ? -1 : $op_time$.getOpTime();
    }

    public String getPoolDn() {
        if (getRC() == null) {
            return null;
        }
        return ToolUtilities.getString(getRC().getGlobalParam("$POOL_DN$"), null);
    }

    /**
     * isInterrupted leaves the interrupt flag set, and sleep is called only while that flag is
     * set.
     */
    public void rpc() {
        if (Thread.currentThread().isInterrupted()) {
            ToolUtilities.sleep(1);
        }
    }

    public void beforeExecuteScript() throws Exception {
        // nothing
    }

    public void afterExecuteScript() throws Exception {
        // nothing
    }
}
