/*
 * Initializes the client and asks the server to start all periodic runs. Failures are printed, and
 * the exit status is 1 whether or not the call succeeded.
 */
package test.dfc.DataSimulate;

import com.telrito.dfc.gui.dfcutil;

public class TestRunAllCoreData
{
    public static void main(String[] args)
    {
        Initer.init();
        
        try
        {
            dfcutil.getDfcIntf().startRunAllPeriodic();
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }

        System.exit(1);
    }
}
