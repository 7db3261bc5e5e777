/*
 * Carries a remote failure as a text summary and, when not compressed, also as serialized bytes,
 * then rebuilds it as a chained cause. setBinaryCause fills the two fields. throwRealCause prefers
 * the deserialized throwable and falls back to an Exception wrapping the summary.
 * tryThrowRealCause applies this to err itself, or to the TsServiceExecuteException that
 * getCauseExcpetion returns for it, and returns normally only when neither exists.
 */
package tiny.service.error;

import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.ms.tool.CmnUtil;

public class TsServiceExecuteException extends Exception {
    private static final long serialVersionUID = 4195578509348425808L;

    public TsServiceExecuteException(String msg) {
        super(msg);
    }

    /**
     * Both fields stay null after the message-only constructor, so throwRealCause then throws this
     * unchanged.
     */
    String causeSummary;
    byte[] causeBin;

    public TsServiceExecuteException(String msg, Throwable error, boolean compressStack) {
        super(msg);
        this.setBinaryCause(error, compressStack);
    }

    /**
     * Copies only the message, so the rethrown exception has neither causeSummary nor causeBin
     * set.
     */
    protected TsServiceExecuteException(TsServiceExecuteException exceptionWrapper, Throwable cause) {
        super(exceptionWrapper.getMessage(), cause);
    }

    public void setBinaryCause(Throwable error, boolean compressStack) {
        try {
            // compressStack true keeps only the summary text; false keeps the full stack text plus
            // the serialized error.
            if (compressStack) {
                causeSummary = CmnUtil.getExceptionStackMessage(error);
            } else {
                causeSummary = ToolBasic.getExceptionStatck(error, true);
                // If serializing fails, the empty catch leaves causeBin null while the already
                // assigned causeSummary survives, so throwRealCause falls back to the summary.
                causeBin = ToolBasic.serialize(error);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Every path throws; this method never returns normally.
     */
    public void throwRealCause() throws TsServiceExecuteException {
        if (!CmnUtil.isObjectEmpty(causeBin)) {
            Throwable errCause = null;
            try {
                errCause = (Throwable) ClassFactory.unserialize(causeBin);
            } catch (Throwable e) {
            }
            // A failed deserialization, such as an unloadable class, falls through to the summary
            // text.
            if (errCause != null) {
                throw new TsServiceExecuteException(this, errCause);
            }
        }

        if (CmnUtil.isStringEmpty(causeSummary)) {
            throw this;
        } else {
            throw new TsServiceExecuteException(this, new Exception(causeSummary));
        }
    }

    public static void tryThrowRealCause(Throwable err) throws TsServiceExecuteException {
        // When err is itself this type, throwRealCause always throws, so the lookup below only
        // runs for other exceptions.
        if (err instanceof TsServiceExecuteException) {
            ((TsServiceExecuteException) err).throwRealCause();
        }

        TsServiceExecuteException expCore =
                (TsServiceExecuteException) ToolBasic.getCauseExcpetion(err, TsServiceExecuteException.class);
        if (expCore != null) {
            expCore.throwRealCause();
        }
    }
}
