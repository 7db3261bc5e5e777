/*
 * Maps five keys to an IO parameter, storing each mapping as a serialized Key2SaveData row in
 * DP_ACCESS_IO and caching every row in a map keyed by row ID. init must run first: it records the
 * connection settings, creates the table if it is missing and reloads all rows in creation order,
 * and the other public methods fail until it has succeeded. Lookups search only the map. Creating
 * a name inserts the row before caching it. Removal deletes the rows first, then drops them from
 * the map, then removes the temporary data sets of the removed names. Public methods synchronize
 * on the single instance.
 */
package com.telrito.common.dataprocess.impl;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.MetaMgrIntf;
import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.inf.filter.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import com.telrito.common.dataprocess.utils.DBUtils;

/**
 * Keeps the access-IO names in the server's database (table DP_ACCESS_IO) and in memory. A
 * temporary data set gets a generated name when its name is made, and is removed with it.
 * Offered to the agents as the RMI service "MetaMgr".
 */
public class MetaMgrImpl extends RemoteObject implements MetaMgrIntf {
	private static final long serialVersionUID = 6028470021262307045L;
	public static final String SERVICE_NAME = "MetaMgr";

	/**
	 * Created on first use by the synchronized getInstance, so one instance serves the process.
	 */
	private static MetaMgrImpl instance = null;

	public static synchronized MetaMgrImpl getInstance() {
		if (instance == null)
			instance = new MetaMgrImpl();
		return instance;
	}

	/**
	 * Marked transient so the connection settings are not written when the object is serialized.
	 */
	private transient String url, user, pwd;
	/**
	 * Keyed by row ID; after a load the order follows CREATE_TIME, and names created afterwards
	 * follow in creation order.
	 */
	private final Map<String, Key2SaveData> names = new LinkedHashMap<String, Key2SaveData>();
	private boolean inited = false;

	private MetaMgrImpl() {
	}

	/** Loads the names from the server's database and offers the RMI service. */
	public void init() throws Exception {
		// Reads the settings from MppContext; the object is exported and registered under
		// SERVICE_NAME only when RMI is enabled.
		init(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(), MppContext.getDBPwd());
		if (MppContext.getRmiEnabled()) {
			RmiFactory.getInstance().UnicastRemoteObject(this);
			ServiceObjectFactoryImpl.getInstance().putService(SERVICE_NAME, this);
		}
	}

