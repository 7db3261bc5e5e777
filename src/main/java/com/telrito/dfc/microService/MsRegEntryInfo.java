/*
 * Holds one registry entry and converts it to and from JSON with Gson; the service key is the node
 * name MsCenterRegistry writes it under. toJson and fromJson create a new Gson on each call and
 * cover every non-static, non-transient field, so a field added here is stored in ZooKeeper with
 * no further code. The two lists start empty, and their setters turn null into a new empty list.
 */
package com.telrito.dfc.microService;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the micro-service registry as it is kept in ZooKeeper (JSON under
 * MsZkConst.PATH_MS_REGISTER_TABLE) and shown in the registry table: the service key, how it is
 * implemented and which agents may serve it.
 */
public class MsRegEntryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String regRdn;

	private String serviceKey;

	private String serviceLabel;

	private String desc;

	private String serviceVersion;

	private String serviceImplement;

	private String localSimulator;

	/**
	 * The getter returns this live list; MsCenterRegistry.unregistAgent removes agents from it in
	 * place and then writes the entry back.
	 */
	private List<MsRegAgentPath> routeTable = new ArrayList<MsRegAgentPath>();

	/**
	 * Agent keys taken off the route; unregistAgent adds a key only when it is not already
	 * present, so each key appears once.
	 */
	private List<String> excludeAgents = new ArrayList<String>();

	private String restfulPerm;

	private boolean systemFixed;

	public static MsRegEntryInfo fromJson(String json) {
		return new Gson().fromJson(json, MsRegEntryInfo.class);
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	public String getRegRdn() {
		return regRdn;
	}

	public void setRegRdn(String regRdn) {
		this.regRdn = regRdn;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	public String getServiceLabel() {
		return serviceLabel;
	}

	public void setServiceLabel(String serviceLabel) {
		this.serviceLabel = serviceLabel;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public String getServiceImplement() {
		return serviceImplement;
	}

	public void setServiceImplement(String serviceImplement) {
		this.serviceImplement = serviceImplement;
	}

	public String getLocalSimulator() {
		return localSimulator;
	}

	public void setLocalSimulator(String localSimulator) {
		this.localSimulator = localSimulator;
	}

	public List<MsRegAgentPath> getRouteTable() {
		return routeTable;
	}

	public void setRouteTable(List<MsRegAgentPath> routeTable) {
		// Null becomes an empty list, so callers can iterate over it or add to it without a null
		// check.
		this.routeTable = routeTable == null ? new ArrayList<MsRegAgentPath>() : routeTable;
	}

	public List<String> getExcludeAgents() {
		return excludeAgents;
	}

	public void setExcludeAgents(List<String> excludeAgents) {
		this.excludeAgents = excludeAgents == null ? new ArrayList<String>() : excludeAgents;
	}

	public String getRestfulPerm() {
		return restfulPerm;
	}

	public void setRestfulPerm(String restfulPerm) {
		this.restfulPerm = restfulPerm;
	}

	/** An entry the system keeps (shown locked); it cannot be deleted from the table. */
	public boolean isSystemFixed() {
		return systemFixed;
	}

	public void setSystemFixed(boolean systemFixed) {
		this.systemFixed = systemFixed;
	}

	@Override
	public String toString() {
		// The label is appended only when it is set: key "a" with label "B" prints as a=B, and key
		// "a" with no label prints as a.
		return serviceKey + (serviceLabel == null ? "" : "=" + serviceLabel);
	}
}
