/*
 * A service-cell interface whose default methods forward each call to TsHelper. They cover the
 * chief and own URIs, whether the chief, servant, member or node is started, and the chief and
 * servant interfaces. getNioPort goes to CRpcServer instead. get() looks up the registered
 * implementation through Cells.
 */
package cell.ts;

import bap.cells.Cells;
import bap.cells.lambda.IFunction;

import cell.ServiceCellIntf;

import com.telrito.nio.crpc.CRpcServer;

import java.net.URI;

import tiny.service.cmn.TsChiefIntf;
import tiny.service.cmn.TsClusterIntf;
import tiny.service.cmn.TsHelper;

public interface ITs extends ServiceCellIntf {

    static ITs get() {
        return Cells.get(ITs.class);
    }

    default URI getChiefUri() {
        return TsHelper.getChiefUri();
    }

    default URI getMyUri() {
        return TsHelper.getMyUri();
    }

    default boolean isChiefStarted() {
        return TsHelper.isChiefStarted();
    }

    default boolean isServantStarted() {
        return TsHelper.isServantStarted();
    }

    default boolean isMemberStarted() {
        return TsHelper.isMemberStarted();
    }

    default boolean isStarted() {
        return TsHelper.isStarted();
    }

    default int getNioPort() {
        return CRpcServer.getNioPort();
    }

    default TsClusterIntf prepareServantIntf() {
        return TsHelper.prepareServantIntf();
    }

    default TsChiefIntf getChiefIntf() {
        return TsHelper.getChiefIntf();
    }

    /**
     * Runs the given function against a servant interface obtained by TsHelper and returns the
     * function's result.
     */
    default <R> R callServant(IFunction<TsClusterIntf, R> ifunc) throws Exception {
        return TsHelper.callServant(ifunc);
    }
}
