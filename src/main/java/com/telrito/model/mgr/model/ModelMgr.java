package com.telrito.model.mgr.model;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MDConstants;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.Package;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.mgr.MDMgr;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;

/**
 * The models: the system models (the model object classes under modeldef and this framework's
 * own), and the models defined at run time (Model rows with their Attribute rows, linked to their
 * base model by an inheritance Relationship). Keeps the table of each model in step with its
 * attributes. One instance serves one connection; the definitions are shared.
 */
public class ModelMgr {
	/** What the framework knows of one model. */
	public static class ModelInfo {
		public String className;
		public String table;
		public Class<?> javaClass;
		public HashMap<String, AttributeType> types;
		/** Class name of the base model, or null. */
		public String parentClassName;
		/** The stored model of a model defined at run time; null for a system model. */
		public Model model;

		public boolean isSystem() {
			return model == null;
		}
	}

	private static final Map<String, ModelInfo> byClass = new ConcurrentHashMap<String, ModelInfo>();
	private static final Map<String, ModelInfo> byTable = new ConcurrentHashMap<String, ModelInfo>();
	private static final Set<String> readyTables = ConcurrentHashMap.newKeySet();
	private static List<Class<?>> systemClasses = null;

	/** Framework classes that are models without being under modeldef. */
	private static final Class<?>[] FRAMEWORK_MODELS = { Model.class, Attribute.class, MDEnum.class, Package.class,
			Relationship.class, RelationShipType.class, MDRelationShip.class,
			com.telrito.model.inf.versave.VersionDataMO.class, com.telrito.model.inf.versave.SVNDataMO.class,
			com.telrito.model.inf.GlobalUniqueryIndex.class };

	private final MDMgrConn conn;

	public ModelMgr(MDMgrConn conn) {
		this.conn = conn;
	}

	/** Forgets every model definition (a new database). */
	public static void resetRegistry() {
		byClass.clear();
		byTable.clear();
		readyTables.clear();
	}

	/** Forgets the definition of a model defined at run time, so it is read again. */
	public static void forgetUserModel(String table) {
		ModelInfo i = byTable.get(table);
		if (i != null && !i.isSystem()) {
			byTable.remove(table);
			byClass.remove(i.className);
		}
	}

	// ------------------------------------------------------------------ system models

	/** Every concrete model object class under modeldef and the framework's models. */
	public static synchronized List<Class<?>> getSystemClasses() {
		if (systemClasses == null) {
			List<Class<?>> l = new ArrayList<Class<?>>();
			for (Class<?> c : FRAMEWORK_MODELS) {
				l.add(c);
			}
			for (String n : scanClassNames("modeldef")) {
				try {
					Class<?> c = Class.forName(n, false, ModelMgr.class.getClassLoader());
					if (isModelClass(c)) {
						register(systemInfo(c));
						l.add(c);
					}
				} catch (Throwable e) {
					// not loadable or not instantiable here: not a model of this process
				}
			}
			systemClasses = l;
		}
		return systemClasses;
	}