	public synchronized void init(String driver, String url, String user, String pwd) throws DataProcessException {
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		// The cache is cleared before loading, so a repeated init reflects the table alone; if
		// loading fails, the exception is thrown before inited is set here.
		names.clear();
		try {
			if (driver != null && !driver.trim().isEmpty())
				Class.forName(driver);
			try (Connection conn = connect(); Statement st = conn.createStatement()) {
				if (!DBUtils.isTableExist(conn, null, "DP_ACCESS_IO"))
					st.executeUpdate("CREATE TABLE DP_ACCESS_IO (ID VARCHAR(64) NOT NULL PRIMARY KEY, KEY1 VARCHAR(1000), KEY2 VARCHAR(1000),"
							+ " KEY3 VARCHAR(1000), KEY4 VARCHAR(1000), KEY5 VARCHAR(1000), CREATE_TIME NUMERIC(19), DATA BLOB)");
				try (ResultSet rs = st.executeQuery("SELECT ID, DATA FROM DP_ACCESS_IO ORDER BY CREATE_TIME")) {
					while (rs.next()) {
						// DATA holds the Java-serialized Key2SaveData written by
						// getOrGenrateAccessIOName.
						try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2)))) {
							names.put(rs.getString(1), (Key2SaveData) in.readObject());
						}
					}
				}
			}
		} catch (Exception exp) {
			throw new DataProcessException("Failed to load access IO names", exp);
		}
		inited = true;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, pwd);
	}

	/**
	 * Each public method calls this first, so any use before a successful init throws.
	 */
	private void checkInit() throws DataProcessException {
		if (!inited)
			throw new DataProcessException("MetaMgr is not initialized");
	}

	/**
	 * Null-aware equality: two nulls match, so a null key can be part of a key tuple.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Scans every name linearly and returns the first entry, in map order, whose five keys all
	 * match.
	 */
	private Map.Entry<String, Key2SaveData> find(String k1, String k2, String k3, String k4, String k5) {
		for (Map.Entry<String, Key2SaveData> e : names.entrySet()) {
			Key2SaveData d = e.getValue();
			if (same(d.getKey(1), k1) && same(d.getKey(2), k2) && same(d.getKey(3), k3) && same(d.getKey(4), k4) && same(d.getKey(5), k5))
				return e;
		}
		return null;
	}

	public synchronized Key2SaveData getOrGenrateAccessIOName(String key1, String key2, String key3, String key4, String key5, IOParam param)
			throws DataProcessException {
		checkInit();
		Map.Entry<String, Key2SaveData> e = find(key1, key2, key3, key4, key5);
		if (e != null)
			return e.getValue();
		if (param == null)
			throw new DataProcessException("IO parameter is null");
		// The stored parameter is the result of param.clone(), and the renaming below applies to
		// that result.
		IOParam p = param.clone();
		if (p.isTmpTable() || p.getDataSetName() == null || p.getDataSetName().trim().isEmpty())
			p.setDataSetName("DPT_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase());
		Key2SaveData data = new Key2SaveData(key1, key2, key3, key4, key5, p, System.currentTimeMillis());
		// The row ID is a separate random UUID, unrelated to the data set name.
		String id = UUID.randomUUID().toString();
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO DP_ACCESS_IO (ID, KEY1, KEY2, KEY3, KEY4, KEY5, CREATE_TIME, DATA) VALUES (?,?,?,?,?,?,?,?)")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(data);
			}
			ps.setString(1, id);
			for (int i = 1; i <= 5; i++)
				ps.setString(i + 1, data.getKey(i));
			ps.setLong(7, data.getCreateTime());
			ps.setBytes(8, bytes.toByteArray());
			ps.executeUpdate();
		} catch (Exception exp) {
			throw new DataProcessException("Failed to save access IO name : " + data, exp);
		}
		// The map is updated only after the insert succeeds, so a failed save leaves no cached
		// name.
		names.put(id, data);
		return data;
	}

	public synchronized Key2SaveData getAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException {
		checkInit();
		Map.Entry<String, Key2SaveData> e = find(key1, key2, key3, key4, key5);
		return e == null ? null : e.getValue();
	}

	/** Entries whose first keys equal the given ones. */
	private List<String> select(String... keys) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Key2SaveData> e : names.entrySet()) {
			boolean ok = true;
			for (int i = 0; i < keys.length && ok; i++)
				ok = same(e.getValue().getKey(i + 1), keys[i]);
			if (ok)
				ids.add(e.getKey());
		}
		return ids;
	}

	private List<String> selectBefore(Date toTime) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Key2SaveData> e : names.entrySet())
			if (e.getValue().getCreateTime() < toTime.getTime())
				ids.add(e.getKey());
		return ids;
	}

	private List<String> select(NameValuePair<?> nv) throws DataProcessException {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Key2SaveData> e : names.entrySet())
			if (matches(e.getValue(), nv))
				ids.add(e.getKey());
		return ids;
	}

	/** Whether a name passes the filter (keys "key1".."key5", "createTime"). */
	static boolean matches(Key2SaveData d, NameValuePair<?> nv) throws DataProcessException {
		// A null operator means "=", and operators are matched without regard to case.
		String op = nv.getOperator() == null ? "=" : nv.getOperator().trim().toLowerCase();
		if (op.equals("and") || op.equals("or")) {
			boolean and = op.equals("and");
			for (Object o : (Collection<?>) nv.getValue()) {
				// "and" stops at the first false child and "or" at the first true one; with no
				// children, "and" gives true and "or" gives false.
				if (matches(d, (NameValuePair<?>) o) != and)
					return !and;
			}
			return and;
		}
		String name = nv.getName() == null ? "" : nv.getName().trim().toLowerCase();
		Object actual;
		// For "key3" the fourth character selects getKey(3); "createtime" yields the creation time
		// as a Long.
		if (name.matches("key[1-5]"))
			actual = d.getKey(name.charAt(3) - '0');
		else if (name.equals("createtime"))
			actual = d.getCreateTime();
		else
			throw new DataProcessException("Unknown filter name : " + nv.getName());
		Object v = nv.getValue();
		switch (op) {
		case "=":
			// Values are compared by their toString text, so a createTime of 1000 equals a filter
			// value of "1000" or 1000L.
			return v == null ? actual == null : actual != null && actual.toString().equals(v.toString());
		case "<>":
		case "!=":
			return v == null ? actual != null : actual == null || !actual.toString().equals(v.toString());
		case "like":
			// LIKE is evaluated as a regex, and DOTALL lets % match across line breaks.
			return actual != null && v != null && Pattern.compile(likeToRegex(v.toString()), Pattern.DOTALL).matcher(actual.toString()).matches();
		case "in":
		case "not in":
			boolean in = false;
			for (Object o : (Collection<?>) v)
				in |= o != null && actual != null && o.toString().equals(actual.toString());
			// in becomes true when any element's text equals the actual value, and "not in"
			// returns the negation; a null element or a null actual value never matches.
			return op.equals("in") == in;
		default:
			if (actual == null || v == null)
				return false;
			// createTime is compared numerically, with the filter value parsed as a long; keys are
			// compared as strings, so for keys "10" sorts before "9".
			int c = actual instanceof Long ? Long.compare((Long) actual, Long.parseLong(v.toString())) : actual.toString().compareTo(v.toString());
			switch (op) {
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
			default: throw new DataProcessException("Unsupported filter operator : " + nv.getOperator());
			}
		}
	}

	/**
	 * % becomes .* and _ becomes ., and every other character is quoted literally; "a_%" gives
	 * "\Qa\E..*".
	 */
	private static String likeToRegex(String like) {
		StringBuilder sb = new StringBuilder();
		for (char ch : like.toCharArray()) {
			if (ch == '%')
				sb.append(".*");
			else if (ch == '_')
				sb.append('.');
			else
				sb.append(Pattern.quote("" + ch));
		}
		return sb.toString();
	}

	private List<Key2SaveData> get(List<String> ids) {
		List<Key2SaveData> lst = new ArrayList<Key2SaveData>();
		for (String id : ids)
			lst.add(names.get(id));
		return lst;
	}

	/** Forgets the names and removes their temporary data sets. */
	private List<Key2SaveData> remove(List<String> ids) throws DataProcessException {
		List<Key2SaveData> lst = get(ids);
		// Rows are deleted first; if this fails, nothing is dropped from the map and no data set
		// is touched.
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement("DELETE FROM DP_ACCESS_IO WHERE ID=?")) {
			for (String id : ids) {
				ps.setString(1, id);
				ps.executeUpdate();
			}
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to remove access IO names", exp);
		}
		for (String id : ids)
			names.remove(id);
		// Removal is attempted for every temporary data set; the last failure is rethrown only
		// after all have been tried, by which time the names are already gone.
		DataProcessException failure = null;
		for (Key2SaveData d : lst) {
			if (d.getIOParam() != null && d.getIOParam().isTmpTable()) {
				try {
					IOHandlerImpl.getInstance().removeDataSet(d.getIOParam());
				} catch (DataProcessException exp) {
					failure = exp;
				}
			}
		}
		if (failure != null)
			throw failure;
		return lst;
	}

	/**
	 * Each of these overloads returns a new list built from the cache, empty when nothing matches.
	 */
	public synchronized List<Key2SaveData> getAccessIONames(String key1) throws DataProcessException {
		checkInit();
		return get(select(key1));
	}

	public synchronized List<Key2SaveData> getAccessIONames(Date toTime) throws DataProcessException {
		checkInit();
		return get(selectBefore(toTime));
	}

	public synchronized List<Key2SaveData> getAccessIONames(String key1, String key2) throws DataProcessException {
		checkInit();
		return get(select(key1, key2));
	}

	public synchronized List<Key2SaveData> getAccessIONames(String key1, String key2, String key3) throws DataProcessException {
		checkInit();
		return get(select(key1, key2, key3));
	}

	public synchronized List<Key2SaveData> getAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException {
		checkInit();
		return get(select(key1, key2, key3, key4));
	}

	public synchronized List<Key2SaveData> getAccessIONames(NameValuePair<?> nv) throws DataProcessException {
		checkInit();
		return get(select(nv));
	}

	/**
	 * Each removal overload selects the same entries as the matching getAccessIONames and returns
	 * them after removing them.
	 */
	public synchronized List<Key2SaveData> removeAccessIONames(Date toTime) throws DataProcessException {
		checkInit();
		return remove(selectBefore(toTime));
	}

	public synchronized List<Key2SaveData> removeAccessIONames(NameValuePair<?> nv) throws DataProcessException {
		checkInit();
		return remove(select(nv));
	}

	public synchronized List<Key2SaveData> removeAccessIONames(String key1) throws DataProcessException {
		checkInit();
		return remove(select(key1));
	}

	public synchronized List<Key2SaveData> removeAccessIONames(String key1, String key2) throws DataProcessException {
		checkInit();
		return remove(select(key1, key2));
	}

	public synchronized List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3) throws DataProcessException {
		checkInit();
		return remove(select(key1, key2, key3));
	}

	public synchronized List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException {
		checkInit();
		return remove(select(key1, key2, key3, key4));
	}

	public synchronized Key2SaveData removeAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException {
		checkInit();
		Map.Entry<String, Key2SaveData> e = find(key1, key2, key3, key4, key5);
		if (e == null)
			return null;
		List<String> ids = new ArrayList<String>();
		ids.add(e.getKey());
		// Reuses remove with the single ID and returns its only entry.
		return remove(ids).get(0);
	}
}
