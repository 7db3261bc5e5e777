/*
 * Starts the class index build on its own thread at startup, so the caller is not blocked; any
 * Throwable from the build is logged rather than propagated.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.starter.CStarter;

public class ClassSearchStarter implements CStarter 
{
	public void before(CStarter other) throws Exception 
	{
	}
	
	public void start() throws Exception 
	{
		new Thread("Scan all jars and analyse class info") {
			public void run() {
				doWork();
			}
		}.start();
	}
	
	public void doWork()
	{
		try
		{
			ToolUtilities.infoAndOutput(this.getClass().getSimpleName(), "Start to analysis class info from all jars");
			
			ClassSearchEngine.getInstance();
		}
		catch (Throwable err)
		{
			ToolUtilities.error(this.getClass().getSimpleName(), err);
		}
	}
	
}
