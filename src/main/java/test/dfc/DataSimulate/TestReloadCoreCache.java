/*
 * Initializes the client and asks the server to reload the core cache of the
 * DCorePeriodic.PERIODIC_DAY system fixed flow. Errors are printed, and the exit status is 1
 * either way.
 */
package test.dfc.DataSimulate;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class TestReloadCoreCache
{
    public static void main(String[] args)
    {
        Initer.init();
        
        try
        {
            DCoreRoot coreRoot = dfcutil.getDfcIntf().getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
            
            dfcutil.getDfcIntf().reloadDCoreCache(coreRoot);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }

        System.exit(1);
    }
}
