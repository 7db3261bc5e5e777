/*
 * Initializes the client, fetches the system fixed flow for DCorePeriodic.PERIODIC_DAY, and prints
 * that flow's core cache as text. Errors are printed, and the process exits with status 1 either
 * way.
 */
package test.dfc.DataSimulate;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class TestPrintCoreCache
{
    public static void main(String[] args)
    {
        Initer.init();

        try
        {
            DCoreRoot coreRoot = dfcutil.getDfcIntf().getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
            
            System.out.println(dfcutil.getDfcIntf().getDCoreCache(coreRoot).printString());
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }

        System.exit(1);
    }
}
