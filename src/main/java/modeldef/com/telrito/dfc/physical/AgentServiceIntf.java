/*
 * Declares one no-argument, no-result startService operation for implementers.
 */
package modeldef.com.telrito.dfc.physical;

public interface AgentServiceIntf {
	void startService();
}
