package com.telrito.model.mgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.inf.model.Package;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.RootMD;
import com.telrito.model.mgr.model.ModelMgr;
import com.telrito.model.mgr.model.ModelMgr.ModelInfo;

import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.mda.SCmpBase;
import modeldef.com.telrito.dfc.mda.SPIMBase;

/**
 * Export and import of model objects and models as XML: an object is a {@code Data} element
 * (class, table, ID, PDN) with one {@code A} element per attribute value; a model file holds a
 * {@code Meta} element (the model and its attributes) and a {@code Datas} element (its objects).
 */
public class BackupUtil {
	public static final String E_LIST = "MOList";
	public static final String E_MO = "Data";
	public static final String E_ATTR = "A";
	public static final String E_MODEL_FILE = "MDModel";
	public static final String E_META = "Meta";
	public static final String E_DATAS = "Datas";
	public static final String E_ATTRS = "Attrs";
	private static final String T_SER = "ser";
	/** Attribute of the Meta element: class name of the base model. */
	private static final String A_BASE = "base";
	/** The bases of PIMs: a model restored on one of them is a PIM. */
	private static final List<String> PIM_BASES = List.of(MDUtil.getClassNameForSysteMO(PIMBase.class),
			MDUtil.getClassNameForSysteMO(SPIMBase.class), MDUtil.getClassNameForSysteMO(CPIMBase.class),
			MDUtil.getClassNameForSysteMO(SCmpBase.class));

	private BackupUtil() {
	}

	// ------------------------------------------------------------------ one object

	/** The class name an exported object was saved under. */
	public static String getExportClassName(ManagedData mo) {
		return mo.getClassName();
	}

	/** The element of an object (conn may be null). */
	public static Element ManagedDataToElment(MDMgrConn conn, ManagedData mo, String encoding) {
		return ManagedDataToElment(conn, mo, encoding, true);
	}

	/** The element of an object; withPDN false leaves its place (PDN) out. */
	public static Element ManagedDataToElment(MDMgrConn conn, ManagedData mo, String encoding, boolean withPDN) {
		Element e = DocumentHelper.createElement(E_MO);
		e.addAttribute("class", mo.getClassName());
		e.addAttribute("table", mo.getDBAccessTable());
		e.addAttribute("ID", String.valueOf(mo.getID()));
		if (withPDN) {
			e.addAttribute("PDN", mo.getPDN() == null ? "" : mo.getPDN());
		}
		for (Map.Entry<String, MOFMOAttribute> a : mo.getAttributeMap().entrySet()) {
			Object v = a.getValue() == null ? null : a.getValue().getValue();
			if (v == null) {
				continue;
			}
			Element ae = e.addElement(E_ATTR);
			ae.addAttribute("n", a.getKey());
			if (v instanceof String || v instanceof Number || v instanceof Boolean) {
				ae.setText(v.toString());
			} else if (v instanceof Date) {
				ae.addAttribute("t", "date");
				ae.setText(String.valueOf(((Date) v).getTime()));
			} else {
				ae.addAttribute("t", T_SER);
				ae.setText(Base64.getEncoder().encodeToString(serialize(v)));
			}
		}
		return e;
	}

	/** The XML text of an object. */
	public static String toXMLString(ManagedData mo) {
		return ManagedDataToElment(null, mo, "UTF-8").asXML();
	}

	/** Fills an empty object with the ID and values of an element (its PDN stays). */
	public static ManagedData ManagedDataFromElmentWithoutPDN(ManagedData emptyMo, Element e, String encoding)
			throws McValidationException {
		String id = e.attributeValue("ID");
		if (id != null && !id.isEmpty()) {
			emptyMo.setID(Long.parseLong(id));
		}
		for (Element ae : e.elements(E_ATTR)) {
			String n = ae.attributeValue("n");
			String t = ae.attributeValue("t");
			Object v;
			if (T_SER.equals(t)) {
				v = deserialize(Base64.getDecoder().decode(ae.getTextTrim()));
			} else if ("date".equals(t)) {
				v = new Date(Long.parseLong(ae.getTextTrim()));
			} else {
				v = ae.getText();
			}
			AttributeType type = emptyMo.getAttributeType(n);
			if (type == null) {
				emptyMo.setAttributeDirect(n, v);
			} else {
				emptyMo.setAttributeDirect(n, MDUtil.convertValue(type, v));
			}
		}
		return emptyMo;
	}

