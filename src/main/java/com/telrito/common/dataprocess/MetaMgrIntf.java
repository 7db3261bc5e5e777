/*
 * Declares the remote contract that maps up to five string keys to Key2SaveData records. Lookups
 * and removals come as overloads that take a prefix of the keys, a Date, or a NameValuePair
 * filter. Every call may throw DataProcessException or RemoteException.
 */
package com.telrito.common.dataprocess;

import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.model.inf.filter.NameValuePair;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * The access-IO names: which data set five keys (flow RDN, GUID, stream name, op time, pool RDN)
 * lead to. Filters (NameValuePair) name the keys "key1".."key5" and "createTime".
 */
public interface MetaMgrIntf extends Remote {
	/**
	 * This is the only call that takes an IOParam; the other lookups name a record by keys alone.
	 */
	Key2SaveData getOrGenrateAccessIOName(String key1, String key2, String key3, String key4, String key5, IOParam param) throws DataProcessException, RemoteException;

	Key2SaveData getAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException, RemoteException;

	/**
	 * The key overloads take key1, then key1 and key2, and so on, so each one adds one more key to
	 * match.
	 */
	List<Key2SaveData> getAccessIONames(String key1) throws DataProcessException, RemoteException;

	/**
	 * Takes a Date bound instead of keys; removeAccessIONames(Date) has the same shape.
	 */
	List<Key2SaveData> getAccessIONames(Date toTime) throws DataProcessException, RemoteException;

	List<Key2SaveData> getAccessIONames(String key1, String key2) throws DataProcessException, RemoteException;

	List<Key2SaveData> getAccessIONames(String key1, String key2, String key3) throws DataProcessException, RemoteException;

	List<Key2SaveData> getAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException, RemoteException;

	List<Key2SaveData> getAccessIONames(NameValuePair<?> nv) throws DataProcessException, RemoteException;

	/**
	 * Removals mirror the lookups and return Key2SaveData records: a list for every overload
	 * except the five-key one.
	 */
	List<Key2SaveData> removeAccessIONames(Date toTime) throws DataProcessException, RemoteException;

	List<Key2SaveData> removeAccessIONames(NameValuePair<?> nv) throws DataProcessException, RemoteException;

	List<Key2SaveData> removeAccessIONames(String key1) throws DataProcessException, RemoteException;

	List<Key2SaveData> removeAccessIONames(String key1, String key2) throws DataProcessException, RemoteException;

	List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3) throws DataProcessException, RemoteException;

	List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException, RemoteException;

	Key2SaveData removeAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException, RemoteException;
}
