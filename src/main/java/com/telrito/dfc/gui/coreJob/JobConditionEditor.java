/*
 * Declares a JobEditor subclass that adds no members and inherits all of its behaviour.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.dfc.gui.job.JobEditor;

@SuppressWarnings( "serial" )
public class JobConditionEditor extends JobEditor {

}
