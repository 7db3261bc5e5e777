package com.telrito.model.mgr.event.listener;

import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;

/**
 * Listener of the changes of model objects; every hook accepts by default. In a transaction the
 * hooks run in this order: canBeDelete / beforeCreate / beforeUpdate before the database write
 * (false or an exception refuses the change), afterCreate / afterUpdate / afterDelete after it;
 * after the commit the syncNotify hooks, then the notify hooks (their results and errors do not
 * undo the commit).
 */
public class DefaultChangeListener {

	public boolean canBeDelete(MDDataEvent evt) throws Exception {
		return true;
	}

	public boolean beforeCreate(MDDataEvent evt) throws Exception {
		return true;
	}

	public boolean beforeUpdate(MDUpdateEvent evt) throws Exception {
		return true;
	}

	public boolean afterCreate(MDDataEvent evt) throws Exception {
		return true;
	}

	public boolean afterUpdate(MDUpdateEvent evt) throws Exception {
		return true;
	}

	public boolean afterDelete(MDDataEvent evt) throws Exception {
		return true;
	}

	public boolean syncNotifyCreate(MDDataEvent event) {
		return true;
	}

	public boolean syncNotifyUpdate(MDUpdateEvent event) {
		return true;
	}

	public boolean syncNotifyDelete(MDDataEvent event) {
		return true;
	}

	public boolean notifyCreate(MDDataEvent event) {
		return true;
	}

	public boolean notifyUpdate(MDUpdateEvent event) {
		return true;
	}

	public boolean notifyDelete(MDDataEvent event) {
		return true;
	}
}