	/** The object of an element, of the model of its class (a plain MDBase if it is unknown). */
	public static ManagedData ManagedDataFromElment(MDMgrConn conn, Element e, String encoding) throws McException {
		String cls = e.attributeValue("class");
		ManagedData mo = null;
		ModelInfo i = new ModelMgr(conn).findInfoByClassName(cls);
		if (i != null) {
			mo = ModelMgr.newInstance(i);
		} else {
			mo = new MDBase(cls);
			mo.setDBAccessTable(e.attributeValue("table"));
		}
		ManagedDataFromElmentWithoutPDN(mo, e, encoding);
		String pdn = e.attributeValue("PDN");
		mo.setPDN(pdn == null ? "" : pdn);
		return mo;
	}

	// ------------------------------------------------------------------ lists of objects

	/** Writes the objects to a file, reporting to a progress (may be null). */
	public static void dumpDatasToFile(ProgressControllerFEIntf progress, MDMgrConn conn, String file,
			List<? extends ManagedData> mos, String encoding, boolean indent) throws McException {
		dumpDatasToFile(conn, file, mos, encoding, indent);
		if (progress != null) {
			try {
				progress.sendProcess(progress.getMaximum(), file, true);
			} catch (java.rmi.RemoteException e) {
				// the watcher is gone
			}
		}
	}

	/** Writes the objects to a file (conn may be null). */
	public static void dumpDatasToFile(MDMgrConn conn, String file, List<? extends ManagedData> mos, String encoding,
			boolean indent) throws McException {
		Element root = DocumentHelper.createElement(E_LIST);
		for (ManagedData mo : mos) {
			root.add(ManagedDataToElment(conn, mo, encoding));
		}
		write(root, file, encoding, indent);
	}

	/** Writes the objects with these RDNs to a file. */
	public static void dumpRDNDatasToFile(MDMgrConn conn, String file, List<String> rdns, String encoding,
			boolean indent) throws McException {
		List<ManagedData> l = new ArrayList<ManagedData>();
		for (String rdn : rdns) {
			l.add(conn.getMO(rdn));
		}
		dumpDatasToFile(conn, file, l, encoding, indent);
	}

	/**
	 * Reads the objects of an XML text, or of the file named by the text (not saved).
	 *
	 * @param className only the objects of this class or of its subclasses are kept (null: all)
	 */
	public static <T extends ManagedData> List<T> restoreDatasFromString(String className, String xmlOrFile,
			boolean ignoreError)
			throws McException {
		byte[] b;
		if (xmlOrFile != null && xmlOrFile.trim().startsWith("<")) {
			b = xmlOrFile.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		} else {
			try {
				b = Files.readAllBytes(new File(xmlOrFile).toPath());
			} catch (IOException e) {
				throw new McException("Can not read " + xmlOrFile + ": " + e.getMessage(), e);
			}
		}
		return restoreDatasFromString(className, b, ignoreError);
	}

