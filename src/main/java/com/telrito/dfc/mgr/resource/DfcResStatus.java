/*
 * A serializable snapshot of resource usage. It holds the system status, the current and maximum
 * pool sizes of each periodic's flow, the ETL pool's current and maximum size, and optionally
 * another DfcResStatus for an agent. All values are filled through setters. Both maps start as
 * empty TreeMaps, so a snapshot that never gets per-periodic data returns empty maps rather than
 * null.
 */
package com.telrito.dfc.mgr.resource;

import com.telrito.dfc.mgr.DCorePeriodic;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 资源使用状况
 */
public class DfcResStatus implements Serializable{
	/**
	 * Null until set, and it stays null when reading system information fails in DfcResourceMgr.
	 */
	SysResStatus _sysResStatus = null;
	/**
	 * TreeMap orders entries by DCorePeriodic key, so iteration follows that ordering rather than
	 * insertion order.
	 */
	Map<DCorePeriodic, Integer> _mapDfcPoolCurrentSize = new TreeMap<DCorePeriodic, Integer>();
	Map<DCorePeriodic, Integer> _mapDfcPoolMaxSize = new TreeMap<DCorePeriodic, Integer>();
	
	/**
	 * A nested snapshot of the same type for the agent side; null unless explicitly set.
	 */
	DfcResStatus _AgentResStatus = null;
	int _EtlPoolSize = 0;
	int _EtlPoolMaxSize = 0;
	
	public int getEtlPoolMaxSize() {
		return _EtlPoolMaxSize;
	}
	
	public void setEtlPoolMaxSize(int etlPoolMaxSize) {
		_EtlPoolMaxSize = etlPoolMaxSize;
	}
	
	public Map<DCorePeriodic, Integer> getMapDfcPoolCurrentSize() {
		return _mapDfcPoolCurrentSize;
	}
	
	public void setMapDfcPoolCurrentSize(Map<DCorePeriodic, Integer> dfcPoolCurrentSize) {
		// Stores the caller's map itself, not a copy, so later changes to that map show through
		// this snapshot.
		_mapDfcPoolCurrentSize = dfcPoolCurrentSize;
	}
	
	public Map<DCorePeriodic, Integer> getMapDfcPoolMaxSize() {
		return _mapDfcPoolMaxSize;
	}
	
	public void setMapDfcPoolMaxSize(Map<DCorePeriodic, Integer> dfcPoolMaxSize) {
		_mapDfcPoolMaxSize = dfcPoolMaxSize;
	}
	
	public SysResStatus getSysResStatus() {
		return _sysResStatus;
	}
	public void setSysResStatus(SysResStatus resStatus) {
		_sysResStatus = resStatus;
	}
	
	public DfcResStatus getAgentResStatus() {
		return _AgentResStatus;
	}
	public void setAgentResStatus(DfcResStatus agentResStatus) {
		_AgentResStatus = agentResStatus;
	}
	
	public int getEtlPoolSize() {
		return _EtlPoolSize;
	}
	public void setEtlPoolSize(int etlPoolSize) {
		_EtlPoolSize = etlPoolSize;
	}
	
	
}
