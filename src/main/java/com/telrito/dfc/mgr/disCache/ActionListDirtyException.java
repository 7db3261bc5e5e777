/*
 * Checked exception declared by loadActionList; when it is the cause of a failure, the client
 * reloads the whole cache instead of applying actions.
 */
package com.telrito.dfc.mgr.disCache;

public class ActionListDirtyException extends Exception {
}
