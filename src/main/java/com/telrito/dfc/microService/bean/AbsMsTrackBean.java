/*
 * Base record for a tracked service event, stored with Nutz DAO annotations. It holds an id, the
 * service name and interface, and an optional parent service and interface. Subclasses supply
 * `getTime`, and interface keys are built from name pairs through `MsType.getInterfaceKey`.
 */
package com.telrito.dfc.microService.bean;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsType;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;

public abstract class AbsMsTrackBean implements Serializable{
	private static final long serialVersionUID = 3237255632059590444L;

	@Name
	String myID;
	/**
	 * The string constants name the fields for use in DAO queries and index definitions.
	 */
	public final static String _myID = "myID";

	@Column
	String serviceName;
	public final static String _serviceName = "serviceName";

	@Column
	String serviceInterface;
	public final static String _serviceInterface = "serviceInterface";
	
	public String getMyID() {
		return myID==null?null: myID.toString();

	}

	public void setMyID(String myID) {
		this.myID = myID;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(String serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	/**
	 * These fields carry no column annotation here; a subclass may hide them with its own fields
	 * and getters.
	 */
	public String pService;

	public String pInterface;

	public String getPService() {
		return pService;
	}

	public void setPService(String pService) {
		this.pService = pService;
	}

	public String getPInterface() {
		return pInterface;
	}

	public void setPInterface(String pInterface) {
		this.pInterface = pInterface;
	}

	public abstract long getTime();

	/**
	 * Calls the getters rather than the fields, so a subclass that overrides them supplies the
	 * values.
	 */
	public String getPInterfaceKey() {
		return MsType.getInterfaceKey(getPService(), getPInterface());
	}

	public String getMyInterfaceKey() {
		return MsType.getInterfaceKey(getServiceName(), getServiceInterface());
	}
	
	/**
	 * True only when both parent service and parent interface are non-empty.
	 */
	public boolean hasParent() {
		return !ToolUtilities.isStringEmpty(getPService()) && !ToolUtilities.isStringEmpty(getPInterface());
	}

}