	private static boolean isModelClass(Class<?> c) {
		if (!ManagedData.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())
				|| !Modifier.isPublic(c.getModifiers()) || c.getEnclosingClass() != null) {
			return false;
		}
		try {
			return Modifier.isPublic(c.getConstructor().getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Set<String> scanClassNames(String pkg) {
		Set<String> names = new TreeSet<String>();
		String path = pkg.replace('.', '/');
		try {
			Enumeration<URL> urls = ModelMgr.class.getClassLoader().getResources(path);
			while (urls.hasMoreElements()) {
				URL u = urls.nextElement();
				if ("file".equals(u.getProtocol())) {
					File dir = new File(URLDecoder.decode(u.getPath(), StandardCharsets.UTF_8.name()));
					scanDir(dir, pkg, names);
				} else if ("jar".equals(u.getProtocol())) {
					JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
					Enumeration<JarEntry> en = jar.entries();
					while (en.hasMoreElements()) {
						String n = en.nextElement().getName();
						if (n.startsWith(path + "/") && n.endsWith(".class") && !n.contains("$")) {
							names.add(n.substring(0, n.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (IOException e) {
			// nothing found
		}
		return names;
	}

	private static void scanDir(File dir, String pkg, Set<String> names) {
		File[] fs = dir.listFiles();
		if (fs == null) {
			return;
		}
		for (File f : fs) {
			if (f.isDirectory()) {
				scanDir(f, pkg + "." + f.getName(), names);
			} else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}

	private static ModelInfo systemInfo(Class<?> c) throws McValidationException {
		ModelInfo i = new ModelInfo();
		i.className = MDUtil.getClassNameForSysteMO(c);
		i.table = MDUtil.getTableNameForClassName(i.className);
		i.javaClass = c;
		try {
			ManagedData sample = (ManagedData) c.getConstructor().newInstance();
			i.types = new HashMap<String, AttributeType>(sample.getAllAttributeTypes());
		} catch (ReflectiveOperationException | LinkageError e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;
			throw new McValidationException("Can not create an object of " + c.getName() + ": " + t, t);
		}
		Class<?> s = c.getSuperclass();
		if (s != null && ManagedData.class.isAssignableFrom(s) && s != ManagedData.class && s != MDBase.class
				&& s != SysMDBase.class) {
			i.parentClassName = MDUtil.getClassNameForSysteMO(s);
		}
		return i;
	}

	private static void register(ModelInfo i) {
		byClass.put(i.className, i);
		byTable.put(i.table, i);
	}

	// ------------------------------------------------------------------ look-ups

	/** The definition of the model with this class name; null when there is none. */
	public ModelInfo findInfoByClassName(String className) throws McException {
		if (className == null) {
			return null;
		}
		ModelInfo i = byClass.get(className);
		if (i != null) {
			return i;
		}
		Class<?> c = MDUtil.getJavaClassForClassName(className);
		if (c != null && isModelClass(c) && MDUtil.getClassNameForSysteMO(c).equals(className)) {
			i = systemInfo(c);
			register(i);
			return i;
		}
		Model m = findUserModel(Model.s_ClassName, className);
		return m == null ? null : userInfo(m);
	}

	/** The definition of the model of this table; null when there is none. */
	public ModelInfo findInfoByTable(String table) throws McException {
		if (table == null) {
			return null;
		}
		ModelInfo i = byTable.get(table);
		if (i != null) {
			return i;
		}
		for (Class<?> c : getSystemClasses()) {
			if (MDUtil.getTableNameForClassName(MDUtil.getClassNameForSysteMO(c)).equals(table)) {
				return findInfoByClassName(MDUtil.getClassNameForSysteMO(c));
			}
		}
		Model m = findUserModel(Model.s_TableName, table);
		return m == null ? null : userInfo(m);
	}

	public ModelInfo getInfoByClassName(String className) throws McException {
		ModelInfo i = findInfoByClassName(className);
		if (i == null) {
			throw new McNotFoundException("No model of class " + className);
		}
		return i;
	}

	public ModelInfo getInfoByTable(String table) throws McException {
		ModelInfo i = findInfoByTable(table);
		if (i == null) {
			throw new McNotFoundException("No model of table " + table);
		}
		return i;
	}

	private Model findUserModel(String attr, String value) throws McException {
		if (conn == null || !MDMgr.getInstance().isInitialized()) {
			return null;
		}
		List<ManagedData> l = conn.getMOList(MDUtil.getClassNameForSysteMO(Model.class),
				new NameValuePair<String>(attr, value));
		return l.isEmpty() ? null : (Model) l.get(0);
	}

	private ModelInfo userInfo(Model m) throws McException {
		ModelInfo i = new ModelInfo();
		i.className = m.getFullName();
		i.table = m.getTableName();
		i.model = m;
		i.types = new HashMap<String, AttributeType>();
		String parentRdn = getParentModelRDN(m.getRDN());
		ModelInfo parent = parentRdn == null ? null : findInfoByTable(DNParser.getTableByModelRDN(parentRdn));
		if (parent != null) {
			i.parentClassName = parent.className;
			// a subject's copy of a PSM (a model derived from SVPSM) is no SVPSM: that class is the shared copy's
			i.javaClass = parent.javaClass == SVPSM.class ? MDBase.class : parent.javaClass;
			i.types.putAll(parent.types);
		} else {
			i.javaClass = MDBase.class;
		}
		for (Attribute a : getOwnAttributes(DNParser.makeDN(m.getPDN(), m.getRDN()))) {
			i.types.put(a.getName(), a.toAttributeType());
		}
		register(i);
		return i;
	}

	/** The Attribute objects under a model, by its DN (or, for a model known here, its RDN). */
	private List<Attribute> getOwnAttributes(String modelDn) throws McException {
		ModelInfo m = DNParser.isModelRDN(modelDn) ? byTable.get(DNParser.getTableByModelRDN(modelDn)) : null;
		if (m != null && m.model != null) {
			modelDn = DNParser.makeDN(m.model.getPDN(), m.model.getRDN());
		}
		List<Attribute> l = new ArrayList<Attribute>();
		for (ManagedData mo : conn.getMOList(MDUtil.getClassNameForSysteMO(Attribute.class),
				new NameValuePair<String>(ManagedData.s_PDN, modelDn))) {
			l.add((Attribute) mo);
		}
		return l;
	}

	/** The Model object of a definition. */
	public static Model toModel(ModelInfo i) throws McValidationException {
		if (i.model != null) {
			return i.model;
		}
		Model m = new Model();
		m.setName(MDUtil.getTableNameForClassName(i.className));
		m.setFullName(i.className);
		m.setTableName(i.table);
		m.setSystemCore(true);
		int dot = i.className.lastIndexOf('.');
		m.setPackage(dot < 0 ? "" : i.className.substring(0, dot));
		return m;
	}

	// ------------------------------------------------------------------ instances

	/** A new object of a model, of the Java class of the model (or of its nearest system base). */
	public static ManagedData newInstance(ModelInfo i) throws McValidationException {
		try {
			ManagedData mo;
			if (i.isSystem()) {
				mo = (ManagedData) i.javaClass.getConstructor().newInstance();
			} else {
				mo = (ManagedData) i.javaClass.getConstructor(String.class).newInstance(i.className);
				mo.setModelAttributeTypes(i.types);
			}
			mo.setDBAccessTable(i.table);
			return mo;
		} catch (ReflectiveOperationException e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;
			if (t instanceof McValidationException) {
				throw (McValidationException) t;
			}
			throw new McValidationException("Can not create an object of " + i.className + ": " + t, t);
		}
	}

	/** A new object of the model with this class name (the models defined at run time need a database). */
	public static ManagedData newInstance(String className) throws McValidationException {
		MDMgrConn c = MDMgr.getInstance().isInitialized() ? new MDMgrConn() : null;
		try {
			ModelInfo i = new ModelMgr(c).findInfoByClassName(className);
			if (i == null) {
				throw new McValidationException("No model of class " + className);
			}
			return newInstance(i);
		} catch (McValidationException e) {
			throw e;
		} catch (McException e) {
			throw new McValidationException(e.getMessage(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public ManagedData newMOInstanceByClassName(String className) throws McException {
		return newInstance(getInfoByClassName(className));
	}

	public ManagedData newMOInstanceByTableName(String table) throws McException {
		return newInstance(getInfoByTable(table));
	}

	// ------------------------------------------------------------------ tables

	/** Creates the table of a model, or adds the columns it lacks. */
	public static void ensureTable(ModelInfo i) throws McException {
		if (readyTables.contains(i.table)) {
			return;
		}
		synchronized (ModelMgr.class) {
			if (readyTables.contains(i.table)) {
				return;
			}
			boolean pg = MDMgr.getInstance().isPostgres();
			String t = "t" + i.table;
			String p = MDConstants.columnPrefix;
			try (Connection c = MDMgr.getInstance().openConnection(); Statement st = c.createStatement()) {
				st.execute("create table if not exists " + t + " (" + p + "ID bigint primary key, " + p
						+ "PDN varchar(4000))");
				Set<String> have = new HashSet<String>();
				DatabaseMetaData md = c.getMetaData();
				for (String name : new String[] { t, t.toUpperCase(), t.toLowerCase() }) {
					try (ResultSet rs = md.getColumns(null, null, name, null)) {
						while (rs.next()) {
							have.add(rs.getString("COLUMN_NAME").toLowerCase());
						}
					}
				}
				for (AttributeType a : i.types.values()) {
					String col = p + a.getColumnDBName();
					if (!have.contains(col.toLowerCase())) {
						st.execute("alter table " + t + " add column " + col + " " + sqlType(a, pg));
						have.add(col.toLowerCase());
					}
				}
				st.execute("create index if not exists " + ("i" + i.table + "_pdn").toLowerCase() + " on " + t + " ("
						+ p + "PDN)");
			} catch (SQLException e) {
				throw new McException("Failed to prepare table " + t + ": " + e.getMessage(), e);
			}
			readyTables.add(i.table);
		}
	}

	/** Column type of an attribute; the same SQL for H2 and PostgreSQL but for binary data. */
	public static String sqlType(AttributeType a, boolean pg) {
		Class<?> c = a.getValueType();
		if (c == Long.class) {
			return "bigint";
		}
		if (c == Integer.class) {
			return "integer";
		}
		if (c == Double.class || c == Float.class) {
			return "double precision";
		}
		if (c == Boolean.class) {
			return "boolean";
		}
		if (c == java.util.Date.class) {
			return "timestamp";
		}
		if (c == String.class || c == com.telrito.model.inf.usertype.SingleEnum.class
				|| c == com.telrito.model.inf.usertype.MultiEnum.class) {
			return "varchar";
		}
		return pg ? "bytea" : "blob";
	}

	/**
	 * Creates every system model's table and a Package object for each package of their class
	 * names (callers look packages up by name, e.g. "com.telrito.dfc.entity").
	 */
	public void initSystemTables() throws McException {
		Set<String> pkgs = new TreeSet<String>();
		for (Class<?> c : getSystemClasses()) {
			String cn = MDUtil.getClassNameForSysteMO(c);
			ensureTable(getInfoByClassName(cn));
			if (cn.lastIndexOf('.') > 0) {
				pkgs.add(cn.substring(0, cn.lastIndexOf('.')));
			}
		}
		for (Package p : getAllPackages()) {
			pkgs.remove(p.getName());
		}
		for (String name : pkgs) {
			Package p = new Package();
			p.setName(name);
			conn.createMO(p);
		}
		if (!pkgs.isEmpty()) {
			conn.commit();
		}
	}

	// ------------------------------------------------------------------ models defined at run time

	/**
	 * Creates a model with its attributes and its table; returns a new object of it (whose model
	 * RDN is the new model's).
	 */
	public MDBase createModel(Model model, List<Attribute> attributes) throws McException {
		if (model.getAttribute(Model.s_ClassName).getValue() == null && model.getName() != null) {
			// a new model's class is named by its package and its name (as SvModelMgr looks it up)
			String pkg = model.getPackage();
			if (pkg != null && !pkg.isEmpty() && conn.isExistsMO(pkg) && conn.getMO(pkg) instanceof Package) {
				pkg = ((Package) conn.getMO(pkg)).getName();
			}
			model.setFullName(pkg == null || pkg.isEmpty() ? model.getName() : pkg + "." + model.getName());
		}
		if (model.getFullName() == null || model.getFullName().trim().isEmpty()) {
			throw new McValidationException("A model needs a class name");
		}
		if (findInfoByClassName(model.getFullName()) != null) {
			throw new McValidationException("A model of class " + model.getFullName() + " exists already");
		}
		String base = model.getTableName() != null ? model.getTableName()
				: MDUtil.getTableNameForClassName(model.getFullName()).replaceAll("\\W", "_");
		String table = base;
		for (int n = 1; findInfoByTable(table) != null; n++) {
			table = base + n;
		}
		model.setTableName(table);
		if (model.getName() == null) {
			model.setName(MDUtil.getTableNameForClassName(model.getFullName()));
		}
		Model saved = (Model) conn.createMO(model);
		if (attributes != null) {
			for (Attribute a : attributes) {
				Attribute c = (Attribute) a.clone();
				c.setID(0);
				c.setPDN(saved.getRDN());
				conn.createMO(c);
			}
		}
		forgetUserModel(table);
		ModelInfo i = getInfoByTable(table);
		ensureTable(i);
		return (MDBase) newInstance(i);
	}

	/** Called when a model's definition changed (attributes, base model): reads it again. */
	public void refreshModel(String modelRdn) throws McException {
		String table = DNParser.getTableByModelRDN(modelRdn);
		ModelInfo old = byTable.get(table);
		if (old != null && old.isSystem()) {
			return;
		}
		forgetUserModel(table);
		readyTables.remove(table);
		ModelInfo i = findInfoByTable(table);
		if (i != null) {
			ensureTable(i);
			for (String sub : getChildInheritModels(modelRdn, -1)) {
				if (!sub.equals(modelRdn)) {
					refreshModel(sub);
				}
			}
		}
	}

	/**
	 * Saves a model defined at run time (its own fields: name, label, description...) and replaces
	 * its attributes: the given ones are created or updated (matched by name), the deleted ones
	 * removed.
	 */
	public void updateModelAttribute(Model model, List<Attribute> attributes, List<String> deletedRdns,
			List<String> order) throws McException {
		if (model.getID() > 0) {
			conn.updateMO(model);
		}
		Map<String, Attribute> existing = new HashMap<String, Attribute>();
		for (Attribute a : getOwnAttributes(model.getRDN())) {
			existing.put(a.getName(), a);
		}
		if (deletedRdns != null) {
			for (String rdn : deletedRdns) {
				for (Attribute e : new ArrayList<Attribute>(existing.values())) {
					if (e.getRDN().equals(DNParser.getRDN(rdn))) {
						existing.remove(e.getName());
						conn.deleteMO(e.getRDN());
					}
				}
			}
		}
		if (attributes != null) {
			for (Attribute a : attributes) {
				Attribute e = existing.get(a.getName());
				Attribute c = (Attribute) a.clone();
				c.setPDN(model.getRDN());
				if (e == null) {
					c.setID(0);
					conn.createMO(c);
				} else {
					c.setID(e.getID());
					conn.updateMO(c);
				}
			}
		}
		refreshModel(model.getRDN());
	}

	/** Deletes a model defined at run time with its attributes and relations; its table rows stay, out of use. */
	public void deleteModel(String modelRdn) throws McException {
		ModelInfo i = getInfoByTable(DNParser.getTableByModelRDN(modelRdn));
		if (i.isSystem()) {
			throw new McValidationException("A system model can not be deleted: " + i.className);
		}
		for (Attribute a : getOwnAttributes(modelRdn)) {
			conn.deleteMO(a.getRDN());
		}
		String rel = MDUtil.getClassNameForSysteMO(Relationship.class);
		for (ManagedData r : conn.getMOList(rel, new NameValuePair<String>(Relationship.s_Source, modelRdn))) {
			conn.deleteMO(r.getRDN());
		}
		for (ManagedData r : conn.getMOList(rel, new NameValuePair<String>(Relationship.s_Target, modelRdn))) {
			conn.deleteMO(r.getRDN());
		}
		conn.deleteMO(i.model.getRDN());
		forgetUserModel(i.table);
	}

	public void deleteModel(Model model) throws McException {
		deleteModel(model.getRDN());
	}

	// ------------------------------------------------------------------ questions on models

	public Model getModelByClassName(String className) throws McException {
		ModelInfo i = findInfoByClassName(className);
		return i == null ? null : inPackage(toModel(i));
	}

	public Model getModelByRDN(String modelRdn) throws McException {
		ModelInfo i = findInfoByTable(DNParser.getTableByModelRDN(modelRdn));
		return i == null ? null : inPackage(toModel(i));
	}

	/** A system model's parent (PDN) is the Package object of its package name, as for the others. */
	private Model inPackage(Model m) throws McException {
		if (m.isSystemCore() && (m.getPDN() == null || m.getPDN().isEmpty())) {
			List<ManagedData> l = conn.getMOList(MDUtil.getClassNameForSysteMO(Package.class),
					new NameValuePair<String>(Package.s_Name, m.getPackage()));
			if (!l.isEmpty()) {
				m.setPDN(l.get(0).getRDN());
			}
		}
		return m;
	}

	/** The class name of the model with this RDN (or of a package with this RDN: its name). */
	public String getClassName(String rdn) throws McException {
		if (DNParser.isModelRDN(rdn)) {
			return getInfoByTable(DNParser.getTableByModelRDN(rdn)).className;
		}
		ManagedData mo = conn.getMO(rdn);
		return mo instanceof Package ? ((Package) mo).getName() : mo.getClassName();
	}

	/** The class name of a model's objects. */
	public String getClassName(Model model) {
		return model.getFullName();
	}

	/** The name of a package (the package part of its models' class names). */
	public String getClassName(Package pkg) {
		return pkg.getName();
	}

	/** The RDN of the model with this class name. */
	public String getMOIDByClassName(String className) throws McException {
		return DNParser.getModelRDNByTable(getInfoByClassName(className).table);
	}

	public String getTableNameByClassName(String className) throws McException {
		return getInfoByClassName(className).table;
	}

	/** The RDN of the model of the object with this RDN. */
	public String getModelIDByDataID(String moRdn) throws McException {
		return DNParser.getModelRDN(moRdn);
	}

	/** The RDN of the base model, or null. */
	public String getParentModelRDN(String modelRdn) throws McException {
		String table = DNParser.getTableByModelRDN(modelRdn);
		ModelInfo i = byTable.get(table);
		if (i == null) {
			for (Class<?> c : getSystemClasses()) {
				if (MDUtil.getTableNameForClassName(MDUtil.getClassNameForSysteMO(c)).equals(table)) {
					i = findInfoByClassName(MDUtil.getClassNameForSysteMO(c));
				}
			}
		}
		if (i != null && i.isSystem()) {
			return i.parentClassName == null ? null : getMOIDByClassName(i.parentClassName);
		}
		if (conn == null) {
			return null;
		}
		String rel = MDUtil.getClassNameForSysteMO(Relationship.class);
		for (ManagedData r : conn.getMOList(rel, new NameValuePair<String>(Relationship.s_Source, modelRdn))) {
			if (((Relationship) r).isInheritance()) {
				return ((Relationship) r).getTargetModel();
			}
		}
		return null;
	}

	/** The base models of a model, nearest first. */
	public Set<String> getParentInheritModels(String modelRdn) throws McException {
		Set<String> l = new LinkedHashSet<String>();
		String p = getParentModelRDN(modelRdn);
		while (p != null && !l.contains(p)) {
			l.add(p);
			p = getParentModelRDN(p);
		}
		return l;
	}

	/** True when model rdn is baseRdn or inherits from it. */
	public boolean isInheritedFrom(String modelRdn, String baseRdn) throws McException {
		return modelRdn != null && (modelRdn.equals(baseRdn) || getParentInheritModels(modelRdn).contains(baseRdn));
	}

	/**
	 * The model itself and the models inheriting from it, down to depth levels (negative: all).
	 */
	public List<String> getChildInheritModels(String modelRdn, int depth) throws McException {
		List<String> all = new ArrayList<String>();
		all.add(modelRdn);
		List<String> level = new ArrayList<String>(all);
		for (int d = 0; (depth < 0 || d < depth) && !level.isEmpty(); d++) {
			List<String> next = new ArrayList<String>();
			for (String m : level) {
				for (String s : getDirectSubModels(m)) {
					if (!all.contains(s)) {
						all.add(s);
						next.add(s);
					}
				}
			}
			level = next;
		}
		return all;
	}

	private List<String> getDirectSubModels(String modelRdn) throws McException {
		List<String> l = new ArrayList<String>();
		ModelInfo i = findInfoByTable(DNParser.getTableByModelRDN(modelRdn));
		if (i == null) {
			return l;
		}
		if (i.isSystem()) {
			for (Class<?> c : getSystemClasses()) {
				if (c.getSuperclass() == i.javaClass) {
					l.add(DNParser.getModelRDNByTable(MDUtil.getTableNameForClassName(MDUtil.getClassNameForSysteMO(c))));
				}
			}
		}
		if (conn != null) {
			String rel = MDUtil.getClassNameForSysteMO(Relationship.class);
			for (ManagedData r : conn.getMOList(rel, new NameValuePair<String>(Relationship.s_Target, modelRdn))) {
				if (((Relationship) r).isInheritance()) {
					l.add(((Relationship) r).getSourceModel());
				}
			}
		}
		return l;
	}

	/** The class names of a model and of the models inheriting from it. */
	public List<String> getInheritClassNames(String className) throws McException {
		List<String> l = new ArrayList<String>();
		for (String rdn : getChildInheritModels(getMOIDByClassName(className), -1)) {
			ModelInfo i = findInfoByTable(DNParser.getTableByModelRDN(rdn));
			if (i != null) {
				l.add(i.className);
			}
		}
		return l;
	}

	/** The models inheriting from a model (with it when withSelf). */
	public Set<String> getAllSourceModels(String modelRdn, boolean withSelf) throws McException {
		Set<String> s = new LinkedHashSet<String>(getChildInheritModels(modelRdn, -1));
		if (!withSelf) {
			s.remove(modelRdn);
		}
		return s;
	}

	/**
	 * The models related to a model by Relationships of the given types (as source), with the
	 * models inheriting from them when withSub, the bases' relations when withParent, and the model
	 * itself when withSelf.
	 */
	public Set<String> getTargetModels(String modelRdn, List<RelationShipType> types, boolean withSub,
			boolean withParent, boolean withSelf) throws McException {
		Set<Long> ids = new HashSet<Long>();
		if (types != null) {
			for (RelationShipType t : types) {
				ids.add(t.getID());
			}
		}
		List<String> sources = new ArrayList<String>();
		sources.add(modelRdn);
		if (withParent) {
			sources.addAll(getParentInheritModels(modelRdn));
		}
		Set<String> out = new LinkedHashSet<String>();
		if (withSelf) {
			out.add(modelRdn);
		}
		String rel = MDUtil.getClassNameForSysteMO(Relationship.class);
		boolean composition = ids.isEmpty() || ids.contains(RelationShipType.getComposition().getID());
		for (String src : sources) {
			List<String> targets = new ArrayList<String>();
			for (ManagedData r : conn.getMOList(rel, new NameValuePair<String>(Relationship.s_Source, src))) {
				Relationship rs = (Relationship) r;
				if (ids.isEmpty() || ids.contains(rs.getRelationTypeID())) {
					targets.add(rs.getTargetModel());
				}
			}
			ModelInfo si = composition ? findInfoByTable(DNParser.getTableByModelRDN(src)) : null;
			if (si != null && si.isSystem() && getDeclaredChildren().containsKey(si.className)) {
				targets.addAll(getDeclaredChildren().get(si.className));
			}
			for (String t : targets) {
				if (withSub) {
					out.addAll(getChildInheritModels(t, -1));
				} else {
					out.add(t);
				}
			}
		}
		return out;
	}

	private static Map<String, List<String>> declaredChildren = null;

	/**
	 * The compositions the system models declare (SysMDBase.getParentClassName): the RDNs of the
	 * models whose objects may be children of a model's objects, by the class name of that model.
	 */
	private static synchronized Map<String, List<String>> getDeclaredChildren() throws McException {
		if (declaredChildren == null) {
			Map<String, List<String>> m = new HashMap<String, List<String>>();
			long comp = RelationShipType.getComposition().getID();
			for (Class<?> c : getSystemClasses()) {
				if (!SysMDBase.class.isAssignableFrom(c)) {
					continue;
				}
				ModelInfo i = systemInfo(c);
				for (SysMDBase.RelationShipNumBetweenSourceAndTarget p : ((SysMDBase) newInstance(i))
						.getParentClassName()) {
					if (p.getClassName() != null && p.getRelationType() != null && p.getRelationType().getID() == comp) {
						m.computeIfAbsent(p.getClassName(), k -> new ArrayList<String>())
								.add(DNParser.getModelRDNByTable(i.table));
					}
				}
			}
			declaredChildren = m;
		}
		return declaredChildren;
	}

	/** The attributes of a model (its own and those of its bases), as Attribute objects. */
	public List<Attribute> getModelAttrList(MDMgrConn c, String modelRdn) throws McException {
		ModelInfo i = getInfoByTable(DNParser.getTableByModelRDN(modelRdn));
		Map<String, Attribute> m = new LinkedHashMap<String, Attribute>();
		for (AttributeType t : i.types.values()) {
			Attribute a = MDUtil.tranAttributeType2Attribute(t);
			a.setSystemCore(true);
			m.put(t.getName(), a);
		}
		if (!i.isSystem()) {
			List<String> chain = new ArrayList<String>(getParentInheritModels(modelRdn));
			chain.add(0, modelRdn);
			for (int k = chain.size() - 1; k >= 0; k--) {
				for (Attribute a : new ModelMgr(c).getOwnAttributes(chain.get(k))) {
					m.put(a.getName(), a);
				}
			}
		}
		return new ArrayList<Attribute>(m.values());
	}

	public List<Attribute> getModelAttrList(MDMgrConn c, Model model) throws McException {
		return getModelAttrList(c, model.getRDN());
	}

	/** Every Attribute of the models defined at run time. */
	public Collection<Attribute> getAllAttrs() throws McException {
		List<Attribute> l = new ArrayList<Attribute>();
		for (ManagedData mo : conn.getMOList(MDUtil.getClassNameForSysteMO(Attribute.class))) {
			l.add((Attribute) mo);
		}
		return l;
	}

	/** The models (system and defined at run time) whose name or class name is this name or whose class inherits such a model; found RDNs go to visited. */
	public List<Model> getAllModelsByName(String name, Set<String> visited) throws McException {
		List<Model> l = new ArrayList<Model>();
		for (Model m : getAllModels()) {
			if (name.equals(m.getName()) || name.equals(m.getFullName())) {
				for (String rdn : getChildInheritModels(m.getRDN(), -1)) {
					if (visited.add(rdn)) {
						Model sub = getModelByRDN(rdn);
						if (sub != null) {
							l.add(sub);
						}
					}
				}
			}
		}
		return l;
	}

	/** Every model: the system ones and those defined at run time. */
	public List<Model> getAllModels() throws McException {
		List<Model> l = new ArrayList<Model>();
		for (Class<?> c : getSystemClasses()) {
			l.add(toModel(getInfoByClassName(MDUtil.getClassNameForSysteMO(c))));
		}
		for (ManagedData mo : conn.getMOList(MDUtil.getClassNameForSysteMO(Model.class))) {
			l.add((Model) mo);
		}
		return l;
	}

	public Set<Model> getAllModelsOfPackage(String pkgRdn) throws McException {
		Set<Model> s = new LinkedHashSet<Model>();
		String pkgName = null;
		try {
			ManagedData p = conn.getMO(pkgRdn);
			pkgName = p instanceof Package ? ((Package) p).getName() : null;
		} catch (McNotFoundException e) {
			// a package known by its name only
		}
		for (Model m : getAllModels()) {
			String p = m.getPackage();
			// the models defined at run time only: the system models are not listed under a package
			if (!m.isSystemCore() && p != null && (p.equals(pkgRdn) || p.equals(pkgName))) {
				s.add(m);
			}
		}
		return s;
	}

	public List<Package> getAllPackages() throws McException {
		List<Package> l = new ArrayList<Package>();
		for (ManagedData mo : conn.getMOList(MDUtil.getClassNameForSysteMO(Package.class))) {
			l.add((Package) mo);
		}
		return l;
	}

	public MDEnum getEnumByName(String name) throws McException {
		List<ManagedData> l = conn.getMOList(MDUtil.getClassNameForSysteMO(MDEnum.class),
				new NameValuePair<String>(MDEnum.s_Name, name));
		return l.isEmpty() ? null : (MDEnum) l.get(0);
	}

	public List<MDEnum> getAllEnums() throws McException {
		List<MDEnum> l = new ArrayList<MDEnum>();
		for (ManagedData mo : conn.getMOList(MDUtil.getClassNameForSysteMO(MDEnum.class))) {
			l.add((MDEnum) mo);
		}
		return l;
	}
}
