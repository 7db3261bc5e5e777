/*
 * Lazily creates one shared consumer member; starting it checks the chief URI, stores a ws URI
 * built from the local IP and NIO port if its own URI lookup throws, marks it as consumer, starts
 * the RPC adapter and member cache, then flags consumer startup.
 */
package tiny.service.cmn.member;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.nio.crpc.CRpcServer;

import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsHelperOp;

public class TsConsumer extends TsMember{

    private static TsConsumer _me=null;
	
    public static synchronized TsConsumer get() {
        if(_me==null) {
            _me=new TsConsumer();
        }
        return _me;
    }
    
    protected TsConsumer() {
    }
	
    public static final String LOG="Ts Member";

    @Override
    public void verifyConfig()throws Exception {
    	TsHelper.getChiefUri();
    	// Any throwable here, not only a missing setting, replaces the own URI with the derived
    	// default.
    	try {
    		TsHelper.getMyUri();
    	}catch(java.lang.Throwable err) {
    		MppContext.setString(
    				TsConst.CONF_MY_URI,
    				"ws://"+ToolUtilities.getCurrentIP()+":"+CRpcServer.getNioPort());
    	}
    }

    @Override
	public void startService()throws Exception{
    	this.verifyConfig();
    	TsHelperOp.setAsConsumer();
        TsRpcAdapter.get().init();
        TsMemberCache.get().start();
        TsHelperOp.setConsumerStarted();
	}
}