	/** Reads the objects of an XML text (not saved). */
	public static <T extends ManagedData> List<T> restoreDatasFromString(String className, byte[] xml,
			boolean ignoreError)
			throws McException {
		MDMgrConn conn = MDMgr.getInstance().isInitialized() ? new MDMgrConn() : null;
		try {
			return restoreDatasFromString(conn, className, xml, ignoreError);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/** Reads the objects of an XML text (not saved), finding their models through conn. */
	@SuppressWarnings("unchecked")
	public static <T extends ManagedData> List<T> restoreDatasFromString(MDMgrConn conn, String className, byte[] xml,
			boolean ignoreError) throws McException {
		List<T> l = new ArrayList<T>();
		for (Element e : parse(xml).elements(E_MO)) {
			try {
				ManagedData mo = ManagedDataFromElment(conn, e, "UTF-8");
				if (className == null || isOfClass(conn, mo.getClassName(), className)) {
					l.add((T) mo);
				}
			} catch (McException | RuntimeException err) {
				if (!ignoreError) {
					throw err;
				}
			}
		}
		return l;
	}

	/** Saves the objects of a file (keeping their IDs); returns their RDNs. */
	public static List<String> restoreDatasFromFile(MDMgrConn conn, String className, String file, boolean ignoreError)
			throws McException {
		return restoreDatasFromFileWithPDN(conn, className, file, ignoreError, null);
	}

	/** Saves the objects of a file under pdn (null: their own PDNs); returns their RDNs. */
	public static List<String> restoreDatasFromFileWithPDN(MDMgrConn conn, String className, String file,
			boolean ignoreError, String pdn) throws McException {
		List<String> rdns = new ArrayList<String>();
		for (ManagedData mo : BackupUtil.<ManagedData>restoreDatasFromString(conn, className, readFile(file),
				ignoreError)) {
			try {
				if (pdn != null) {
					mo.setPDN(pdn);
				}
				ManagedData saved = conn.isExistsMO(mo.getRDN()) ? conn.updateMO(mo) : conn.createMO(mo);
				rdns.add(saved.getRDN());
			} catch (McException | RuntimeException err) {
				if (!ignoreError) {
					throw err;
				}
			}
		}
		return rdns;
	}

	// ------------------------------------------------------------------ models

	/** The element of a model and its attributes. */
	public static Element ModelextToElment(Model model, String encoding, boolean withID) {
		Element e = ManagedDataToElment(null, model, encoding);
		e.setName(E_META);
		if (!withID) {
			e.addAttribute("ID", "0");
		}
		if (model instanceof ModelExt) {
			Element attrs = e.addElement(E_ATTRS);
			for (Attribute a : ((ModelExt) model).getLstAttr()) {
				attrs.add(ManagedDataToElment(null, a, encoding));
			}
		}
		return e;
	}

	/** The model of an element written by ModelextToElment. */
	public static ModelExt ModelextFromElement(Element e, String encoding, String unused) throws McException {
		ModelExt m = new ModelExt();
		ManagedDataFromElmentWithoutPDN(m, e, encoding);
		List<Attribute> l = new ArrayList<Attribute>();
		Element attrs = e.element(E_ATTRS);
		if (attrs != null) {
			for (Element ae : attrs.elements(E_MO)) {
				Attribute a = new Attribute();
				ManagedDataFromElmentWithoutPDN(a, ae, encoding);
				l.add(a);
			}
		}
		m.setLstAttr(l);
		return m;
	}

	/** Writes a model with its attributes (and its objects when includeData) to a file. */
	public static void dumpModeToString(MDMgrConn conn, String file, Model model, String encoding, boolean indent,
			boolean includeData) throws McException {
		ModelExt ext = new ModelExt();
		for (Map.Entry<String, MOFMOAttribute> a : model.getAttributeMap().entrySet()) {
			ext.setAttributeDirect(a.getKey(), a.getValue().getValue());
		}
		ext.setLstAttr(conn.getModelMgr().getModelAttrList(conn, model.getRDN()));
		Element root = DocumentHelper.createElement(E_MODEL_FILE);
		Element meta = ModelextToElment(ext, encoding, false);
		String base = conn.getModelMgr().getInfoByClassName(model.getFullName()).parentClassName;
		if (base != null) {
			meta.addAttribute(A_BASE, base);
		}
		root.add(meta);
		Element datas = root.addElement(E_DATAS);
		if (includeData) {
			for (ManagedData mo : conn.getMOList(model.getFullName())) {
				datas.add(ManagedDataToElment(conn, mo, encoding));
			}
		}
		write(root, file, encoding, indent);
	}

	public static String restoreModeFromString(MDMgrConn conn, String xmlOrFile, boolean includeData,
			boolean ignoreError) throws McException {
		byte[] b = xmlOrFile != null && xmlOrFile.trim().startsWith("<")
				? xmlOrFile.getBytes(java.nio.charset.StandardCharsets.UTF_8) : readFile(xmlOrFile);
		return restoreModeFromString(conn, b, includeData, ignoreError);
	}

	/** Creates the model of a model file when it is missing (and saves its objects); returns its RDN. */
	public static String restoreModeFromString(MDMgrConn conn, byte[] xml, boolean includeData, boolean ignoreError)
			throws McException {
		Element root = parse(xml);
		ModelExt ext = ModelextFromElement(root.element(E_META), "UTF-8", null);
		ModelMgr mm = conn.getModelMgr();
		Model existing = mm.getModelByClassName(ext.getFullName());
		if (existing == null) {
			Model m = new Model();
			for (Map.Entry<String, MOFMOAttribute> a : ext.getAttributeMap().entrySet()) {
				m.setAttributeDirect(a.getKey(), a.getValue().getValue());
			}
			m.setID(0);
			// the file names its package by the exporting server's RDN: this server's package of that name is taken
			int dot = ext.getFullName().lastIndexOf('.');
			for (Package p : mm.getAllPackages()) {
				if (dot > 0 && mm.getClassName(p).equals(ext.getFullName().substring(0, dot))) {
					m.setPackage(p.getRDN());
				}
			}
			String base = root.element(E_META).attributeValue(A_BASE);
			Model baseModel = base == null ? null : mm.getModelByClassName(base);
			List<Attribute> attrs = new ArrayList<Attribute>(ext.getLstAttr());
			if (baseModel != null) {
				// the base's attributes are inherited again, not copied
				List<String> inherited = new ArrayList<String>();
				for (Attribute a : mm.getModelAttrList(conn, baseModel.getRDN())) {
					inherited.add(a.getName());
				}
				attrs.removeIf(a -> inherited.contains(a.getName()));
			}
			mm.createModel(m, attrs);
			existing = mm.getModelByClassName(ext.getFullName());
			if (baseModel != null) {
				conn.createMO(MDUtil.createRelationship(RelationShipType.getInheritanceRDN(), existing, baseModel,
						RootMD.getInstance().getRDN()));
				if (PIM_BASES.contains(base)) {
					// a PIM is composed under the PIM root model, as mdaMgr's createModel writes it
					conn.createMO(MDUtil.createRelationship(RelationShipType.getCompositionRDN(),
							mm.getMOIDByClassName(MDUtil.getClassNameForSysteMO(PIMRoot.class)), existing.getRDN(),
							RootMD.getInstance().getRDN()));
				}
			}
		}
		Element datas = root.element(E_DATAS);
		if (includeData && datas != null) {
			for (Element e : datas.elements(E_MO)) {
				try {
					ManagedData mo = ManagedDataFromElment(conn, e, "UTF-8");
					if (conn.isExistsMO(mo.getRDN())) {
						conn.updateMO(mo);
					} else {
						conn.createMO(mo);
					}
				} catch (McException | RuntimeException err) {
					if (!ignoreError) {
						throw err;
					}
				}
			}
		}
		return existing.getRDN();
	}

	// ------------------------------------------------------------------ helpers

	/** Whether objects of cls are of the class named base: cls itself or one of its base models. */
	private static boolean isOfClass(MDMgrConn conn, String cls, String base) throws McException {
		base = SHORT_NAMES.getOrDefault(base, base);
		ModelMgr mm = new ModelMgr(conn);
		for (String c = cls; c != null;) {
			if (c.equals(base)) {
				return true;
			}
			ModelInfo i = mm.findInfoByClassName(c);
			c = i == null ? null : i.parentClassName;
		}
		return false;
	}

	/** Short names the callers give for the framework's own classes. */
	private static final Map<String, String> SHORT_NAMES = Map.of("Enum",
			MDUtil.getClassNameForSysteMO(MDEnum.class));

	static Element parse(byte[] xml) throws McException {
		try {
			SAXReader r = new SAXReader();
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return r.read(new ByteArrayInputStream(xml)).getRootElement();
		} catch (DocumentException | SAXException e) {
			throw new McException("Bad XML: " + e.getMessage(), e);
		}
	}

	private static byte[] readFile(String file) throws McException {
		try {
			return Files.readAllBytes(new File(file).toPath());
		} catch (IOException e) {
			throw new McException("Can not read " + file + ": " + e.getMessage(), e);
		}
	}

	private static void write(Element root, String file, String encoding, boolean indent) throws McException {
		OutputFormat f = indent ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
		f.setTrimText(false);
		f.setEncoding(encoding == null ? "UTF-8" : encoding);
		File out = new File(file);
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		try (OutputStream os = new FileOutputStream(out)) {
			XMLWriter w = new XMLWriter(os, f);
			w.write(DocumentHelper.createDocument(root.createCopy()));
			w.flush();
		} catch (IOException e) {
			throw new McException("Can not write " + file + ": " + e.getMessage(), e);
		}
	}

	private static byte[] serialize(Object v) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream o = new ObjectOutputStream(out)) {
			o.writeObject(v);
			o.flush();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Can not export a value of " + v.getClass().getName(), e);
		}
	}

	/**
	 * Classes an exported value may hold: the project's own (the values of model attributes are
	 * AttachObject, ByteArray, SingleEnum, MultiEnum and their subclasses) and the java.lang,
	 * java.util and java.math ones they are made of; any other class is refused.
	 */
	private static final ObjectInputFilter VALUE_CLASSES = info -> {
		Class<?> c = info.serialClass();
		while (c != null && c.isArray()) {
			c = c.getComponentType();
		}
		if (c == null || c.isPrimitive()) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		String n = c.getName();
		return n.startsWith("com.telrito.") || n.startsWith("modeldef.") || n.startsWith("java.lang.")
				|| n.startsWith("java.util.") || n.startsWith("java.math.") ? ObjectInputFilter.Status.ALLOWED
						: ObjectInputFilter.Status.REJECTED;
	};

	private static Object deserialize(byte[] b) throws McValidationException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
			in.setObjectInputFilter(VALUE_CLASSES);
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new McValidationException("Can not read an exported value: " + e.getMessage(), e);
		}
	}
}
