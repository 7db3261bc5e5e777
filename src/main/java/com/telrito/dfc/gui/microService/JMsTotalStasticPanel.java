/*
 * Declares an empty class, JMsTotalStasticPanel, with no members.
 */
package com.telrito.dfc.gui.microService;

public class JMsTotalStasticPanel  {
}
