/*
 * Reports load as the plain sum of the data-flow engine, remote-launch and micro-service provider
 * counters, with no weighting.
 */
package com.telrito.sshAgent;

import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.microService.MsProviderPlugin;

import org.mvel2.rmtLaunch.RemoteLaunchHost;

public class LoadingCalculator {

	public int getLoading() {
		return DFlowEngine.getLoading() + RemoteLaunchHost.getRunningCount() + MsProviderPlugin.getLoading();
	}

}
