/*
 * Change listener that adds nothing to the inherited default behaviour.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class DCoreRelationCacheListener extends DefaultChangeListener {
}
